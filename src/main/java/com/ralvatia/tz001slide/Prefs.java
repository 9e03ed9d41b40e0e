/*
 * Stores the app's settings in one private SharedPreferences file named by prefName. Generic put
 * and get helpers take a Context; with a null context, writes do nothing and reads return the
 * supplied default. Typed accessors pass MyApplication.instance, so they act only after the
 * application has started. Each write is committed synchronously before the call returns.
 */
package com.ralvatia.tz001slide;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralvatia.tz001slide.util.LocationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Prefs {
    private static String prefName = "tz001";

    public static void putString(Context context, String key, String val) {
        if (null == context) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Removing and putting inside one edit replaces the key even if it held another type;
        // commit blocks until the value is on disk.
        prefs.edit().remove(key).putString(key, val).commit();
    }

    public static String getString(Context context, String key, String val) {
        if (null == context) {
            return val;
        }
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getString(key, val);
    }

    public static void setScanDistance(int distance) {
        Prefs.putInt(MyApplication.instance, "scan_distance", distance);
    }

    public static int getScanDistance() {
        // Defaults to 100 until a value has been set.
        return Prefs.getInt(MyApplication.instance, "scan_distance", 100);
    }

    public static void setPostTime(int seconds) {
        Prefs.putInt(MyApplication.instance, "post_time", seconds);
    }

    public static int getPostTime() {
        // Defaults to 5, stored under the name seconds.
        return Prefs.getInt(MyApplication.instance, "post_time", 5);
    }

    public static void setPostUrl(String url) {
        Prefs.putString(MyApplication.instance, "post_url", url);
    }

    public static String getPostUrl(String defaultUrl) {
        return Prefs.getString(MyApplication.instance, "post_url", defaultUrl);
    }

    public static void setOpenGps(boolean open) {
        Prefs.putBoolean(MyApplication.instance, "open_gps", open);
    }

    public static boolean isOpenGps() {
        return Prefs.getBoolean(MyApplication.instance, "open_gps", false);
    }

    public static void setSaveLog(boolean save) {
        Prefs.putBoolean(MyApplication.instance, "save_log", save);
    }

    public static boolean isSaveLog() {
        return Prefs.getBoolean(MyApplication.instance, "save_log", false);
    }

    public static void setPostUsbLog(boolean post) {
        // Starts or stops LocationHelper before the flag is stored, so the location state changes
        // even if the write is later skipped.
        if (post) {
            LocationHelper.INSTANCE.startLocation();
        } else {
            LocationHelper.INSTANCE.stopLocation();
        }
        Prefs.putBoolean(MyApplication.instance, "post_usb_log", post);
    }

    public static boolean isPostUsbLog() {
        return Prefs.getBoolean(MyApplication.instance, "post_usb_log", false);
    }

    public static void putInt(Context context, String key, int val) {
        if (null == context) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        prefs.edit().remove(key).putInt(key, val).commit();
    }

    public static void putBoolean(Context context, String key, boolean val) {
        if (null == context) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        prefs.edit().remove(key).putBoolean(key, val).commit();
    }

    public static int getInt(Context context, String key, int val) {
        if (null == context) {
            return val;
        }
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getInt(key, val);
    }

    public static boolean getBoolean(Context context, String key, boolean val) {
        if (null == context) {
            return val;
        }
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, val);
    }

    public static void setFilterMac(List<String> list) {
        String str = "";
        // A null or empty list stores "", and getFilterMac reads that back as null.
        if (list != null && list.size() != 0) {
            JSONArray ja = new JSONArray();

            for(String item : list) {
                // Entries are upper-cased and trimmed, so " aa:bb " is stored as "AA:BB".
                ja.put(item.toUpperCase().trim());
            }

            str = ja.toString();
        }

        Prefs.putString(MyApplication.instance, "filterMac", str);
    }

    public static ArrayList<String> getFilterMac() {
        String pref = Prefs.getString(MyApplication.instance, "filterMac", "");
        // "" means nothing was stored or an empty list was saved; both give null rather than an
        // empty list.
        if (TextUtils.isEmpty(pref)) {
            return null;
        } else {
            ArrayList<String> list = new ArrayList<>();

            try {
                JSONArray array = new JSONArray(pref);
                int arrLen = array.length();
                // A stored "[]" also gives null, matching the empty-string case.
                if (arrLen <= 0) {
                    return null;
                }

                for(int i = 0; i < arrLen; ++i) {
                    list.add(array.getString(i));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return list;
        }
    }
}
