/*
 * Keeps a static, synchronized list of up to ten live activities in creation order, fed by
 * application lifecycle callbacks, so static callers can ask for the activity at the end of the
 * list. Constructing it with the application registers the callbacks. Each created activity is
 * appended, a resumed BaseActivity that is not already last is moved to the end, and a destroyed
 * one is removed. getTopActivity returns that last entry only when it is a BaseActivity.
 */
package com.ralvatia.tz001slide.util;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralvatia.tz001slide.MyApplication;
import com.ralvatia.tz001slide.ui.BaseActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ActivityManagerUtil {

    private Application application;

    /**
     * Static so that getTopActivity works without an instance; the synchronized wrapper guards
     * each single add, remove or get with the list's lock, but not the check-then-act sequences
     * built from them.
     */
    private static List<Activity> activities = Collections.synchronizedList(new LinkedList<>());

    private boolean debug = MyApplication.debug;
    public ActivityManagerUtil(MyApplication application) {
        this.application = application;
        registerLifecycleCallbacks();
    }

    private void registerLifecycleCallbacks() {

        // Callbacks are registered only above API 14; on older versions the list stays empty and
        // getTopActivity returns null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    addActivity(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                    if(activity instanceof  BaseActivity){

                        // Removing and then re-adding moves the resumed activity to the end, so an
                        // activity the user returns to becomes the top again; if it is already
                        // last, nothing changes.
                        BaseActivity existActivity = getTopActivity();
                        if(existActivity == null){
                            removeActivity(activity);
                            addActivity(activity);
                            return;
                        } else if(!existActivity.equals(activity)){
                            Log.d("ActManagerUtil","onActivityResumed " + activity.getClass().getSimpleName() + "  not top");
                            removeActivity(activity);
                            addActivity(activity);
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {


                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                    if(activities == null && activities.isEmpty()){
                        return;
                    }

                    if(activities.contains(activity)){
                        removeActivity(activity);
                    }
                }
            });
        }

    }

    public void addActivity(Activity activity){
        activities.add(activity);
        // Caps the list at ten: adding an eleventh activity drops the oldest one at index 0, so a
        // long back stack loses its earliest entries.
        if(activities.size() > 10){
            activities.remove(0);
        }
        if(debug){
            LogUtil.debug("ActManagerUtil", "activityList:size:" + activities.size());
        }
    }

    public void removeActivity(Activity activity){
        activities.remove(activity);
        if(debug){
            LogUtil. debug("ActManagerUtil","activityList:size:" + activities.size());
        }
    }

    public static BaseActivity getTopActivity(){
        if(activities != null && !activities.isEmpty()){
            Activity activity = activities.get(activities.size() - 1);
            if(activity != null && activity instanceof BaseActivity){
                return (BaseActivity) activity;
            }
        }
        return null;
    }

}
