/*
 * Lists cast devices found by a bound PlayService, connects to the one the user taps, and on
 * success moves on to the control or main screen. onCreate binds the service, and once the binder
 * arrives, playListener feeds filtered device lists into the adapter while deviceListener reacts
 * when a tapped device becomes ready. A 10-second connectTimeoutTask on the shared handler is
 * cancelled on success or destroy; if it runs, it shows a timeout dialog. A banner ad is shown
 * between onStart and onStop, coordinated through the adShowing flag with loadAd, showAd and the
 * AdManager listener. A receiver registered only while resumed keeps the Wi-Fi name label current.
 */
package com.torsavia.cast.xcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.ad.AdBanner;
import com.torsavia.cast.xcast.ad.AdListener;
import com.torsavia.cast.xcast.ad.AdManager;
import com.torsavia.cast.xcast.service.PlayService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.Analytics;
import unnamed.BaseListAdapter;
import unnamed.BitmapUtils;
import unnamed.CurrentMedia;
import unnamed.DeviceListAdapter;
import unnamed.FeedbackDialogs;
import unnamed.MediaLibrary;
import unnamed.NetworkUtils;
import unnamed.PlaybackBus;

public class ScanResultActivity extends BaseActivity implements BaseListAdapter.OnItemClickListener {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private DeviceListAdapter deviceAdapter;
    private TextView wifiNameText;
    private AdBanner currentAd;

    /**
     * Comma-joined service names of the last device a connection was started for; built by
     * collectServiceNames and sent with the Start, Success and Timeout analytics events.
     */
    private String serviceNames; // for log

    /**
     * Handler created with the activity on the main thread; connectTimeoutTask must be posted and
     * removed through this same instance.
     */
    private Handler handler = new Handler();

    /**
     * Refreshes the Wi-Fi label on network state broadcasts, ignoring those whose network info is
     * missing or not of Wi-Fi type.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                updateWifiName();
            }
        }
    };

    private PlayService.PlayerBinder playBinder;
    private PlayServiceConnection playServiceConnection;
    private Intent playServiceIntent;
    /**
     * Device whose connection attempt is in progress and which carries deviceListener; kept so the
     * listener can be moved off it when another device is tapped or the screen is destroyed.
     */
    private ConnectableDevice connectingDevice;
    /**
     * Last device tapped, connected or not; onDestroy checks it to decide whether to stop the
     * service, and the timeout log reports its services.
     */
    private ConnectableDevice selectedDevice;

    private ViewGroup adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);
        setupToolbar();
        initViews();
        bindPlayService();
        initAdContainer();

        // Notifies subscribers of the playback bus that playback state changed, once per creation.
        PlaybackBus.getBus().post(new PlaybackBus.PlaybackChangedEvent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreen("ScanResult");
        // Pairs with hideAd in onStop, which clears adShowing, so each return to the foreground
        // runs loadAd again.
        loadAd();
    }

    @Override
    protected void onStop() {
        super.onStop();
        hideAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeAd();
        // Registered only while resumed and unregistered in onPause; the two must stay paired,
        // since unregistering a receiver that is not registered throws.
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAd();
        unregisterReceiver(wifiReceiver);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setSupportActionBar(toolbar);
        setTitle(R.string.available_device);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Semi-transparent black status bar (alpha 20 of 255), set only from Lollipop on where
            // the call exists.
            getWindow().setStatusBarColor(Color.argb(20, 0, 0, 0));
        }
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
        // The pull gesture is off; the spinner is driven only from the refresh menu item through
        // refreshDevices.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(
                R.color.refresh_color_1,
                R.color.refresh_color_2,
                R.color.refresh_color_3);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        deviceAdapter = new DeviceListAdapter();
        recyclerView.setAdapter(deviceAdapter);
        deviceAdapter.setOnItemClickListener(this);

        // The whole row holding this label opens Wi-Fi settings when clicked, and the label is
        // filled right away so it is not blank before the first broadcast.
        wifiNameText = (TextView) findViewById(R.id.current_wifi);
        ((ViewGroup)wifiNameText.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWifiSettings();
            }
        });
        updateWifiName();
    }

    private void openWifiSettings() {
        Intent intent = new Intent();
        // Tries the system Settings app's Wi-Fi screen by explicit component first; if starting it
        // throws, for instance when no such activity exists, it falls back to the generic Wi-Fi
        // settings action.
        ComponentName wifiSettingsComponent = new ComponentName("com.android.settings",
                "com.android.settings.wifi.WifiSettings");
        intent.setComponent(wifiSettingsComponent);
        try {
            startActivity(intent);
        } catch (Exception e) {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        }
    }

    private void updateWifiName() {
        if (wifiNameText == null) {
            return;
        }
        if (NetworkUtils.isWifiConnected(this) && NetworkUtils.getWifiInfo(this) != null) {
            WifiInfo wifiInfo = NetworkUtils.getWifiInfo(this);
            // Android reports an unavailable SSID as a string starting with "<unknown", which is
            // shown as not connected.
            if (wifiInfo.getSSID().startsWith("<unknown")) {
                wifiNameText.setText(getString(R.string.wifi_not_connected));
            } else {
                // SSIDs come wrapped in double quotes, so "\"Home\"" is displayed as Home.
                wifiNameText.setText(wifiInfo.getSSID().replace("\"", ""));
            }
        } else {
            wifiNameText.setText(getString(R.string.wifi_not_connected));
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the binding is released in
     * releasePlayService and the service itself may be stopped in onDestroy.
     */
    private void bindPlayService() {
        playServiceIntent = new Intent(this, PlayService.class);
        playServiceConnection = new PlayServiceConnection();
        bindService(playServiceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
    }

    class PlayServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder arrives asynchronously, so playBinder stays null until here and every use
            // elsewhere checks for null.
            if (service != null && service instanceof PlayService.PlayerBinder) {
                playBinder = (PlayService.PlayerBinder) service;
                playBinder.addDeviceListener(playListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    private PlayService.DeviceListListener playListener = new PlayService.DeviceListListener() {
        @Override
        public void onDevicesAdded(ArrayList<ConnectableDevice> devices) {
            // Replaces the whole list with the playable subset of the given devices rather than
            // appending, so the list passed in is what the screen shows.
            ArrayList<ConnectableDevice> playableDevices = MediaLibrary.filterPlayableDevices(devices);
            deviceAdapter.setItems(playableDevices);
            deviceAdapter.notifyDataSetChanged();
        }

        @Override
        public void onDevicesRemoved(ArrayList<ConnectableDevice> devices) {
            // Removals take the same path: the received list, after filtering, replaces the
            // adapter items.
            onDevicesAdded(devices);
        }
    };

    ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            // Runs both from the SDK when a tapped device finishes connecting and directly from
            // onItemClick for a device that is already connected.
            if (device != null) {
                if (playBinder != null) {
                    playBinder.setDevice(device);
                    Analytics.logEvent("Success", serviceNames);
                }
                Toast.makeText(ScanResultActivity.this, getResources().getString(R.string.device_connected), Toast.LENGTH_SHORT).show();
                // With a current media path set, goes to the control screen to play it; otherwise
                // to the main screen. Either way this activity finishes.
                if (!CurrentMedia.isPathEmpty()) {
                    openControlScreen();
                } else {
                    openMainScreen();
                }
                // Clears the connecting highlight and cancels the pending timeout so the timeout
                // dialog never appears after success.
                deviceAdapter.setSelectedPosition(-1);
                deviceAdapter.notifyDataSetChanged();
                handler.removeCallbacks(connectTimeoutTask);

                Analytics.logEventWithLabel("Connect_success", "yes", Build.MODEL + ":" + device.getConnectedServiceNames());
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice connectableDevice) {

        }

        @Override
        public void onPairingRequired(ConnectableDevice connectableDevice, DeviceService deviceService, DeviceService.PairingType pairingType) {

        }

        @Override
        public void onConnectionFailed(ConnectableDevice connectableDevice, ServiceCommandError error) {

        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice connectableDevice, List<String> added, List<String> removed) {

        }
    };


    private void collectServiceNames(ConnectableDevice device) {
        Collection<DeviceService> services = device.getServices();
        StringBuilder builder = new StringBuilder();
        // The counter places a comma between names but not after the last: services A, B, C give
        // "A,B,C"; one service gives "A"; none gives an empty string.
        int i = 0;
        for (DeviceService service : services) {
            builder.append(service.getServiceName());
            if (i < services.size() - 1) {
                builder.append(",");
            }
            i++;
        }
        serviceNames = builder.toString();
    }

    private void openControlScreen() {
        if (playBinder != null) {
            // Hands the service a media item built from the current path and title before the
            // control screen opens.
            playBinder.setCurrentMedia(MediaLibrary.createItemForMime(CurrentMedia.getPath(), CurrentMedia.getTitle()));
        }
        Intent intent = new Intent(this, ControlActivity.class);
        // The title of the current media is tested for type keywords; a null title sends the user
        // to the main screen with url_not_found set.
        String mime = CurrentMedia.getTitle();
        if (mime == null) {
            startActivity(new Intent(this, MainActivity.class).putExtra("url_not_found", true));
            this.finish();
        } else {
            // playing_type is 0 when the text contains video, 1 for audio and 2 for image, checked
            // in that order; when none matches the extra is absent.
            if (mime.contains("video")) {
                intent.putExtra("playing_type", 0);
            } else if (mime.contains("audio")) {
                intent.putExtra("playing_type", 1);
            } else if (mime.contains("image")) {
                intent.putExtra("playing_type", 2);
            }
            startActivity(intent);
            finish();
        }
    }

    private void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onItemClick(View view, int position) {
        ConnectableDevice device = (ConnectableDevice) deviceAdapter.getItem(position);
        selectedDevice = device;
        if (device != null) {
            // A device that is already connected skips the connection attempt and the timeout and
            // goes straight to the ready handling.
            if (device.isConnected()) {
                deviceListener.onDeviceReady(device);
                return;
            }

            collectServiceNames(device); // for log
            Analytics.logEvent("Start", serviceNames);
            // Only one device carries deviceListener at a time: the previous connecting device
            // loses it before the new one gains it, so a late ready event from an abandoned device
            // is not received.
            if (connectingDevice != null) {
                connectingDevice.removeListener(deviceListener);
            }
            connectingDevice = device;
            connectingDevice.addListener(deviceListener);
            connectingDevice.setPairingType(null);
            connectingDevice.connect();
            deviceAdapter.setSelectedPosition(position);
            deviceAdapter.notifyDataSetChanged();
            // Removing before posting restarts the 10-second (10000 ms) timeout on each tap
            // instead of stacking several.
            handler.removeCallbacks(connectTimeoutTask);
            handler.postDelayed(connectTimeoutTask, 10000);
        }
    }

    @Override
    public void onBackPressed() {
        if (playBinder != null) {
            // Tells the service the screen is being left by back before the default handling
            // finishes the activity.
            playBinder.onFinish();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan_result_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshDevices();
        } else if (item.getItemId() == R.id.faq) {
            openFaq();
        } else if (item.getItemId() == R.id.feedback) {
            FeedbackDialogs.showIssueFeedback(this, "scan_result_page");
        }
        // Returns true for every item, including unmatched ones, so none falls through to default
        // handling.
        return true;
    }

    private void openFaq() {
        Intent intent = new Intent(this, WebActivity.class);
        startActivity(intent);
    }

    private void refreshDevices() {
        refreshLayout.setRefreshing(true);
        // Cancelling before rescheduling through the application object keeps a single pending
        // stop, so the spinner shows for 10 seconds after the last tap; the device list itself
        // changes only through playListener.
        MyApplication.getInstance().cancelCallback(refreshTimeoutTask);
        MyApplication.getInstance().runDelayed(refreshTimeoutTask, 10000);
    }

    /**
     * Undoes the listener registrations and the service binding made during this screen; called
     * from onDestroy.
     */
    private void releasePlayService() {
        if (connectingDevice != null) {
            connectingDevice.removeListener(deviceListener);
        }
        if (playBinder != null) {
            playBinder.removeDeviceListener(playListener);
        }
        if (playServiceConnection != null) {
            unbindService(playServiceConnection);
        }
    }

    private Runnable refreshTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the application's scheduler, which can outlive this activity, so the view is
            // touched only when not finishing; onDestroy also cancels it.
            if (!isFinishing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    };


    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The dialog is built only while the activity is alive, since showing one for a
            // destroyed or finishing activity can throw.
            if (!isDestroyed() && !isFinishing()) {
                Analytics.logEvent("Timeout", serviceNames);
                // Logs a failed connect with the selected device's connected service names, or
                // null if none was selected.
                Analytics.logEventWithLabel("Connect_success", "no", selectedDevice == null ? null : selectedDevice.getConnectedServiceNames());
                deviceAdapter.setSelectedPosition(-1);
                deviceAdapter.notifyDataSetChanged();

                new AlertDialog.Builder(ScanResultActivity.this)
                        .setTitle(R.string.connection_time_out_tip_title)
                        .setMessage(R.string.scan_page_hint)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(ScanResultActivity.this, WebActivity.class));
                            }
                        })
                        .show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(connectTimeoutTask);

        releaseAd();
        MyApplication.getInstance().cancelCallback(refreshTimeoutTask);
        releasePlayService();
        // The service is stopped only when no selected device ended up connected, so a made
        // connection keeps the service running after this screen closes.
        if ((selectedDevice == null || !selectedDevice.isConnected()) && playServiceIntent != null) {
            Log.i("fhkdhfdlfdlf","scanresults");
            stopService(playServiceIntent);
        }
    }

    private void loadAd() {
        // Ads are skipped entirely once the adRemoved preference is true.
        boolean isAdRemoved = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getBoolean("adRemoved", false);
        if (isAdRemoved) {
            return;
        }

        if (adContainer == null) {
            return;
        }
        // adShowing is set before any ad is in hand, so an ad that loads later through adListener
        // is shown at once; a second call before hideAd does nothing.
        if (adShowing) {
            return;
        }

        adShowing = true;
        AdBanner ad = (AdBanner) AdManager.getInstance().getLoadedAd();
        if (ad != null && ad.isLoaded()) {
            // A different loaded ad from the manager replaces the current one, and the old
            // instance is destroyed first.
            if (currentAd != ad) {
                if (currentAd != null) {
                    currentAd.destroy();
                }
            }
            currentAd = ad;
        }
        if (currentAd != null && currentAd.isLoaded()) {
            // An expired ad is removed from the container, destroyed and replaced by a fresh
            // request whose result arrives through adListener.
            if (currentAd.isExpired()) {
                adContainer.removeAllViews();
                currentAd.destroy();
                currentAd = null;
                AdManager.getInstance().requestAd();
            } else {
                showAd(currentAd);
            }
        } else {
            AdManager.getInstance().requestAd();
        }
    }

    private boolean hideAd() {
        if (adContainer != null && adShowing) {
            // Only hides the container; the ad view stays attached so showAd can reuse it without
            // adding it again.
            adContainer.setVisibility(View.INVISIBLE);
            adShowing = false;
            return true;
        } else {
            return false;
        }
    }

    private void showAd(AdBanner ad) {
        if (adContainer == null) {
            return;
        }
        View adView = ad.getAdView();
        if (adView == null) {
            return;
        }

        // A view can belong to only one parent: if the ad view is already in the container it is
        // just made visible, otherwise it is detached from its old parent before being added here.
        ViewGroup oldParent = (ViewGroup) adView.getParent();
        if (oldParent != null) {
            if (oldParent == adContainer) {
                adContainer.setVisibility(View.VISIBLE);
                if (adView.getVisibility() != View.VISIBLE) {
                    adView.setVisibility(View.VISIBLE);
                }
                AdManager.getInstance().onAdShown(ad);
                adjustAdLayout();
                return;
            } else {
                oldParent.removeView(adView);
            }
        }

        // Clears any previous ad view so the container holds only this one.
        adContainer.removeAllViews();

        FrameLayout.LayoutParams params = ad.getContainerLayoutParams();
        adContainer.addView(adView, params);

        adContainer.setVisibility(View.VISIBLE);
        if (adView.getVisibility() != View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
        }
        AdManager.getInstance().onAdShown(ad);
        adjustAdLayout();
    }

    private void adjustAdLayout() {
        // bottom margin

        ViewParent parent = wifiNameText.getParent().getParent();
        // Requires the label's grandparent to sit in a RelativeLayout for the cast; its bottom
        // margin becomes 16 dp whenever an ad is shown.
        if (parent != null && (parent instanceof ViewGroup)) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((ViewGroup)parent).getLayoutParams();
            lp.bottomMargin = BitmapUtils.dpToPx(this, 16.0F);
            ((ViewGroup)parent).setLayoutParams(lp);
        }
    }

    private void initAdContainer() {
        adContainer = (ViewGroup) findViewById(R.id.ad_container);
        // adListener is registered only when the layout has an ad container, matching releaseAd,
        // which removes it under the same condition.
        if (adContainer != null) {
            AdManager.getInstance().addListener(adListener);
            AdManager.getInstance().requestAd();
        }
    }

    private void pauseAd() {
    }

    private void resumeAd() {
    }

    private void releaseAd() {
        // Clears and destroys the current ad and unregisters adListener; called from onDestroy.
        if (adContainer != null) {
            adContainer.removeAllViews();
            if (currentAd != null) {
                currentAd.destroy();
            }
            currentAd = null;
            AdManager.getInstance().removeListener(adListener);
        }
    }

    /**
     * True from loadAd until hideAd, meaning the screen wants an ad visible, whether or not one
     * has loaded yet.
     */
    private boolean adShowing = false;

    private final AdListener<AdBanner> adListener = new AdListener<AdBanner>() {

        @Override
        public void onAdLoaded(AdBanner ad) {
            if (adContainer == null) {
                return;
            }
            // Keeps the current ad while it is showing and either still loading or loaded and
            // unexpired; otherwise the new ad replaces it and is displayed at once only if the
            // screen currently wants an ad.
            if (adShowing && currentAd != null
                    && (currentAd.isLoading() || (currentAd.isLoaded() && !currentAd.isExpired()))) {
                return;
            } else {
                if (currentAd != null && currentAd != ad) {
                    currentAd.destroy();
                }
                currentAd = ad;
                if (adShowing) {
                    showAd(currentAd);
                }
            }
        }
    };

}
