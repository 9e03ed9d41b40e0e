/*
 * Robolectric tests for the app's update check and APK download. A local HTTPS server is reached
 * through a CONNECT proxy that the JVM's https proxy properties point at. It answers the check
 * with the fields reply and replyStatus, and any .apk path with a fixed body and apkStatus. Each
 * test sets those fields, launches the app, waits for its request, then inspects the update
 * dialog, the download dialog, the saved file and the intents the activity starts. The handler and
 * tunnel threads share the volatile fields with the test thread.
 */
package com.ralvatia.tz001slide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.isentech.tz001.R;
import com.ralvatia.tz001slide.Host;
import com.ralvatia.tz001slide.MyApplication;
import com.ralvatia.tz001slide.http.CheckVersionHttp;
import com.ralvatia.tz001slide.http.HttpBase;
import com.ralvatia.tz001slide.http.ResponseData;
import com.ralvatia.tz001slide.util.ApkInstaller;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * A proxy on this machine tunnels the app's own https update URL to a server here, whose
 * certificate for update.example the JVM is told to trust.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The host matches the generated certificate's name, and the last segment is the file name the
     * download tests expect.
     */
    static final String APK = "https://update.example/files/tz001.apk";
    /**
     * Static, so the key store is generated once per JVM run and reused by every later test
     * instance.
     */
    static File keyStore;
    HttpsServer server;
    ServerSocket proxy;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile; every
     * non-APK response uses reply and replyStatus.
     */
    volatile String reply = "{}";
    volatile int replyStatus = 200;
    volatile int apkStatus = 200;
    /**
     * A count of zero lets APK bodies through at once. A latch of one holds each body after its
     * first four bytes until countDown, which stopProxy also calls.
     */
    volatile CountDownLatch apkGate = new CountDownLatch(0);
    volatile String query;
    volatile String userAgent;

    @Before
    public void startProxy() throws Exception {
        if (keyStore == null) {
            keyStore = File.createTempFile("update", ".p12");
            // createTempFile only reserves a unique name; the empty file is removed so keytool
            // creates a new store there rather than reading an empty one.
            keyStore.delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-dname", "CN=update.example", "-ext", "SAN=dns:update.example", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "secret".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory keyManagers = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "secret".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Requests are told apart by path only: any path ending in .apk is the download, and
            // anything else is the check.
            boolean apk = exchange.getRequestURI().getPath().endsWith(".apk");
            if (!apk) {
                // Only the check is recorded, so a download never overwrites the query a test
                // waits for.
                query = exchange.getRequestURI().getQuery();
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            }
            byte[] body = (apk ? "apk bytes" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(apk ? apkStatus : replyStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first four bytes are flushed on their own, so a held APK gives the client a
                // partial download whose progress it can report. The full length was already
                // declared.
                out.write(body, 0, 4);
                out.flush();
                if (apk) {
                    apkGate.await();
                }
                out.write(body, 4, body.length - 4);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        proxy = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    // Each CONNECT is answered on this thread before the next accept; the byte
                    // copying then runs on threads of its own.
                    tunnel(proxy.accept());
                }
            } catch (java.io.IOException closed) {
                // the test is over
            }
        }).start();
        // These properties send the JDK's https connections through the local proxy and make it
        // trust the generated certificate. The app's real update URL thus reaches the local
        // server.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    /** Answers the CONNECT, then joins the client to the server both ways. */
    void tunnel(Socket client) throws java.io.IOException {
        InputStream in = client.getInputStream();
        // Counts consecutive CR and LF bytes and resets on any other byte. The four bytes of the
        // blank line that ends the CONNECT headers end the loop, so the request is consumed
        // without being parsed.
        for (int ends = 0; ends < 4; ) {
            int c = in.read();
            ends = (c == '\r' || c == '\n') ? ends + 1 : 0;
        }
        client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // The host named in CONNECT is ignored: every tunnel leads to the local HTTPS server.
        Socket target = new Socket("127.0.0.1", server.getAddress().getPort());
        for (Socket[] pair : new Socket[][]{{client, target}, {target, client}}) {
            new Thread(() -> {
                try {
                    pair[0].getInputStream().transferTo(pair[1].getOutputStream());
                    // When one side's input ends, the peer's output is half-closed so the end of
                    // stream is passed on.
                    pair[1].shutdownOutput();
                } catch (java.io.IOException ended) {
                    // one side closed
                }
            }).start();
        }
    }

    @After
    public void stopProxy() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        // Frees any handler still held on apkGate; closing the proxy then makes accept throw,
        // which ends the accept loop.
        apkGate.countDown();
        proxy.close();
        server.stop(0);
    }

    /**
     * As on a device, the public Downloads folder is put under external storage (Robolectric keeps
     * them apart), and FileProvider's static cache of an earlier test's folders is dropped.
     */
    static void downloadsUnderExternalStorage() throws Exception {
        // Puts external storage at the Downloads folder's parent, so Downloads lies under it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider keeps its path rules per authority in this static map; clearing it makes
        // them be built again against the current folders.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    SlideActivity startAndWaitForCheck() throws Exception {
        // Cleared so the wait below sees this launch's request, not an earlier one in the same
        // test.
        query = null;
        SlideActivity activity = (SlideActivity) Host.startLauncher().get();
        Host.waitFor("the update check", () -> query != null);
        // waitFor only sees the request arrive. The sleep gives the response time to be handled
        // before the main looper runs what was posted.
        Thread.sleep(200);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return activity;
    }

    SlideActivity startAndWaitForDialog() throws Exception {
        SlideActivity activity = startAndWaitForCheck();
        Host.waitFor("the update dialog", () -> activity.updateDialog != null);
        return activity;
    }

    static String message(android.support.v7.app.AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The check goes over https with the app's version; status 1 with an http URL shows the dialog. */
    @Test
    public void updateCheckShowsTheDialog() throws Exception {
        reply = "{\"status\":1,\"oldIsOK\":0,\"update_url\":\"" + APK + "\"}";
        SlideActivity activity = startAndWaitForDialog();
        // The check sends the version name and code as query parameters, and the User-Agent starts
        // with name/code and the platform.
        assertEquals("ver_name=3.3.1&statusMsg=1&ver_value=331&app_type=tz001", query);
        assertTrue(userAgent, userAgent.startsWith("3.3.1/331 (Linux; Android "));
        assertTrue(activity.updateDialog.isShowing());
        assertEquals(activity.getString(R.string.update_tip), message(activity.updateDialog));
        assertEquals("以后再说", activity.updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // oldIsOK as the number 1 gives the forced message, a different negative button, and a
        // dialog that back does not dismiss.
        reply = "{\"status\":1,\"oldIsOK\":1,\"update_url\":\"" + APK + "\"}";
        activity = startAndWaitForDialog();
        assertEquals(activity.getString(R.string.soft_update_info_force), message(activity.updateDialog));
        assertEquals("退出应用", activity.updateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        activity.updateDialog.onBackPressed();
        assertTrue("a forced update can't be dismissed", activity.updateDialog.isShowing());
    }

    /** The reply rules: oldIsOK as number or boolean, and replies that show nothing. */
    @Test
    public void repliesThatShowNoDialogOrAForcedOne() throws Exception {
        // Each of these shows nothing: status 0, an ftp URL, no URL, a body that is not JSON, and
        // an oldIsOK that is neither a number nor a boolean.
        String[] none = {"{\"status\":0,\"update_url\":\"" + APK + "\"}", "{\"status\":1,\"update_url\":\"ftp://x/a.apk\"}",
                "{\"status\":1}", "not json", "{\"status\":1,\"oldIsOK\":\"maybe\",\"update_url\":\"" + APK + "\"}"};
        for (String each : none) {
            reply = each;
            assertNull(each, startAndWaitForCheck().updateDialog);
        }
        reply = "{\"status\":1,\"update_url\":\"" + APK + "\"}";
        // A valid body with status 500 also shows nothing; replyStatus stays 500 until it is set
        // back below.
        replyStatus = 500;
        assertNull(startAndWaitForCheck().updateDialog);

        replyStatus = 200;
        // As booleans, false gives the forced message and true the optional tip.
        reply = "{\"status\":1,\"oldIsOK\":false,\"update_url\":\"" + APK + "\"}";
        SlideActivity activity = startAndWaitForDialog();
        assertEquals(activity.getString(R.string.soft_update_info_force), message(activity.updateDialog));
        reply = "{\"status\":1,\"oldIsOK\":true,\"update_url\":\"" + APK + "\"}";
        activity = startAndWaitForDialog();
        assertEquals(activity.getString(R.string.update_tip), message(activity.updateDialog));
    }

    /** A failed download is retried; the finished one asks for install permission, then installs. */
    @Test
    public void downloadRetryCompleteAndInstall() throws Exception {
        reply = "{\"status\":1,\"oldIsOK\":0,\"update_url\":\"" + APK + "\"}";
        apkStatus = 404;
        // Runs before launch so the download folder and FileProvider's paths match the assertions
        // below.
        downloadsUnderExternalStorage();
        SlideActivity activity = startAndWaitForDialog();
        activity.updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TextView desc = progress.findViewById(R.id.downDesc);
        TextView action = progress.findViewById(R.id.right);
        Host.waitFor("the failure", () -> "重新下载".equals(action.getText().toString()));
        assertEquals(activity.getString(R.string.fail_goonDownload), desc.getText().toString());

        apkStatus = 200;
        action.performClick();
        // The retry gets 200. The wait ends when a newer dialog becomes the latest, and the first
        // dialog's views are checked after that.
        Host.waitFor("the complete dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertEquals("下载完成,点击安装", action.getText().toString());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "tz001.apk");
        assertEquals("apk bytes", new String(java.nio.file.Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));

        // The finished download opens the unknown-app-sources settings for a result and records a
        // permission request, both seen through the activity shadow.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(10010, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Install permission is granted before the result arrives, so handling the result goes on
        // to install.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        // The install intent is read from the application's shadow, not the activity's.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://tz001.fileprovider/download/tz001.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** Cancel stops the download and offers it again. */
    @Test
    public void cancelStopsTheDownload() throws Exception {
        reply = "{\"status\":1,\"oldIsOK\":0,\"update_url\":\"" + APK + "\"}";
        // A closed latch keeps the download running after four bytes until the test releases it.
        apkGate = new CountDownLatch(1);
        SlideActivity activity = startAndWaitForDialog();
        activity.updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TextView desc = progress.findViewById(R.id.downDesc);
        Host.waitFor("the download's progress", () -> desc.getText().toString().contains("已下载"));

        progress.findViewById(R.id.left).performClick();
        assertFalse(progress.isShowing());
        assertEquals("已取消下载 tz001.apk", desc.getText().toString());
        // Releasing the gate lets the server finish. The sleep and idle let the cancelled
        // download's end be handled before the retry text is checked.
        apkGate.countDown();
        Thread.sleep(300);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("重新下载", ((TextView) progress.findViewById(R.id.right)).getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == progress);
    }

    @Test
    public void messageFileNameAndMissingApk() throws Exception {
        Host.startLauncher();
        MyApplication app = MyApplication.instance;
        // A forced message with a version has the version appended. A null version adds nothing,
        // and the third flag set gives updatedSuc_tip with the empty version ignored.
        assertEquals(app.getString(R.string.soft_update_info_force) + "v2", SlideActivity.buildUpdateMessage(app, true, false, "v2"));
        assertEquals(app.getString(R.string.update_tip), SlideActivity.buildUpdateMessage(app, false, false, null));
        assertEquals(app.getString(R.string.updatedSuc_tip), SlideActivity.buildUpdateMessage(app, true, true, ""));

        // The name is the last path segment without the query. A name= segment is taken after the
        // equals sign and URL-decoded, so %20 becomes a space.
        assertEquals("app.apk", UpdateDownloadDialog.getFileNameFromUrl("http://h/a/b/app.apk?x=1"));
        assertEquals("my app.apk", UpdateDownloadDialog.getFileNameFromUrl("http://h/get/name=my%20app.apk?x=1"));

        // False for an empty folder path and for a missing file; the missing file also shows the
        // apk-missing toast.
        assertFalse(ApkInstaller.installApk("", "x.apk", "test"));
        assertFalse(ApkInstaller.installApk(app.getCacheDir().getPath(), "missing.apk", "test"));
        assertEquals(app.getString(R.string.toast_apkMiss), ShadowToast.getTextOfLatestToast());
    }
}
