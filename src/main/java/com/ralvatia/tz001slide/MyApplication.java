/*
 * Application subclass that publishes itself in the static instance field on start. Prefs reads
 * that field as its context. It then runs the ActivityManagerUtil and AppInitializer setup and
 * fills an n.b_2 builder whose result goes to m.d(). It also shows toasts, keeping only the newest
 * one on screen.
 */
package com.ralvatia.tz001slide;

import android.app.Application;
import android.widget.Toast;

import c.a.a.m;
import c.a.a.n;
import c.a.a.p;

import com.ralvatia.tz001slide.util.ActivityManagerUtil;

import java.util.ArrayList;

import okhttp3.Headers;
import okhttp3.Interceptor;

public class MyApplication extends Application {
    public static boolean debug;
    public static MyApplication instance;

    public Toast toast;

    @Override public void onCreate() {
        super.onCreate();

        // Set this first, because while instance is null the Prefs accessors write nothing and
        // return their defaults.
        instance = this;
        new ActivityManagerUtil(this);
        AppInitializer.getInstance().init(this);
        initHttpClient();
    }

    private void initHttpClient() {
        ArrayList<p> factories = new ArrayList<>();
        Headers headers = new Headers.Builder()
                .build();
        ArrayList<Interceptor> list = new ArrayList<>();
        n.b_2 builder = new n.b_2();
        builder.a(factories);
        builder.a(headers);
        // 35 * 1000L gives 35000, and the L keeps the product a long.
        builder.a(35 * 1000L);
        builder.b(list);
        builder.a(new c.a.a.w.b_2());
        builder.a(true);
        m.d().a(builder.a());
    }

    public void showToast(final String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    public void showToast(final int id) {
        showToast(getString(id), Toast.LENGTH_LONG);
    }

    private void showToast(final String text, final int duration) {
        // Cancelling the previous toast stops toasts from queueing, so rapid calls show only the
        // latest text.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, duration);
        toast.show();
    }
}
