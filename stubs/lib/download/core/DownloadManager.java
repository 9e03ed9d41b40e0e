// Stand-in for the download library's entry point (not served by any registry).
package lib.download.core;

import java.io.File;

import okhttp3.OkHttpClient;

public class DownloadManager {
    private static final OkHttpClient client = new OkHttpClient();

    /** Starts downloading url into destFile on a new thread. */
    public static DownloadTask download(String url, File destFile, DownloadListener listener) {
        DownloadTask task = new DownloadTask(client, url, destFile, listener);
        new Thread(task, "download").start();
        return task;
    }
}
