package com.ralvatia.tz001slide.util;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ralvatia.tz001slide.MyApplication;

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
        // Any non-zero j() is written to the saved log file and also shown as a toast.
        if(location.j() == 0){

            int loctionType =  location.n();
            double latitude = location.getLatitude();
            double longtitude = location.getLongitude();
            float accuracy = location.getAccuracy();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date(location.getTime());
            String time = df.format(date);
        } else {
            LogUtil.warnAndSave("AmapError","location Error, ErrCode:" + location.j() + ", errInfo:" + location.k());
            MyApplication.instance.showToast("定位失败:" + location.k());
        }
    }

    public void startLocation(){
        // Later calls reuse the existing client. Nothing happens when b() is true; otherwise c()
        // is called again.
        if(locationClient != null){
            if(locationClient.b()){
                return;
            }
            locationClient.c();
            return;
        }

        locationClient = new AMapLocationClient(MyApplication.instance);

        clientOption = new AMapLocationClientOption();

        locationClient.setLocationListener(this);

        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The value given to a() is getPostTime() times 1000, so 5 becomes 5000.
        clientOption.a(com.ralvatia.tz001slide.Prefs.getPostTime() * 1000);
        locationClient.setLocationOption(clientOption);

        locationClient.c();
    }

    public void stopLocation(){
        // Before startLocation has run, this does nothing.
        if(locationClient == null){
            return;
        } else{
            locationClient.d();
        }
    }

    public AMapLocation getLastLocation(){
        // When the client is missing or b() is false, this calls startLocation and returns null,
        // so the first call never yields a location.
        if(locationClient == null || !locationClient.b()){
            startLocation();
            return null;
        } else {
            return locationClient.a();
        }
    }
}
