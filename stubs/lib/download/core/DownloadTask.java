// Stand-in for the download library's task (not served by any registry): copies the reply body to
// the file on its own thread, reports on the main thread, and stops when cancelled.
package lib.download.core;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask implements Runnable {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final File destFile;
    private final DownloadListener listener;
    private final Call call;
    private volatile boolean cancelled;

    DownloadTask(OkHttpClient client, String url, File destFile, DownloadListener listener) {
        this.url = url;
        this.destFile = destFile;
        this.listener = listener;
        this.call = client.newCall(new Request.Builder().url(url).build());
    }

    /** Stops the download; the listener hears nothing more. */
    public void cancel(boolean interrupt) {
        cancelled = true;
        if (interrupt) {
            call.cancel();
        }
    }

    @Override
    public void run() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            long total = response.body().contentLength();
            long start = System.currentTimeMillis();
            long done = 0;
            int lastProgress = -1;
            File parent = destFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        final long speed = done * 1000 / Math.max(1, System.currentTimeMillis() - start);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress, speed);
                            }
                        });
                    }
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete();
                }
            });
        } catch (final IOException e) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(String.valueOf(e.getMessage()));
                }
            });
        }
    }

    private void post(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    runnable.run();
                }
            }
        });
    }
}
