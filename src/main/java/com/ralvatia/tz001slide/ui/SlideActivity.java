/*
 * Runs the main screen for a USB beacon receiver, built on the device handling it inherits from
 * USBActivity. onCreate loads saved settings, builds the drawers and lists, checks for an update,
 * and opens the device 500 ms later. Each text message from the device arrives through the
 * logMessage override and is parsed by DataCollector into BeaconRecords, which are appended to the
 * scan list. A MAC whitelist is kept in three places at once: the filter adapter, DataCollector
 * and Prefs. The distance setting is shared with DataCollector and converted to an RSSI threshold
 * for the device.
 */
package com.ralvatia.tz001slide.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvatia.tz001slide.PermissionUtils;
import com.ralvatia.tz001slide.Prefs;
import com.ralvatia.tz001slide.adapter.FilterAdapter;
import com.ralvatia.tz001slide.adapter.HeaderFooterAdapter;
import com.ralvatia.tz001slide.adapter.ScanResultAdapter;
import com.ralvatia.tz001slide.beacon.BeaconRecord;
import com.ralvatia.tz001slide.http.CheckVersionHttp;
import com.ralvatia.tz001slide.http.HttpBase;
import com.ralvatia.tz001slide.http.ResponseData;
import com.ralvatia.tz001slide.http.ResultCode;
import com.ralvatia.tz001slide.newusb.UsbService;
import com.ralvatia.tz001slide.util.DataCollector;
import com.ralvatia.tz001slide.util.DistanceUtil;
import com.ralvatia.tz001slide.util.LocationHelper;
import com.ralvatia.tz001slide.util.LogBuffer;
import com.ralvatia.tz001slide.util.LogUtil;
import com.ralvatia.tz001slide.util.SerialPortManager;
import com.isentech.tz001.R;

import java.util.ArrayList;
import java.util.List;

public class SlideActivity extends USBActivity  implements View.OnClickListener{

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	private Button openButton;

	private TextView versionText;
	private TextView signalText;
	private TextView postText;
	private TextView statusText;
	private TextView saveFileText;

	private RecyclerView deviceList;
	private ScanResultAdapter deviceAdapter;
	private FilterAdapter filterAdapter;


	private android.support.v7.app.AlertDialog signalDialog;

	/**
	 * Static, loaded from Prefs in onCreate; when true, logMessage appends every non-empty raw
	 * message to LogBuffer, whether or not the filter passes it.
	 */
	public static boolean autoSave = false;
	/**
	 * Whether new rows scroll the list to its last item; driven by the scroll checkbox.
	 */
	private boolean autoScroll = true;

	/**
	 * Scan distance in meters, shown with the "米" suffix and mirrored into
	 * DataCollector.maxDistance.
	 */
	public int distance = 0;

	/**
	 * Keeps field, DataCollector, Prefs and label in step, then converts meters to an RSSI
	 * threshold via DistanceUtil and hands it to the inherited requestRssi.
	 */
	private void setDistance(int dis) {
		this.distance = dis;
		DataCollector.INS.maxDistance = dis;

		Prefs.setScanDistance(dis);

		signalText.setText(distance + "米");
		int rssi = DistanceUtil.distanceToRssi(dis);
		LogUtil.warn(tag, "setDis: " + dis + " rssi = " + rssi);
		requestRssi(rssi);
	}

	/**
	 * The result is read in onError; onResponse ignores it. The response is read as element 0
	 * Integer type (only 1 goes on), element 1 Boolean force, element 2 String URL.
	 */
	private void checkUpdate(){
		CheckVersionHttp checkVersionHttp = new CheckVersionHttp();
		checkVersionHttp.checkVersion(new HttpBase.ResultListener() {
			@Override
			public void onResponse(int code, ResponseData responseData) {

			}

			@Override
			public void onError(int code, ResponseData responseData) {
				if(ResultCode.CODE_CHECK_VERSION == code){
					if(!responseData.isSuccess())return;
					Integer type = (Integer) responseData.get(0);

					if (type != 1) {
						return;
					}
					boolean force = (Boolean) responseData.get(1);
					final String url = (String) responseData.get(2);

					// The dialog only opens for a non-empty URL that begins with "http".
					if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
						showUpdateDialog(url, null, !force);
					}
				}
			}
		});
	}

	/**
	 * Must run after setContentView because it looks up the drawer layout; opening either drawer
	 * refreshes the save-file label.
	 */
	private void initDrawer(){
		drawerLayout = super.findViewById(R.id.drawer_layout);
		// A transparent scrim leaves the scan list fully visible behind an open drawer.
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				LogUtil.debug(tag, "onDrawerOpened:");
				showSaveFileName();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				LogUtil.debug(tag, "onDrawerClosed:");
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});
	}

	/**
	 * Builds the scan list and the filter list, and loads the saved whitelist into DataCollector.
	 */
	private void initLists(){

		deviceList = findViewById(R.id.lv);

		LinearLayoutManager layout = new LinearLayoutManager(this);
		deviceList.setHasFixedSize(true);
		deviceList.setLayoutManager(layout);

		deviceAdapter = new ScanResultAdapter(this);
		deviceList.setAdapter(deviceAdapter);
		deviceList.addItemDecoration(new DividerItemDecoration(
				this, 0,2,ContextCompat.getColor(this, R.color.line_gray)));
		// A long press on a scan row adds that row's address to the filter; plain clicks do
		// nothing because the click listener is cleared below.
		deviceAdapter.setOnItemLongClickListener(new HeaderFooterAdapter.OnItemLongClickListener() {
			@Override
			public void onItemLongClick(View view, int position) {
				BeaconRecord dev = deviceAdapter.getItem(position);
				addMacFilter(dev.address);
			}
		});
		deviceAdapter.setOnItemClickListener(null);

		RecyclerView list = findViewById(R.id.filterLv);
		list.setHasFixedSize(true);
		list.setLayoutManager(new LinearLayoutManager(this));

		filterAdapter = new FilterAdapter(this, filterListener);
		list.setAdapter(filterAdapter);

		// May be null, hence the guard. Whitelist entries are upper-cased, while the adapter is
		// given the strings as saved.
		ArrayList<String> macs = Prefs.getFilterMac();

		if(macs != null){
			for (String mac : macs) {
				DataCollector.INS.addToWhitelist(mac.toUpperCase());
			}
		}

		filterAdapter.setOnItemClickListener(new HeaderFooterAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position, boolean longClick) {

			}
		});
		filterAdapter.addItems(macs);
		list.addItemDecoration(new DividerItemDecoration(this,
				0,1,ContextCompat.getColor(this, R.color.line_gray)));

	}

	/**
	 * Binds the views and their checkbox handlers, then builds the lists last.
	 */
	private void initViews(){
		openButton = findViewById(R.id.open);
		openButton.setOnClickListener(this);

		statusText = findViewById(R.id.empty);
		saveFileText = findViewById(R.id.saveFile);

		statusText.setText("未检测到设备");

		signalText = findViewById(R.id.signalDesc);
		signalText.setText(distance + "米");

		postText = findViewById(R.id.postDesc);

		versionText = findViewById(R.id.version_text);
		versionText.setText("3.3.1");

		CheckBox filterBox = findViewById(R.id.filterBox);
		filterBox.setChecked(false);
		filterBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Turning the filter on clears the list so rows collected before filtering
				// disappear; turning it off leaves the current rows.
				DataCollector.INS.setFilterEnabled(isChecked);
				if(isChecked) {
					showToast("开启过滤");
					onClearlist(buttonView);
				}
			}
		});


		CheckBox scrollBox = findViewById(R.id.botBox);
		scrollBox.setChecked(autoScroll);
		scrollBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				autoScroll = isChecked;
				// Scrolls to the last row only when there is more than one item.
				if(isChecked && deviceAdapter.getItemCount() > 1) {
					deviceList.scrollToPosition(deviceAdapter.getItemCount() - 1);
				}
			}
		});

		// The saved GPS choice is applied on check changes here and in onResume.
		CheckBox gpsBox = findViewById(R.id.gpsBox);
		gpsBox.setChecked(Prefs.isOpenGps());
		gpsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				Prefs.setOpenGps(isChecked);
				setLocationEnabled(isChecked);

			}
		});

		CheckBox saveBox = findViewById(R.id.saveBox);
		// Reflects DataCollector's current state. Checking it persists the choice, enables
		// collection and shows the file name. A missing storage permission only produces a toast;
		// collection stays enabled.
		saveBox.setChecked(DataCollector.INS.isEnabled());
		saveBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.setSaveLog(isChecked);
				DataCollector.INS.setEnabled(isChecked);

				if(isChecked){
					SlideActivity.this.showSaveFileName();
				}

				if(isChecked && !PermissionUtils.checkStoragePermission(SlideActivity.this)){
					showToast(R.string.write_permission_deny);
				}
			}
		});

		initLists();
	}

	/**
	 * The dialog is built once and cached; later calls just re-show it, so dis is applied only on
	 * the first call and the seek bar keeps its last position.
	 */
	protected void showSignalDialog(int dis){
		if(signalDialog != null){
			signalDialog.show();
			return;
		}

		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		signalDialog = builder.create();
		View alertView = LayoutInflater.from(this).inflate(R.layout.alert_signal, null);

		signalDialog.show();
		signalDialog.setContentView(alertView);
		signalDialog.setCanceledOnTouchOutside(false);

		final SeekBar seekBar = alertView.findViewById(R.id.seekBar);
		final TextView currentText = alertView.findViewById(R.id.currentDis);
		currentText.setText(dis + "米");
		seekBar.setProgress(dis);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				currentText.setText(progress + "米");
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		final TextView cancel = alertView.findViewById(R.id.cancle);
		final TextView confirm = alertView.findViewById(R.id.confirm);

		// Shared by both buttons: only confirm applies the seek bar value through setDistance, and
		// both dismiss the dialog.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == confirm) {
					setDistance(seekBar.getProgress());
				}
				signalDialog.dismiss();
			}
		};

		cancel.setOnClickListener(clickListener);
		confirm.setOnClickListener(clickListener);

	}

	/**
	 * A null file name leaves the label as it was; otherwise the label is made visible and
	 * updated.
	 */
	public void showSaveFileName(){
		final String name = DataCollector.INS.getFileName();
		if(name != null) {

			if(saveFileText.getVisibility() != View.VISIBLE){
				saveFileText.setVisibility(View.VISIBLE);
			}

			saveFileText.setText(name);
		}
	}

	/**
	 * Closes an open drawer first, start side before end side. With none open, it launches the
	 * home screen instead of finishing, so the activity keeps running.
	 */
	@Override
	public void onBackPressed() {
		if(drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else if (drawerLayout.isDrawerOpen(Gravity.END)){
			drawerLayout.closeDrawer(Gravity.END);
		}else{
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
		}
	}

	public void onClearlist(View v){
		deviceAdapter.clearItems();
	}

	@Override
	public void onClick(View v) {

		if(v == openButton){
			// The button's own label decides the direction: text equal to the "open" string means
			// open. logOpenStatus rewrites the label after every attempt, keeping the two in step.
			boolean open = getString(R.string.open).equals(openButton.getText().toString().trim());
			if(open){
				// All serial ports are opened before the USB device itself.
				SerialPortManager.INSTANCE.openAllPorts();
			}
			openDevice(open);
		} else if(R.id.menu_post == v.getId()){
			Intent intent = new Intent(this, PostLogActivity.class);
			startActivity(intent);
		} else if(R.id.menu_signal == v.getId()){
			showSignalDialog(Prefs.getScanDistance());
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slide);

		// Prefs must be read before initViews, which shows distance in its label.
		distance = Prefs.getScanDistance();
		autoSave = Prefs.isPostUsbLog();

		DataCollector.INS.maxDistance = distance;

		initDrawer();
		initViews();
		checkUpdate();

		// Opens the device automatically half a second after creation, posted on the button's
		// message queue.
		openButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				openDevice(true);
			}
		}, 500);
	}

	@Override
	protected void onDestroy() {
		// Closes the driver before the superclass teardown, then detaches the delete listener from
		// the filter adapter.
		usbService.closeDriver();
		super.onDestroy();
		filterAdapter.setListener(null);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read from Prefs on every resume, along with the GPS choice and the storage-permission
		// warning.
		postText.setText(Prefs.isPostUsbLog() ? "开启" : "关闭");

		if(Prefs.isOpenGps()){
			LocationHelper.INSTANCE.startLocation();
		}

		if(!PermissionUtils.checkStoragePermission(this)){
			showToast(R.string.write_permission_deny);
		}
	}

	/**
	 * Shows a MAC input dialog whose text is reformatted into colon-separated pairs as the user
	 * types.
	 */
	public void showAddDialog(View view){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View alertView = LayoutInflater.from(this).inflate(R.layout.dialog_input, null);
		final TextView title = alertView.findViewById(R.id.dialog_title);
		final TextView left = alertView.findViewById(R.id.left);
		final TextView right = alertView.findViewById(R.id.right);

		title.setText("添加需要的MAC地址");
		final EditText input = alertView.findViewById(R.id.dialog_input);
		input.setHint("请输入MAC");

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// formatMacInput's own setText fires this callback again; the flag swallows that
				// one call so formatting does not recurse.
				if(ignoreTextChange){
					ignoreTextChange = false;
					return;
				}

				formatMacInput(input, s.toString(), true);
			}
		});

		builder.setView(alertView);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);

		// If show fails, the method returns before any button listeners are attached.
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mac = input.getEditableText().toString();

				// Empty input shows the hint as an error and keeps the dialog open.
				if(TextUtils.isEmpty(mac)){
					input.setError(input.getHint());
					return;
				}

				addMacFilter(mac);
				dialog.cancel();
			}
		});
	}

	public void toggleLeftSliding(View v){
		if(drawerLayout.isDrawerOpen(Gravity.START)){
			drawerLayout.closeDrawer(Gravity.START);
		} else{
			drawerLayout.openDrawer(Gravity.START);
		}
	}

	public void toggleRightSliding(View v){
		if(drawerLayout.isDrawerOpen(Gravity.END)) {
			drawerLayout.closeDrawer(Gravity.END);
		} else {
			drawerLayout.openDrawer(Gravity.END);
		}
	}


	/**
	 * Enabling checks location permissions before starting location updates; disabling just stops
	 * them.
	 */
	private void setLocationEnabled(boolean open){
		if(open){
			PermissionUtils.checkLocationPermissions(this);
			LocationHelper.INSTANCE.startLocation();
		}else{
			LocationHelper.INSTANCE.stopLocation();
		}
	}

	/**
	 * With suc still false, the finally block reports the port as closed. Every return passes
	 * through it, including the close path, where logOpenStatus(true) then rewrites the status
	 * text.
	 */
	private void openDevice(boolean open) {
		boolean suc = false;

		try {
			if(!open){
				usbService.closeDriver();
				statusText.setText("已关闭");
				return;
			}

			// With no device known yet, this call only searches for one. Finding one counts as
			// success, so the button switches to close while the device is opened elsewhere.
			if (usbService.getDevice() == null) {
				try {
					if (usbService.findUsbDevice()) {
						statusText.setText("正在打开设备");
						// opening is in progress, so the button switches to "close"
						suc = true;
						return;
					} else {
						statusText.setText("未检测到设备");
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(e.getLocalizedMessage());
					return;
				}
			}

			// Reached only when a device is already known.
			if(!usbService.openDevice()){
				statusText.setText("打开设备失败,请重新插入设备重试");
				return;
			}else{
				statusText.setText("打开成功,正在收集数据");
			}
			suc = true;
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage());
		} finally {
			logOpenStatus(!suc);
		}
	}


	/**
	 * Builds the download dialog from the URL; the instance is not kept.
	 */
	private void startDownload(String url, boolean force){
		new UpdateDownloadDialog(this, url, force);
	}

	/**
	 * 串口打开/关闭状态
	 */
	@Override
	protected void logOpenStatus(final boolean closed) {
		// A closed port shows the open label; the status falls back to "no device" when there is
		// no service or no device.
		openButton.setText(closed ? R.string.open : R.string.close);

		if(closed) {
			statusText.setText("已关闭");
			UsbService service = usbService;
			if (service == null || service.getDevice() == null) {
				statusText.setText("未检测到设备");
			}
		}
	}

	/**
	 * Length of the text after the last formatting, capped at 17, which is six hex pairs plus five
	 * colons.
	 */
	private int lastMacLength = 0;
	/**
	 * The && terms bind before ||, so it reformats when add is false, or when there are at least
	 * two characters, the cursor is at the end and the text grew. Deleting shrinks the text, so
	 * only lastMacLength is updated. Example: "AABBC" is stripped of ':' and '-' and paired into
	 * "AA:", then "BB:", and the leftover "C" gives "AA:BB:C", with the cursor at 7.
	 */
	private void formatMacInput(EditText input, String str, boolean add){
		int currentLen = str.length();
		if(currentLen >= 2 && input.getSelectionStart() >= currentLen && currentLen > lastMacLength || !add){

			ignoreTextChange = true;
			str = str.replaceAll(":", "");
			str = str.replaceAll("-", "");

			StringBuilder builder = new StringBuilder();

			while (str.length() > 1){
				builder.append(str.subSequence(0, 2)).append(":");
				str = str.substring(2);
			}

			builder.append(str);

			input.setText(builder.toString());
			lastMacLength = builder.toString().length();
			if(lastMacLength > 17){
				lastMacLength = 17;
			}
			// Input longer than 17 characters places the cursor at 17, not at the end.
			input.setSelection(lastMacLength);
		}else{
			lastMacLength = currentLen;
		}
	}

	/**
	 * Set just before formatMacInput calls setText, and cleared by the next afterTextChanged.
	 */
	protected boolean ignoreTextChange = false;

	/**
	 * Normalizes to trimmed upper case and rejects duplicates without regard to case. Otherwise it
	 * adds the MAC to DataCollector and the adapter, then saves the list.
	 */
	private void addMacFilter(String mac){

		if(TextUtils.isEmpty(mac)){
			return;
		}

		mac = mac.toUpperCase().trim();

		List<String> macs = filterAdapter.getItems();

		if(macs != null){
			for (String item : macs) {
				if(item.equalsIgnoreCase(mac)){
					showToast("过滤列表已存在MAC: " + mac);
					return;
				}
			}
		}

		DataCollector.INS.addToWhitelist(mac);
		filterAdapter.addItem(mac);
		Prefs.setFilterMac(macs);
		showToast("已添加 " + mac + " 到过滤列表");
	}

	/**
	 * Removes the entry from the whitelist (upper-cased, to match how it was added), then from the
	 * adapter, then saves the remaining items.
	 */
	FilterAdapter.OnDeleteListener filterListener = new FilterAdapter.OnDeleteListener() {
		@Override
		public void onDelete(int pos) {
			DataCollector.INS.removeFromWhitelist(filterAdapter.getItem(pos).toUpperCase());
			filterAdapter.removeItem(pos);
			Prefs.setFilterMac(filterAdapter.getItems());
		}
	};
	
	/**
	 * Handles one raw message from the device: parse, show rows, and optionally buffer the raw
	 * text.
	 */
	@Override
	protected void logMessage(String msg) {

		if(TextUtils.isEmpty(msg))return;

		statusText.setText("打开成功,正在收集数据");
		DataCollector.INS.processData(msg, new DataCollector.RecordCallback() {
			@Override
			public void onRecords(final ArrayList<BeaconRecord> records) {

				if (records != null && records.size() > 0) {
					// Adapter changes are posted with runOnUiThread, so they run on the main
					// thread whichever thread calls the callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							deviceAdapter.addItems(records);
							if(autoScroll) {
								deviceList.scrollToPosition(deviceAdapter.getItemCount() - 1);
							}
						}
					});
				}
			}
		});

		if(autoSave){
			LogBuffer.INSTANCE.append(msg);
		}
	}

	/**
	 * Created once on the first update prompt and re-shown afterwards.
	 */
	protected android.support.v7.app.AlertDialog updateDialog;

	/**
	 * 显示检测到新版本提示对话框
	 */
	protected void showUpdateDialog(final String updateInfo, String desc, boolean force) {

		if (updateDialog != null) {
			updateDialog.show();
			return;
		}

		// Wraps desc (null here) with the standard update text via buildUpdateMessage, with
		// isSuccess set to false.
		desc = buildUpdateMessage(this, force, false, desc);

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setTitle("更新");
		builder.setMessage(desc);
		builder.setPositiveButton(R.string.soft_update_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDownload(updateInfo, force);
			}
		});

		// In forced mode the negative button exits the process instead of postponing, and the
		// dialog below cannot be cancelled.
		builder.setNegativeButton(force ? R.string.existApp : R.string.soft_update_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateDialog.dismiss();
				if (force)
					System.exit(0);
			}
		});
		updateDialog = builder.create();
		updateDialog.show();
		updateDialog.setCancelable(!force);
		updateDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * isSuccess is unboxed, so it must not be null. The chosen tip string gets info appended when
	 * info is non-empty.
	 */
	public static String buildUpdateMessage(Context context, boolean force, Boolean isSuccess, String info) {
		if (isSuccess) {
			return context.getString(R.string.updatedSuc_tip) + (TextUtils.isEmpty(info) ? "" : info);
		} else {
			return context.getString(force ? R.string.soft_update_info_force : R.string.update_tip)
					+ (TextUtils.isEmpty(info) ? "" : info);
		}
	}

	/**
	 * Empty actions are ignored. A detach closes the driver and then clears the device, so the
	 * next open searches for a device again. An attach only shows a toast; the open button starts
	 * the device.
	 */
	@Override
	public void onUsbAction(String action) {
		if(TextUtils.isEmpty(action)){
			return;
		}

		if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			showToast("已经移除设备");
			statusText.setText("已经移除设备");
			openDevice(false);
			usbService.setDevice(null);
		}else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			showToast("插入设备");
		}
	}
}
