/*
 * Gives subclasses a reference-counted progress overlay, toast shortcuts, and handling of the
 * permission and settings results that lead to ApkInstaller.installPendingApk. showProgress and
 * showMessage raise progressCount. hideProgress(false) lowers it and hides the overlay only at
 * zero, while hideProgress(true) resets it and hides at once. The overlay view is built on the
 * first showProgress and afterwards only toggled by visibility, so per-call options apply to that
 * first build alone.
 */
package com.ralvatia.tz001slide.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvatia.tz001slide.MyApplication;
import com.ralvatia.tz001slide.util.ApkInstaller;
import com.ralvatia.tz001slide.util.LogUtil;
import com.isentech.tz001.R;

public class BaseActivity extends AppCompatActivity {
    /**
     * Subclasses must set this before the first showProgress; it is read only when the overlay is
     * built, so later changes have no effect.
     */
    protected boolean clickableOverlay;
    private boolean overlayCreated;
    protected View overlayView;
    /**
     * Outstanding showProgress calls: two shows and one hideProgress(false) leave 1 and the
     * overlay visible, and the second hide brings it to 0 and hides it.
     */
    protected int progressCount;
    protected boolean progressShowing;
    protected TextView progressTextView;
    protected final String tag = getClass().getSimpleName();

    protected void showMessage(int resId) {
        showMessage(getString(resId));
    }

    protected void showMessage(String msg) {
        showProgress(msg, true);
    }

    /**
     * Both overloads go through MyApplication.instance, which must already be set.
     */
    protected void showToast(String str) {
        MyApplication.instance.showToast(str);
    }

    protected void showToast(int resId) {
        MyApplication.instance.showToast(getString(resId));
    }

    protected void showKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Wrap-content and centered, so the overlay covers only the progress view, not
     * the whole screen.
     */
    protected FrameLayout addOverlayLayout() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        FrameLayout layout = new FrameLayout(this);
        addContentView(layout, params);
        return layout;
    }

    public View inflateProgressView() {
        return LayoutInflater.from(this).inflate(R.layout.myprogress, null);
    }

    /**
     * There are three paths: already showing updates only the text, built but hidden becomes
     * visible again, and the first call builds the overlay.
     */
    protected void showProgress(String message, boolean showProgress) {
        this.progressCount++;
        if (this.progressShowing) {
            setProgressText(message);
            return;
        }
        if (this.overlayCreated) {
            this.overlayView.setVisibility(View.VISIBLE);
            this.progressShowing = true;
            setProgressText(message);
            return;
        }
        View progressView = inflateProgressView();
        this.progressTextView = progressView.findViewById(R.id.tv);
        // The spinner is removed only when the overlay is first built; since the overlay is
        // reused, a later call with true does not bring it back.
        if (!showProgress) {
            progressView.findViewById(R.id.progress).setVisibility(View.GONE);
        }
        setProgressText(message);
        FrameLayout overlayLayout = addOverlayLayout();
        // A clickable overlay takes touches on its own area so they do not reach views beneath it.
        if (this.clickableOverlay) {
            overlayLayout.setClickable(true);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        overlayLayout.addView(progressView, params);
        this.overlayView = overlayLayout;
        this.progressShowing = true;
        this.overlayCreated = true;
    }

    protected void hideProgress(boolean immediately) {
        // No overlay has been built yet, so only the counter is cleared.
        if (this.overlayView == null) {
            this.progressCount = 0;
            return;
        }
        if (immediately) {
            this.progressCount = 0;
            this.overlayView.setVisibility(View.GONE);
            this.progressShowing = false;
        } else {
            // A non-immediate hide while nothing shows is ignored, so the counter cannot go
            // negative through this path.
            if (!this.progressShowing) {
                return;
            }
            this.progressCount--;
            if (this.progressCount > 0) {
                return;
            }
            this.progressCount = 0;
            this.overlayView.setVisibility(View.GONE);
            this.progressShowing = false;
        }
    }

    /**
     * Null or empty text hides the label; calls before the first showProgress do nothing because
     * progressTextView is still null.
     */
    public void setProgressText(String msg) {
        if (this.progressTextView != null) {
            if (TextUtils.isEmpty(msg)) {
                this.progressTextView.setVisibility(View.GONE);
                return;
            }
            this.progressTextView.setVisibility(View.VISIBLE);
            this.progressTextView.setText(msg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10012 is the request code used below for the unknown-sources settings screen; the
        // install is retried on return whatever resultCode is.
        if (requestCode == 10012) {
            ApkInstaller.installPendingApk();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.warn(this.tag, "onRequestPermissionsResult");
        // An empty grantResults, as from a cancelled request, is ignored. A denial (anything but
        // PERMISSION_GRANTED) opens the unknown-sources settings.
        if (grantResults != null && grantResults.length >= 1) {
            // Only request code 10010 is handled; a grant goes straight to the pending install.
            if (requestCode == 10010) {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivityForResult(settingsIntent, 10012);
                    return;
                }
                ApkInstaller.installPendingApk();
            }
        }
    }
}
