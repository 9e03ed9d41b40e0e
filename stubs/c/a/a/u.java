// Stand-in for the HTTP helper library's text callback (not served by any registry).
package c.a.a;

import okhttp3.Headers;

public class u extends a {

    @Override
    public void a(String content, Headers headers) {
        a(content);
    }

    /** A successful reply's body. */
    protected void a(String content) {
    }
}
