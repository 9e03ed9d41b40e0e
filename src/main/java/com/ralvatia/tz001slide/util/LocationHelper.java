package com.ralvatia.tz001slide.util;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ralvatia.tz001slide.MyApplication;
import com.ralvatia.tz001slide.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Enum singleton that owns at most one location client and receives its callbacks.
 */
public enum  LocationHelper implements AMapLocationListener {


    INSTANCE;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption clientOption = null;

    @Override
    public void onLocationChanged(AMapLocation location) {
        if(location == null){
            return;
        }

        if(MyApplication.debug){
            Log.w("Location", location.toString());
        }
        // Any non-zero error code is written to the saved log file and also shown as a toast.
        if(location.getErrorCode() == 0){

            int loctionType =  location.getLocationType();
            double latitude = location.getLatitude();
            double longtitude = location.getLongitude();
            float accuracy = location.getAccuracy();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date(location.getTime());
            String time = df.format(date);
        } else {
            LogUtil.warnAndSave("AmapError","location Error, ErrCode:" + location.getErrorCode() + ", errInfo:" + location.getErrorInfo());
            MyApplication.instance.showToast("定位失败:" + location.getErrorInfo());
        }
    }

    public void startLocation(){
        // Later calls reuse the existing client. Nothing happens when it is started; otherwise startLocation()
        // is called again.
        if(locationClient != null){
            if(locationClient.isStarted()){
                return;
            }
            locationClient.startLocation();
            return;
        }

        locationClient = new AMapLocationClient(MyApplication.instance);

        clientOption = new AMapLocationClientOption();

        locationClient.setLocationListener(this);

        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The interval is getPostTime() times 1000, so 5 becomes 5000.
        clientOption.setInterval(Prefs.getPostTime() * 1000);
        locationClient.setLocationOption(clientOption);

        locationClient.startLocation();
    }

    public void stopLocation(){
        // Before startLocation has run, this does nothing.
        if(locationClient == null){
            return;
        } else{
            locationClient.stopLocation();
        }
    }

    public AMapLocation getLastLocation(){
        // When the client is missing or not started, this calls startLocation and returns null,
        // so the first call never yields a location.
        if(locationClient == null || !locationClient.isStarted()){
            startLocation();
            return null;
        } else {
            return locationClient.getLastKnownLocation();
        }
    }
}
