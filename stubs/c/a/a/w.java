// Stand-in for the HTTP helper library's result delivery (not served by any registry).
package c.a.a;

import android.os.Handler;
import android.os.Looper;

public class w {

    /** Delivers results on the main thread. */
    public static class b_2 {
        private final Handler handler = new Handler(Looper.getMainLooper());

        void a(Runnable runnable) {
            handler.post(runnable);
        }
    }
}
