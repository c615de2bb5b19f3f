/*
 * A short-lived activity that publishes itself in the static instance field so that ad loaders
 * needing an Activity can run, and then finishes at once. startDummy launches it unless an
 * instance already exists or the last launch was less than 3000 ms ago. onCreate resets that
 * launch time and calls load on each loader whose pending flag is set.
 */
package com.torsavia.cast.xcast.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.Analytics;

public class DummyActivity extends Activity {
    public static DummyActivity instance;
    public static boolean homeAdPending = false;
    public static boolean playAdPending = false;
    public static boolean funnyAdPending = false;

    private static long lastLaunchTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is assigned before the loads, so each loader's load sees a non-null
        // DummyActivity.instance.
        instance = this;
        lastLaunchTime = 0;
        if (homeAdPending) {
            HomeAdLoader.getInstance().load();
        }
        if (playAdPending) {
            PlayAdLoader.getInstance().load();
        }
        if (funnyAdPending) {
            FunnyAdLoader.getInstance().load();
        }
        finish();
    }

    public static boolean startDummy(Context context, Bundle extras) {
        if (instance != null) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        // Example: a call 2 s after a launch returns false, while one 3 s or more later starts a
        // new launch.
        if (currentTime - lastLaunchTime < 3000) {
            return false;
        }
        lastLaunchTime = currentTime;
        Intent intent;
        if(extras != null) {
            intent = (new Intent()).putExtras(extras).setClass(context, DummyActivity.class).putExtra("XCKKADSFKJL", true);
        } else {
            intent = new Intent(context, DummyActivity.class);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (SecurityException e) {
            Analytics.logIssue("Security/Dummy", e.getLocalizedMessage(), true);
        }
        return false;
    }
}
