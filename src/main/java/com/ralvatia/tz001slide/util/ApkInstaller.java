/*
 * Opens the system package installer for an APK on disk. installApk checks the path and file and
 * remembers the file in a static field. On API 26 and above it launches only when the app may
 * request package installs; otherwise it asks the top activity for that permission, opens the
 * unknown-sources settings screen and returns false. installPendingApk later retries with the
 * remembered file.
 */
package com.ralvatia.tz001slide.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.ralvatia.tz001slide.MyApplication;
import com.isentech.tz001.R;

import java.io.File;

public class ApkInstaller {

    private static File apkFile;

    public static void installPendingApk() {
        if (apkFile != null && apkFile.exists()){
            launchInstaller(apkFile, MyApplication.instance);
        }
    }

    public static boolean installApk(String path, String name, String caller) {
        if (TextUtils.isEmpty(path)) {
            MyApplication.instance.showToast(R.string.toast_apkMiss);
            return false;
        }

        // Kept even when installation is deferred, so installPendingApk can reuse it after the
        // user grants the permission.
        apkFile = new File(path, name);

        if (!apkFile.exists()) {
            MyApplication.instance.showToast(R.string.toast_apkMiss);
            return false;
        }

        return checkAndInstall(apkFile);
    }

    private static boolean checkAndInstall(File apkFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            boolean canInstall = MyApplication.instance.getPackageManager().canRequestPackageInstalls();
            if (canInstall) {
                launchInstaller(apkFile, MyApplication.instance);
            } else {
                FragmentActivity activity = ActivityManagerUtil.getTopActivity();
                if (activity != null) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 10010);
                    activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 10012);
                }
            }
            // When no BaseActivity is on top, nothing is requested and the call just returns
            // false.
            return canInstall;
        } else {
            launchInstaller(apkFile, MyApplication.instance);
            return true;
        }
    }


    private static boolean launchInstaller(File apkFile, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri data;

        // Above API 23 the file is shared through a FileProvider content URI, which the installer
        // can read because of FLAG_GRANT_READ_URI_PERMISSION; older versions get a plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {//7.0以上
            data = FileUriUtil.getFileUri(context, apkFile);
        } else {
            data = Uri.parse("file://" + apkFile.toString());
        }

        intent.setDataAndType(data, "application/vnd.android.package-archive");


        if (context == null) {
            MyApplication.instance.startActivity(intent);
        } else {
            context.startActivity(intent);
        }

        return true;
    }

}
