// Stand-in for the HTTP helper library's client settings (not served by any registry).
package c.a.a;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Interceptor;

public class n {
    final Headers headers;
    final long timeoutMillis;
    final List<Interceptor> interceptors;
    final w.b_2 delivery;
    final boolean retryOnFailure;

    private n(b_2 builder) {
        headers = builder.headers;
        timeoutMillis = builder.timeoutMillis;
        interceptors = builder.interceptors;
        delivery = builder.delivery;
        retryOnFailure = builder.retryOnFailure;
    }

    public static class b_2 {
        private Headers headers = new Headers.Builder().build();
        private long timeoutMillis = 10000;
        private List<Interceptor> interceptors = new ArrayList<>();
        private w.b_2 delivery = new w.b_2();
        private boolean retryOnFailure;

        /** The app hands an empty list; the stand-in has no use for factories. */
        public b_2 a(List<p> factories) {
            return this;
        }

        /** Headers sent with every request. */
        public b_2 a(Headers headers) {
            this.headers = headers;
            return this;
        }

        /** Connect, read and write timeout. */
        public b_2 a(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public b_2 b(List<Interceptor> interceptors) {
            this.interceptors = interceptors;
            return this;
        }

        public b_2 a(w.b_2 delivery) {
            this.delivery = delivery;
            return this;
        }

        public b_2 a(boolean retryOnFailure) {
            this.retryOnFailure = retryOnFailure;
            return this;
        }

        public n a() {
            return new n(this);
        }
    }
}
