/*
 * Shared base for the http classes. It caches the app's version name and code in static fields,
 * read from the package manager of MyApplication.instance. applyCommonParams gives an s the app
 * info fields and a User-Agent string before a request, and a() supplies the simple class name.
 */
package com.ralvatia.tz001slide.http;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import c.a.a.s;

import com.ralvatia.tz001slide.MyApplication;

public class HttpBase implements RequestHandler {

    public interface ResultListener {
        void onResponse(int code, ResponseData data);

        void onError(int code, ResponseData data);
    }

    public interface TextResultListener {
        void onSuccess(int code, String resp);

        void onError(int code, String resp);
    }

    private static String versionName = "";
    private static int versionCode = 0;

    public static String getVersionName() {
        // The cached name is reused only when it is longer than 3 characters; a shorter or empty
        // name makes every call read the package info again.
        if (!TextUtils.isEmpty(versionName) && versionName.length() > 3) {
            return versionName;
        }


        try {
            PackageInfo pi = MyApplication.instance.getPackageManager().getPackageInfo(MyApplication.instance.getPackageName(), 0);
            if (pi != null) {
                versionCode = pi.versionCode;
                versionName = pi.versionName;


            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }


    protected s applyCommonParams(s requestParams, boolean withAppInfo) {
        if (requestParams == null) {
            requestParams = new s();
        }

        if (withAppInfo) {
            // The lookup runs first so that the name and code sent below are filled in; if it
            // fails, both keep their initial values.
            if (TextUtils.isEmpty(versionName)) {
                getVersionName();
            }

            requestParams.a("ver_name", versionName);
            requestParams.a("statusMsg", 1);  //需要将statusMsg传出去
            requestParams.a("ver_value", versionCode);
            requestParams.a("app_type", "tz001");
        }

        // With version name 1.2 and code 5, the string starts "1.2/5 (Linux; Android " and is
        // followed by the OS release, manufacturer and build id.
        String ua = String.format("%s/%s (Linux; Android %s; %s Build/%s)", versionName, versionCode, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.ID);
        requestParams.b("User-Agent", ua);
        return requestParams;
    }

    @Override
    public String a() {
        return this.getClass().getSimpleName();
    }
}
