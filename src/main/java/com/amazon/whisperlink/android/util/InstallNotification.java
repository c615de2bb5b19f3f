/*
 * Publishes an install notification for an app identified by an asin and package name. notify
 * registers a DAC activity and its properties against a service description, then broadcasts the
 * property values; revoke deregisters the activity and every property for that description. Both
 * calls hand their work to AsyncTasks and return before the registrar or publisher is reached. The
 * activity key is the state they share: the first notify sets it, revoke clears it, and the
 * synchronized register and deregister methods guard it.
 */
package com.amazon.whisperlink.android.util;

import android.os.AsyncTask;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityType;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.services.event.WPENPublisherUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class provides a pattern wrapper for a whisperplay
 * install service. This service is started with an asin
 * and package name and the service must be ended with a call on
 * the revoke method to revoke from the registrar.
 */
public class InstallNotification {
	private static final String TAG = "InstallNotification";
	public static final String TITLE = "title";
	public static final String SUBTITLE = "wp_av_subtitle";
	public static final String IMAGE_URI = "image_uri";
	public static final String HIDE_NOWPLAYING = "wp_av_hide_now_playing";

	private final String packageName;
	private final String asin;
	private final Description description;
	/**
	 * Null until the first notify registers the activity, and null again after revoke; while it is
	 * set, later notify calls skip registration and only broadcast.
	 */
	private BasicActivityKey wpActivityKey;

	public InstallNotification(String asin, String packageName) {
		this(asin, packageName, null);
	}

	public InstallNotification(String asin, String packageName,
			Description des) {
		if ( StringUtil.isEmpty(asin) ) {
			throw new IllegalArgumentException("asin cannot be empty.");
		}
		if ( StringUtil.isEmpty(packageName) ) {
			throw new IllegalArgumentException("packageName cannot be empty.");
		}
		this.asin = asin;
		this.packageName = packageName;
		if (des == null) {
			// Without a caller-supplied description, the package name doubles as the service id.
			description = getDefaultServiceDescripton(packageName);
		} else {
			description = des;
		}
	}

	private Description getDefaultServiceDescripton(String sid) {
		Description description = new Description();
		description.sid = sid;
		Log.debug(TAG, "Generated sid:" + description.sid);
		// The access level is the bitwise OR of the ACCOUNT and HIDDEN flag values.
		description.accessLevel = AccessLevel.ACCOUNT.getValue() 
				| AccessLevel.HIDDEN.getValue();
		Log.debug(TAG, "accessLevel:" + description.accessLevel);
		return description;
	}

	/**
	 * Start the WhisperPlay install notification service. Must be called
	 * with non-empty properties for the whisperplay app.
	 * Call revoke to end the notification.
	 * 
	 * @param properties for notification as presented on a Fire TV
	 */
	public void notify(Map<String, String> properties) {
		if (properties == null || properties.isEmpty()) {
			throw new IllegalArgumentException("properties cannot be empty.");
		}
		// Returns at once, because registration and broadcast run on a background thread.
		new NotifyTask().execute(properties);
	}

	/**
	 * Revoke the WhisperPlay install notification service. Must be called
	 * after notify service to end the notification.
	 */
	public void revoke() {
		new RevokeTask().execute();
	}

	private class NotifyTask extends AsyncTask<Map<String, String>, Void, Void> {
		@Override
		protected Void doInBackground(Map<String, String>... properties) {
			// Registration runs first, so the properties are registered before propertiesChanged
			// reports them.
			registerWPActivity(properties[0]);
			broadcastProperties(properties[0]);
			return null;
		}
	}
	
	private class RevokeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... dummy) {
			deregisterActivity();
			// Properties are dropped even when no activity key was set, because this call does not
			// check the key.
			WPENPublisherUtil.deregisterAllProperties(description);
			return null;
		}
	}

	private synchronized void registerWPActivity(Map<String, String> properties) {
		Log.debug(TAG, "registerWPActivity");
		if (wpActivityKey == null) {
			registerProperties(properties);
			// The key reuses the description's sid, which is the package name when the default
			// description is in use.
			wpActivityKey = new BasicActivityKey(description.sid);
			WPActivity act = new WPActivity(wpActivityKey, ActivityType.DAC);
			act.accessLevel = ActivityAccessLevel.CONTROL;
			act.storeId = asin;
			act.applicationId = packageName;
			ActivityRegistrarUtil.getInstance().registerActivity(act);
		}
	}

	private void registerProperties(Map<String, String> properties) {
		Log.debug(TAG, "registerProperties");
		
		List<Property> wpProperties = new ArrayList<Property>();
		List<Property> wpExtendedProperties = new ArrayList<Property>();
		// An IMAGE_URI entry goes to the extended list and every other key to the plain list; for
		// example, {title, image_uri} registers title as a property and image_uri as an extended
		// property.
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			if (IMAGE_URI.equals(entry.getKey())) {
				wpExtendedProperties.add(new Property(IMAGE_URI, entry
						.getValue()));
			} else {
				wpProperties.add(new Property(entry.getKey(), entry.getValue()));
			}
		}

		if (!wpProperties.isEmpty()) {
			WPENPublisherUtil.registerProperties(description, wpProperties);
		}

		if (!wpExtendedProperties.isEmpty()) {
			WPENPublisherUtil.registerExtendedProperties(description,
					wpExtendedProperties);
		}
	}

	private void broadcastProperties(Map<String, String> properties) {
		Log.debug(TAG, "broadcastProperties");
		List<Property> wpProperties = new ArrayList<Property>();
		// Unlike registration, the broadcast sends the IMAGE_URI entry together with every other
		// key.
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			wpProperties.add(new Property(entry.getKey(), entry.getValue()));
		}
		if (!wpProperties.isEmpty()) {
			WPENPublisherUtil.propertiesChanged(description, wpProperties);
		}
	}
	
	private synchronized void deregisterActivity() {
		Log.debug(TAG, "Deregistering activity");
		if (wpActivityKey != null) {
			ActivityRegistrarUtil.getInstance().deregisterActivity(
					wpActivityKey);
			wpActivityKey = null;
		}
	}
}
