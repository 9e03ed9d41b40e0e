// Stand-in for the HTTP helper library's request calls (not served by any registry): sends them
// with okhttp and hands the outcome to the callback through the settings' delivery.
package c.a.a;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class h {

    /** GET with the parameters in the query string. */
    public static void a(String url, s params, a callback) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            fail(callback, -1, "bad url: " + url);
            return;
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        for (Map.Entry<String, String> param : params.params.entrySet()) {
            urlBuilder.addQueryParameter(param.getKey(), param.getValue());
        }
        send(request(params).url(urlBuilder.build()).get().build(), callback);
    }

    /** POST with the parameters as a form. */
    public static void b(String url, s params, a callback) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) {
            fail(callback, -1, "bad url: " + url);
            return;
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        send(request(params).url(parsed).post(form.build()).build(), callback);
    }

    private static Request.Builder request(s params) {
        Request.Builder builder = new Request.Builder().headers(m.d().b().headers);
        for (Map.Entry<String, String> header : params.headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (params.owner != null) {
            builder.tag(params.owner.a());
        }
        return builder;
    }

    private static void send(Request request, final a callback) {
        m.d().c().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, -1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String body = response.body().string();
                    final int code = response.code();
                    final String message = response.message();
                    final okhttp3.Headers headers = response.headers();
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            if (code >= 200 && code < 300) {
                                callback.a(body, headers);
                            } else {
                                callback.a(code, message);
                            }
                            callback.a();
                        }
                    });
                } catch (IOException e) {
                    fail(callback, -1, e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void fail(final a callback, final int code, final String msg) {
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.a(code, msg);
                callback.a();
            }
        });
    }

    private static void deliver(Runnable runnable) {
        m.d().b().delivery.a(runnable);
    }
}
