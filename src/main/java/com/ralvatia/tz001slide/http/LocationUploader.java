/*
 * Singleton that posts a data string to a URL taken from Prefs or set with setUrl, adding the last
 * known latitude, longitude and accuracy when a location exists. The server's reply goes to a
 * static TextResultListener. The URL and the listener are static, so every caller shares them and
 * they persist until changed or cleared with clearCallback.
 */
package com.ralvatia.tz001slide.http;

import c.a.a.h;
import c.a.a.s;

import com.amap.api.location.AMapLocation;
import com.ralvatia.tz001slide.Prefs;
import com.ralvatia.tz001slide.util.LocationHelper;

import okhttp3.Headers;

/*上传位置*/
public class LocationUploader extends HttpBase {
    private static String url;
    private static TextResultListener listener;
    private static int locationCode=ResultCode.CODE_LOCATION_UPLOAD;

    private void notifyCallback(String resp) {
        if(listener==null){
            return;
        }
        listener.onSuccess(locationCode,resp);

    }

    public static void clearCallback(){

        listener=null;
    }

    /**
     * The instance is created when getInstance first touches Holder, and class initialization runs
     * only once.
     */
    private static class Holder{
       private static LocationUploader instance=new LocationUploader();
    }

    public static LocationUploader getInstance() {
        return Holder.instance;
    }

    public String getUrl() {
        // Prefs is read only while url is null, so a later change in Prefs is not seen unless
        // setUrl is called.
        if(url==null){
            url= Prefs.getPostUrl(null);
        }
        return url;
    }

    private LocationUploader() {

    }

    /**
     * @param data  上传的data
     */
    public void upload(final String data) {
        s params=new s(this);
        if(listener!=null){  //有回调时先把数据交给回调
            listener.onError(locationCode,data);
        }
        AMapLocation mapLocation= LocationHelper.INSTANCE.getLastLocation();
        if(mapLocation!=null){
            params.a("latitude",mapLocation.getLatitude());
            params.a("longtitude",mapLocation.getLongitude());
            params.a("accuracy",mapLocation.getAccuracy());
        }
        params.a("data",data);
        h.b(getUrl(),params, new c.a.a.a(){
            @Override
            public void a(String content, Headers headers) {
                super.a(content, headers);
                notifyCallback(content);
            }
        });
    }

    public static void setUrl(String url) {
        LocationUploader.url=url;
    }

    public static void setCallback(TextResultListener resultListener){
        listener=resultListener;

    }
}
