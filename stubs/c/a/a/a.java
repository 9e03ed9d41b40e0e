// Stand-in for the HTTP helper library's response callback (not served by any registry). Each
// method is called on the thread that the settings' delivery gives, the main thread by default.
package c.a.a;

import okhttp3.Headers;

public class a {

    /** A successful reply's body and headers. */
    public void a(String content, Headers headers) {
    }

    /** A failed request: the HTTP status, or -1 when no reply came, and the reason. */
    public void a(int code, String msg) {
    }

    /** Called last, after success or failure. */
    public void a() {
    }
}
