package com.amazon.whisperlink.services.activity;

import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers this app's activities. The activity registrar service's calls are not defined in this
 * SDK, so the activities are kept here, by key, for as long as they are registered.
 */
public class ActivityRegistrarUtil {
    private static final String TAG = "ActivityRegistrarUtil";
    private static final ActivityRegistrarUtil INSTANCE = new ActivityRegistrarUtil();
    private final Map<BasicActivityKey, WPActivity> activities = new ConcurrentHashMap<BasicActivityKey, WPActivity>();

    public static ActivityRegistrarUtil getInstance() {
        return INSTANCE;
    }

    public void registerActivity(WPActivity activity) {
        Log.debug(TAG, "registerActivity " + activity.key);
        activities.put(activity.key, activity);
    }

    public void deregisterActivity(BasicActivityKey key) {
        Log.debug(TAG, "deregisterActivity " + key);
        activities.remove(key);
    }
}
