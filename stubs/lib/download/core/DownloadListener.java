// Stand-in for the download library's listener (not served by any registry). Every call comes on
// the main thread.
package lib.download.core;

public abstract class DownloadListener {

    public void onStart() {
    }

    /** progress is 0 to 100; downloadSpeed is in bytes per second. */
    public void onProgress(int progress, long downloadSpeed) {
    }

    public void onComplete() {
    }

    public void onError(String error) {
    }
}
