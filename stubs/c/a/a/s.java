// Stand-in for the HTTP helper library's request parameters (not served by any registry).
package c.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class s {
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, String> headers = new LinkedHashMap<>();
    final g owner;

    public s() {
        this(null);
    }

    public s(g owner) {
        this.owner = owner;
    }

    /** Adds a parameter; the value is sent as its text. */
    public s a(String key, Object value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    /** Adds a header. */
    public s b(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
