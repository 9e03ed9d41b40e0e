// Stand-in for the HTTP helper library's client holder (not served by any registry): builds one
// okhttp client from the settings the application gives.
package c.a.a;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class m {
    private static final m instance = new m();

    private n config = new n.b_2().a();
    private OkHttpClient client;

    public static m d() {
        return instance;
    }

    public synchronized void a(n config) {
        this.config = config;
        client = null;
    }

    synchronized n b() {
        return config;
    }

    synchronized OkHttpClient c() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(config.timeoutMillis, TimeUnit.MILLISECONDS)
                    .readTimeout(config.timeoutMillis, TimeUnit.MILLISECONDS)
                    .writeTimeout(config.timeoutMillis, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(config.retryOnFailure);
            for (Interceptor interceptor : config.interceptors) {
                builder.addInterceptor(interceptor);
            }
            client = builder.build();
        }
        return client;
    }
}
