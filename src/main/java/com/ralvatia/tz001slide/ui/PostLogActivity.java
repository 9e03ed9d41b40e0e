/*
 * Lets the user set an upload address, an upload interval and an auto-upload switch, and shows
 * upload results in a log view. Save first validates and stores the interval, then parses the
 * address as a URL and pings its host once. saveAddress writes to Prefs, LocationUploader and
 * SlideActivity.autoSave only after a successful ping. While resumed the activity is
 * LocationUploader's callback, so onSuccess and onError append lines to the log view.
 */
package com.ralvatia.tz001slide.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvatia.tz001slide.Prefs;
import com.ralvatia.tz001slide.http.HttpBase;
import com.ralvatia.tz001slide.http.LocationUploader;
import com.ralvatia.tz001slide.http.PingUtil;
import com.ralvatia.tz001slide.util.DateUtil;
import com.ralvatia.tz001slide.util.LogBuffer;
import com.isentech.tz001.R;

import java.net.MalformedURLException;
import java.net.URL;

public class PostLogActivity extends BaseActivity implements View.OnClickListener, HttpBase.TextResultListener {
    EditText addressInput;
    private Button saveButton;
    private CheckBox postSwitch;
    private PingUtil pingUtil;
    private TextView logView;
    private EditText timeInput;

    /**
     * Called only from the ping result on success with save=true. The callback is kept only when
     * auto upload is checked, though onResume sets it again without checking.
     */
    final void saveAddress(String address) {
        boolean isAuto = this.postSwitch.isChecked();
        Prefs.setPostUrl(address);
        Prefs.setPostUsbLog(isAuto);
        SlideActivity.autoSave = isAuto;
        LocationUploader.setUrl(address);
        if (isAuto) {
            LocationUploader.setCallback(this);
        } else {
            LocationUploader.clearCallback();
        }
    }

    /**
     * The View argument is not used. When auto upload is on in Prefs, the log view is replaced
     * with a single waiting line.
     */
    public void initLogText(View v) {
        if (Prefs.isPostUsbLog()) {
            appendLog("等待上传...", false);
        }
    }

    /**
     * Each line is prefixed with the time in pattern HH:mm:ss followed by two tabs; append=false
     * replaces the whole text, and null or empty input is ignored.
     */
    private void appendLog(String log, boolean append) {
        if (TextUtils.isEmpty(log)) {
            return;
        }
        String now = DateUtil.formatTime("HH:mm:ss\t\t", System.currentTimeMillis());
        String text = now + log;
        if (!append) {
            this.logView.setText(text);
            return;
        }
        String old = this.logView.getText().toString();
        this.logView.setText(old + "\r\n" + text);
    }

    private void testAddress(final boolean save) {
        URL url;
        // Trimmed, so surrounding spaces neither fail the URL parse nor get saved.
        final String address = this.addressInput.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            showToast(R.string.input_post_address);
            return;
        }
        try {
            url = new URL(address);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.addressInput.setError(getString(R.string.error_address));
            showToast(R.string.error_address_ip);
            return;
        }
        String host = url.getHost();
        showKeyboard(this.addressInput);
        if (this.pingUtil == null) {
            this.pingUtil = new PingUtil();
        }
        // A URL that parses but has an empty host gets the field error without any ping.
        if (TextUtils.isEmpty(host)) {
            this.addressInput.setError(getString(R.string.error_address));
        } else {
            // Raises progressCount; hideProgress(true) in the result clears it again.
            showMessage(R.string.post_test_ing);
            // Pings once. The returned start text replaces the log right away at the appendLog
            // below, and the result is posted through runOnUiThread because views may be touched
            // only on the UI thread.
            String beginLog = this.pingUtil.ping(host, 1, new PingUtil.PingResultListener() {
                @Override
                public void onResult(final boolean success, int status, final String ip) {
                    PostLogActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PostLogActivity.this.hideProgress(true);
                            // The ip string from the ping result is appended as a log line whether
                            // or not the ping succeeded.
                            PostLogActivity.this.appendLog(ip, true);
                            if (success) {
                                PostLogActivity.this.addressInput.setError(null);
                                if (save) {
                                    saveAddress(address);
                                    showToast("地址保存成功");
                                    return;
                                }
                                PostLogActivity.this.showToast(PostLogActivity.this.getString(R.string.address_ok));
                                return;
                            }
                            PostLogActivity.this.addressInput.setError(getString(R.string.address_fail));
                        }
                    });
                }
            });
            appendLog(beginLog, false);
        }
    }

    @Override
    public void onClick(View view) {
        // The interval is stored before the address test, so it stays saved even when the ping
        // later fails.
        if (view.getId() == R.id.post_save) {
            if (saveUploadInterval()) {
                testAddress(true);
            } else {
                showToast("上传间隔至少5秒");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_log_post);
        this.addressInput = findViewById(R.id.post_ip);
        this.timeInput = findViewById(R.id.post_time);
        String url = Prefs.getPostUrl("http://");
        this.addressInput.setText(url);
        this.addressInput.setSelection(url.length());
        this.timeInput.setText(String.valueOf(Prefs.getPostTime()));
        this.saveButton = findViewById(R.id.post_save);
        this.postSwitch = findViewById(R.id.post_switch);
        this.logView = findViewById(R.id.post_log);
        this.saveButton.setOnClickListener(this);
        this.postSwitch.setChecked(Prefs.isPostUsbLog());
        initLogText(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared while the activity is not in front, so uploads do not write into a hidden log
        // view.
        LocationUploader.clearCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationUploader.setCallback(this);
    }

    /**
     * The minimum is 5 seconds and an empty field or one that is no int is refused: "4" fails,
     * while "5" is saved to Prefs and LogBuffer.
     */
    private boolean saveUploadInterval() {
        int seconds;
        String temp = this.timeInput.getText().toString();
        try {
            if (temp == null || temp.length() == 0 || (seconds = Integer.parseInt(temp)) < 5) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        Prefs.setPostTime(seconds);
        LogBuffer.INSTANCE.setIntervalSeconds(seconds);
        return true;
    }

    @Override
    public void onSuccess(int code, String result) {
        // An empty result from the uploader is logged with the failure text instead of the
        // response body.
        appendLog("end => " + (TextUtils.isEmpty(result) ? "上传失败" : result), true);
    }

    @Override
    public void onError(int code, String result) {
        appendLog("上传数据中 -> " + result, true);
    }
}
