/*
 * Shows a progress dialog for an APK URL, downloads the file with DownloadManager into the public
 * Downloads directory and offers to install it when done. The constructor builds the dialog before
 * starting the task, so the listener callbacks find the views already set; the callbacks update
 * those views and the state code that decides what the right-hand button does. On completion a
 * confirm dialog shows the package details and offers install or a new download, while
 * ApkInstaller is also called directly. The forced flag hides the cancel button and makes both
 * dialogs non-cancelable.
 */
package com.ralvatia.tz001slide.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import lib.download.core.DownloadListener;
import lib.download.core.DownloadManager;
import lib.download.core.DownloadTask;

import com.ralvatia.tz001slide.MyApplication;
import com.ralvatia.tz001slide.callback.TaskCallback;
import com.ralvatia.tz001slide.util.ApkInstaller;
import com.isentech.tz001.R;

import java.io.File;
import java.net.URLDecoder;

public class UpdateDownloadDialog {

    private boolean forced = false;
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView descText;
    private TextView actionText;
    private AlertDialog completeDialog;
    private TextView percentText;
    private String downloadDir;
    /**
     * Static, so it is shared by all instances: a newer dialog replaces the URL that older
     * listeners and buttons read.
     */
    private static String downloadUrl;
    private String fileName;
    private Activity activity;

    private DownloadTask downloadTask;
    /**
     * Callbacks from the download task; they write to the progress dialog's views, so
     * showProgressDialog must have run before the task starts.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onComplete() {
            super.onComplete();
            // State 2 makes the right button install instead of restarting or dismissing.
            state = 2;
            if (null == fileName) {
                fileName = getFileNameFromUrl(downloadUrl);
            }
            actionText.setText("下载完成,点击安装");
            if (null != activity)
                showCompleteDialog(activity, downloadUrl);
            // Installation also starts right away, using the downloadDir that getTargetFile stored
            // during startDownload.
            ApkInstaller.installApk(downloadDir, fileName, "onDone");
        }

        @Override
        public void onStart() {
            super.onStart();
            state = 1;
            descText.setText(activity.getString(R.string.down_connecting, fileName));
        }


        @Override
        public void onError(String error) {
            super.onError(error);
            state = 3;
            descText.setText(R.string.fail_goonDownload);
            actionText.setText(R.string.reDownload);
        }

        @Override
        public void onProgress(int progress, long downloadSpeed) {
            super.onProgress(progress, downloadSpeed);
            state = 1;
            progressBar.setProgress(progress);
            if (fileName == null) {
                fileName = getFileNameFromUrl(downloadUrl);
            }
            // The speed is divided by 1000 with long division before formatting, e.g. 250000
            // becomes 250.
            descText.setText(descText.getContext().getString(R.string.downDetailInfo, fileName, progress, downloadSpeed / 1000));
            if (percentText != null) {
                percentText.setText(progress + "%");
            }
        }
    };
    // 1: 连接/下载中，2: 下载完成，3: 失败或已取消
    private int state = -1;

    public UpdateDownloadDialog(Activity activity, String url, boolean force) {
        forced = force;
        // 在这里如果不拿到fileName的话，没开始下载就点取消，会显示为空
        final String singleFileName = null == fileName ? getFileNameFromUrl(url) : fileName;
        // The dialog is shown before activity and downloadUrl are set and before the download
        // starts; the views must exist before any listener callback runs.
        showProgressDialog(activity, singleFileName);
        this.activity = activity;
        downloadUrl = url;
        startDownload(url);
    }

    /**
     * Recomputes fileName and the target path on every call, which also refreshes downloadDir; the
     * task is kept so the cancel button can stop it.
     */
    private void startDownload(String url) {
        fileName = getFileNameFromUrl(url);
        File destFile = getTargetFile(url);
        downloadTask = DownloadManager.download(url, destFile, downloadListener);
    }

    private void showProgressDialog(final Context context, final String singleFileName) {
        // Any earlier progress dialog is cancelled so only one is on screen.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        progressDialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.softupdate_progress, null);
        progressDialog.show();
        // setContentView runs after show() so the inflated layout replaces the dialog's default
        // content.
        progressDialog.setContentView(view);
        progressDialog.setCanceledOnTouchOutside(false);
        // A forced update cannot be closed with back or an outside touch.
        progressDialog.setCancelable(!forced);
        progressBar = view.findViewById(R.id.update_progress);
        descText = view.findViewById(R.id.downDesc);
        descText.setText(context.getString(R.string.down_connecting, singleFileName));
        actionText = view.findViewById(R.id.right);
        if (forced) {
            view.findViewById(R.id.left).setVisibility(View.GONE);
        } else
            view.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (forced)
                        return;
                    // Cancel stops the task, resets the progress and sets state 3, so the right
                    // button restarts the download if the dialog is shown again.
                    if (downloadTask != null) {
                        downloadTask.cancel(true);
                    }
                    progressBar.setProgress(0);
                    descText.setText(context.getString(R.string.downCancel, singleFileName));
                    progressDialog.dismiss();
                    state = 3;
                    actionText.setText(R.string.reDownload);
                    if (percentText != null) {
                        percentText.setText("0%");
                    }

                }
            });
        // The right button follows state: 3 restarts the download and shows the dialog again, 2
        // installs the file named when the dialog was built, and -1 or 1 only hides the dialog
        // while the download goes on.
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (state == 3) {
                    startDownload(downloadUrl);
                    actionText.setText(R.string.min_back);
                    progressDialog.show();
                } else if (state == 2) {
                    ApkInstaller.installApk(downloadDir, singleFileName, "clickRightBtn");
                } else {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private File getTargetFile(String url) {
        // The target is the Downloads directory plus the name taken from the URL; getDownloadDir
        // also stores the directory in downloadDir.
        String fileName = getDownloadDir() + "/" + getFileNameFromUrl(url);
        File destFile = new File(fileName);
        return destFile;
    }

    /**
     * 显示完成弹出框
     *
     * @param context
     * @param url
     */
    private void showCompleteDialog(Context context, String url) {
        if (completeDialog != null) {
            completeDialog.cancel();
            completeDialog = null;
        }
        // fileName is recomputed from the URL so the APK lookup and the install use the same name.
        fileName = getFileNameFromUrl(url);
        PackageInfo info = getDownloadedApkInfo(context, fileName);
        String infoText = buildInstallInfo(info, fileName);
        // 点击确定：安装
        // 点击取消：重新下载
        completeDialog = createConfirmDialog(context.getString(R.string.downloadComplete), infoText,
                context.getString(R.string.install), context.getString(R.string.reDownload), context,
                new TaskCallback() {
                    // The negative button calls start() to download again; the positive button
                    // calls stop() to install.
                    @Override
                    public void start() {
                        startDownload(downloadUrl);
                    }

                    @Override
                    public void stop() {
                        // 确定
                        ApkInstaller.installApk(downloadDir, fileName, "completeDialog - positiveAction");
                    }
                });
        // When forced, the completion dialog can only be left through its buttons.
        completeDialog.setCanceledOnTouchOutside(false);
        completeDialog.setCancelable(!forced);
    }

    /**
     * 获取下载目录
     *
     * @return
     */
    public String getDownloadDir() {
        // Public Downloads directory on external storage; the path is cached in downloadDir
        // because other methods read that field directly.
        File file = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOWNLOADS);
        downloadDir = file.getAbsolutePath();
        return downloadDir;
    }

    /**
     * 获取apk包的信息：版本号，名称，图标等
     *
     * @param context
     * @param absPath apk包的绝对路径
     */
    public PackageInfo getApkPackageInfo(Context context, String absPath) {
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Parses the APK without installing it; the result is null if the file cannot be
            // parsed or an exception is thrown.
            packageInfo = pm.getPackageArchiveInfo(absPath, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public static String getFileNameFromUrl(String url) {
        String[] splits = url.split("/");
        String name = splits[splits.length - 1];
        // 可能有参数,使用?分割
        int toRemove = name.indexOf("?");
        if (toRemove > 1) {
            name = name.substring(0, toRemove);
        }
        int index = name.lastIndexOf("=");
        if (index > 0) {
            name = name.substring(index + 1);
        }
        name = URLDecoder.decode(name);
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return name;
    }

    /**
     * Falls back to a message with only the file name when the APK could not be parsed; otherwise
     * it lists directory, file name, app label, package name, version name and version code.
     */
    public String buildInstallInfo(PackageInfo packInfo, String singleFileName) {
        String text = MyApplication.instance.getString(R.string.downComToInstall, singleFileName);
        if (packInfo != null) {
            String appName = MyApplication.instance.getPackageManager().getApplicationLabel(packInfo.applicationInfo).toString();
            text = MyApplication.instance.getString(R.string.appInstallInfo, downloadDir, singleFileName, appName, packInfo.packageName, packInfo.versionName, packInfo.versionCode);
        }
        return text;
    }

    /**
     * Looks the file up under downloadDir, so getDownloadDir must have run before this is called.
     */
    public PackageInfo getDownloadedApkInfo(Context context, String downloadFileName) {
        PackageInfo info = null;
        try {
            info = getApkPackageInfo(context, new File(downloadDir, downloadFileName).getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Builds a custom two-button dialog: title, message and negative button are hidden when
     * missing, and the window is sized to 85% of the screen width, e.g. 918 px on a 1080 px
     * screen.
     */
    private AlertDialog createConfirmDialog(String title, String msg, String positiveName, String negativeName, final Context context, final TaskCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        View dView = inflater.inflate(R.layout.alert_dialog, null, false);
        TextView dTitle = dView.findViewById(R.id.title);
        TextView dMsg = dView.findViewById(R.id.msg);
        TextView dPositive = dView.findViewById(R.id.yes);
        TextView dNegative = dView.findViewById(R.id.no);
        if (title != null && !title.isEmpty()) {
            dTitle.setText(title);
        } else {
            dTitle.setVisibility(View.GONE);
        }
        if (msg != "" && msg != null) {
            dMsg.setText(msg);
        } else {
            dMsg.setVisibility(View.GONE);
        }
        dPositive.setText(positiveName);
        if (negativeName != "" && negativeName != null) {
            dNegative.setText(negativeName);
        } else {
            dNegative.setVisibility(View.GONE);
        }
        dialog.show();
        dialog.setContentView(dView);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double width = dm.widthPixels * 0.85;
        WindowManager.LayoutParams windowparams = dialog.getWindow().getAttributes();
        windowparams.width = (int) width;
        windowparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(windowparams);

        // Positive dismisses first and then calls stop(); negative dismisses only if still showing
        // and then calls start().
        dPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (callback != null) {
                    callback.stop();
                }
            }
        });
        dNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing())
                    dialog.dismiss();
                if (callback != null)
                    callback.start();
            }
        });
        return dialog;
    }
}
