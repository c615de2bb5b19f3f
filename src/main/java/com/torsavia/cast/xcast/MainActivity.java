/*
 * Runs the main screen: a navigation drawer swaps photo, video and audio folder fragments into one
 * container, a cast icon opens a device list dialog, a separate container holds a media
 * controller, and an ad entry icon and a delayed rate prompt sit alongside. At creation it starts
 * and binds PlayService, and the returned binder becomes the shared handle for playback, the
 * connected device and discovery, so code that reads playService depends on the bind callback
 * having run. Choosing a device in the dialog pauses playback, drops the old device and connects
 * the new one. The new device's ready callback then hands it to the service and redraws the cast
 * icon. onDestroy unbinds, detaches every listener it added and clears its view and listener
 * fields.
 */
package com.torsavia.cast.xcast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.ad.AdController;
import com.torsavia.cast.xcast.ad.DummyActivity;
import com.torsavia.cast.xcast.ad.FunnyAdEntryHelper;
import com.torsavia.cast.xcast.ad.FunnyAdEntryImageView;
import com.torsavia.cast.xcast.ad.FunnyAdLoader;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import unnamed.AudioFolderFragment;
import unnamed.CacheFileNames;
import unnamed.DeviceListDialog;
import unnamed.ImageFolderFragment;
import unnamed.MarketOpener;
import unnamed.MediaControllerFragment;
import unnamed.MediaEntry;
import unnamed.MediaLibrary;
import unnamed.NetworkUtils;
import unnamed.PermissionFragment;
import unnamed.PlaybackBus;
import unnamed.Prefs;
import unnamed.FeedbackDialogs;
import unnamed.RemoteConfig;
import unnamed.SharedPrefsProvider;
import com.squareup.otto.Subscribe;
import unnamed.ToastUtils;
import unnamed.VideoFolderFragment;

/**
 * Acts as the drawer's item listener itself, so every drawer tap arrives in
 * onNavigationItemSelected.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    private FunnyAdEntryImageView funnyAd;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    /**
     * Id of the drawer section currently shown; refreshDrawerMenu reapplies it because
     * re-inflating the menu loses the checked state.
     */
    private int selectedNavItemId;
    /**
     * Stored int plus one, the same stored int MyApplication.updateLocale turns into a locale;
     * onResume compares a fresh reading against it to spot a change made on another screen.
     */
    private int versionCode;

    /**
     * Device last reported ready, or the one the service already held when it was bound;
     * isDeviceConnected and the cast icon read it.
     */
    private ConnectableDevice connectedDevice;
    /**
     * Binder assigned only in onServiceConnected, so it is null until the service is bound.
     */
    private PlayService.PlayerBinder playService;
    private PlayServiceConnection playServiceConnection;
    /**
     * Device list dialog behind the cast icon; refreshDrawerMenu replaces it with a new one.
     */
    private DeviceListDialog menuController;

    /**
     * Comes from the launching intent's url_not_found extra and is false when there is no intent
     * or no extra.
     */
    public boolean urlNotFound;

    ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            if (device != null) {
                // Detaches from a different earlier device so its later callbacks no longer reach
                // this activity.
                if (connectedDevice != null && connectedDevice != device) {
                    connectedDevice.removeListener(this);
                }
                connectedDevice = device;
                // Before the service is bound only the activity records the device; the service is
                // not told.
                if (playService != null) {
                    playService.setDevice(connectedDevice);
                }
                // Forces onCreateOptionsMenu to run again so the cast icon switches to the
                // connected drawable.
                invalidateOptionsMenu();
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            invalidateOptionsMenu();
            if (menuController != null) {
                menuController.refresh();
            }
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            // Only a failed device other than the current one is detached; a failure of the
            // current device keeps the listener on it.
            if (device != null && device != connectedDevice) {
                device.removeListener(this);
            }
        }
    };
    /**
     * Redraws the options menu when a device is updated or removed; additions and discovery
     * failures are ignored.
     */
    DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            invalidateOptionsMenu();
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            invalidateOptionsMenu();
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        }
    };

    /**
     * Posted 3 s after each resume and cancelled on pause, so the rate check runs only once the
     * screen has stayed in front that long.
     */
    private Runnable rateRunnable = new Runnable() {
        @Override
        public void run() {
            showRateDialogIfNeeded();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initToolbar();
        initDrawer();
        initMenuController();

        // Binding completes later, so playService stays null for the rest of onCreate.
        bindPlayService();
        initAds();

        Intent intent = getIntent();
        if (intent != null) {
            urlNotFound = intent.getBooleanExtra("url_not_found", false);
        } else {
            urlNotFound = false;
        }

        // Starts on the permission fragment; commitAllowingStateLoss lets the commit go through
        // even after state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                new PermissionFragment()).commitAllowingStateLoss();
        getSupportActionBar().setTitle(R.string.permission);

        // Registers for Otto events; onFinishEvent then receives every PlaybackChangedEvent,
        // including the one this activity posts in returnToScanActivity.
        PlaybackBus.getBus().register(this);
        DiscoveryManager.getInstance().addListener(discoveryListener);

        // Seeds the value onResume compares against.
        versionCode = SharedPrefsProvider.getStoredInt(this) + 1;
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Example: stored 2 at creation gives versionCode 3; if another screen stores 3, this reads 4,
     * which differs, so the drawer menu is rebuilt and versionCode becomes 4.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (funnyAd != null) {
            FunnyAdEntryHelper.startAnimation(funnyAd);
        }
        MyApplication.getInstance().runDelayed(rateRunnable, 3000L);
        int version = SharedPrefsProvider.getStoredInt(this) + 1;
        if (version != versionCode) {
            versionCode = version;
            refreshDrawerMenu();
        }
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Re-inflates the drawer, restores the checked item and its title, then replaces the device
     * dialog after detaching the old one's listener.
     */
    private void refreshDrawerMenu() {
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.activity_main_drawer);
        navigationView.setCheckedItem(selectedNavItemId);
        // Only the three folder sections set a title; help, settings or other ids leave the title
        // unchanged.
        switch (selectedNavItemId) {
            case R.id.image:
                getSupportActionBar().setTitle(R.string.photo);
                break;
            case R.id.video:
                getSupportActionBar().setTitle(R.string.video);
                break;
            case R.id.audio:
                getSupportActionBar().setTitle(R.string.audio);
                break;
        }
        if (menuController != null) {
            menuController.setActionListener(null);
            initMenuController();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (funnyAd != null) {
            FunnyAdEntryHelper.stopAnimation(funnyAd);
        }
        // Drops a pending rate check so it can't fire while the screen is paused.
        MyApplication.getInstance().cancelCallback(rateRunnable);
    }

    private void initDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Video starts as both the checked item and the recorded selection.
        navigationView.setCheckedItem(R.id.video);
        selectedNavItemId = R.id.video;
    }

    /**
     * Prompts for a rating only when the user hasn't rated, fewer than 10 prompts have been shown,
     * the remote rate type is 1 or 2, at least ten minutes have passed since the millisecond value
     * stored under that key, and RateCastCount has reached five times the next prompt number.
     */
    private void showRateDialogIfNeeded() {
        if (!PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
                .getBoolean("hasRated", false)) {
            int rateCount = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).getInt("showRateCount", 0);
            if (rateCount < 10) {
                int rateType = RemoteConfig.getRateType(MyApplication.getAppContext());
                if ((rateType == 1 || rateType == 2)) {
                    // 10 * 60 * 1000 ms is ten minutes; a missing value reads as 0, so that wait
                    // has already passed.
                    if (System.currentTimeMillis() >= 10 * 60 * 1000L + PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext())
                            .getLong("kZYyeQdS", 0L)) {
                        // The threshold grows with each prompt. After 0 prompts it is 5, after 2
                        // it is (2 + 1) * 5 = 15, and before the tenth it is 50.
                        if (Prefs.getInt("RateCastCount", 0) >= (rateCount + 1) * 5) {
                            rateCount += 1;
                            // With no market app installed, nothing is shown, but the count still
                            // advances and RateCastCount resets, so one of the ten prompts is used
                            // up.
                            if (MarketOpener.isMarketInstalled(MyApplication.getAppContext())) {
                                // Type 1 shows the simple dialog; type 2 passes the new prompt
                                // number to the other dialog.
                                if (rateType == 1) {
                                    FeedbackDialogs.showSimpleRateDialog(this);
                                } else {
                                    FeedbackDialogs.showRateDialog(this, rateCount);
                                }
                            }
                            SharedPreferences.Editor editor =
                                    PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext()).edit();
                            editor.putInt("showRateCount", rateCount);
                            editor.putInt("RateCastCount", 0);
                            editor.apply();
                        }
                    }
                }
            }
        }
    }

    private View.OnClickListener adClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FunnyAdEntryHelper.resetEntry(v.getContext());
            // Resets the entry first, then opens the ad page only while the activity isn't
            // finishing.
            if (!MainActivity.this.isFinishing()) {
                FunnyAdEntryHelper.showFunnyAd(MainActivity.this, false, "MainPage");
            }
        }
    };

    /**
     * Calls load when AdController reports ready; when it isn't ready, load runs here only in
     * landscape, and onConfigurationChanged covers a later turn to landscape.
     */
    private void initAds() {
        DummyActivity.startDummy(this, null);
        funnyAd = findViewById(R.id.funny_ad);
        FunnyAdEntryHelper.showEntryIcon(funnyAd);
        funnyAd.setOnClickListener(adClickListener);

        if (AdController.getInstance().isAdReady()) {
            FunnyAdLoader.getInstance().load();
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                FunnyAdLoader.getInstance().load();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Handles a rotation to landscape after creation while AdController is still not ready;
        // initAds handled the starting orientation.
        if (!AdController.getInstance().isAdReady()) {
            if (newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                FunnyAdLoader.getInstance().load();
            }
        }
    }

    /**
     * Passing true unlocks the drawer; false locks it closed so it can't be swiped open. Both do
     * nothing before initDrawer.
     */
    public void setDrawerLocked(boolean enabled) {
        if (enabled) {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } else {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    private void initMenuController() {
        // Builds a new dialog on each call, which refreshDrawerMenu relies on to replace the old
        // one.
        menuController = new DeviceListDialog(this);
        menuController.setActionListener(menuListener);
    }

    private DeviceListDialog.ActionListener menuListener = new DeviceListDialog.ActionListener() {
        @Override
        public void onItemClick(DeviceListDialog dialog, View view, int position) {
            // Stops playback and tears down the old device's session and connection before
            // connecting the chosen one; the ready callback later gives the new device to the
            // service.
            pausePlayback();
            disconnectDevice();
            connectDevice(dialog.getDevice(position));
            dialog.refresh();
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(DeviceListDialog dialog, int which) {
            // Disconnects and goes back to ScanActivity without connecting anything.
            pausePlayback();
            disconnectDevice();
            dialog.refresh();
            dialog.dismiss();
            returnToScanActivity();
        }

        @Override
        public void onRefreshClick(final DeviceListDialog dialog, final View view) {
            // Spins the icon two full turns over 2 s. It is then set back to 0 because
            // rotation(720) is an absolute target, and an icon left at 720 would not move on the
            // next tap.
            view.animate().rotation(720).setDuration(2000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setRotation(0);
                }
            }).start();
            // Cancels the spin and resets the icon if the dialog closes before the animation ends.
            dialog.setDismissListener(new DeviceListDialog.DismissListener() {
                @Override
                public void onDismissed(DeviceListDialog dialog) {
                    if (view != null) {
                        view.animate().cancel();
                        view.setRotation(0);
                    }
                }
            });
        }
    };

    private void pausePlayback() {
        if (playService != null) {
            // Stops playback when the service is playing or polling, then marks the current entry
            // as checked.
            if (playService.isPlaying() || playService.isPolling()) {
                playService.stopPlayback();
                MediaEntry currentMedia = playService.getCurrentMedia();
                if (currentMedia != null) {
                    currentMedia.setChecked(true);
                }
            }
        }
    }

    private void disconnectDevice() {
        if (playService != null && playService.getDevice() != null) {
            // Ends the loaded session while the device is still connected, then disconnects it.
            playService.stopLoadedSession();
            playService.getDevice().disconnect();
        }
    }

    private void returnToScanActivity() {
        // The posted event also reaches this activity's own onFinishEvent, which finishes it just
        // as finish() below does.
        PlaybackBus.getBus().post(new PlaybackBus.PlaybackChangedEvent());
        startActivity(new Intent(this, ScanActivity.class));
        finish();
    }

    private void connectDevice(ConnectableDevice device) {
        if (device != null) {
            // Adds the listener before connect so the ready callback finds it attached.
            device.addListener(deviceListener);
            device.connect();
        }
    }

    private void showFragmentWithTitle(Fragment fragment, String title) {
        getSupportActionBar().setTitle(title);
        // Replaces the folder fragment without a back stack entry, so Back does not return to the
        // previous section.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    public void replaceFragment(Fragment fragment, boolean addToStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        if (addToStack) {
            // A back stack entry makes Back return to the previous fragment, and stops the home
            // button from opening the drawer while the entry remains.
            transaction.addToBackStack("XCast");
        }
        transaction.commitAllowingStateLoss();
    }

    public void showController(MediaEntry entry) {
        // The controller has its own container beside the folder fragment; each call replaces it
        // with a fresh controller for the entry.
        MediaControllerFragment controller = new MediaControllerFragment();
        controller.setMedia(entry);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.controller, controller)
                .commitAllowingStateLoss();
    }

    /**
     * Expects the service to be bound. Without a connected device it opens the device dialog
     * instead, and the entry is not kept for later.
     */
    public void playMedia(MediaEntry entry) {
        if (playService.getDevice() != null && playService.getDevice().isConnected()) {
            playService.setCurrentMedia(entry);
            showController(entry);
        } else {
            handleCastRequest();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; otherwise the default handling runs, skipped while the
        // activity is finishing or destroyed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!isFinishing() && !isDestroyed()) {
                super.onBackPressed();
            }
        }
    }

    public boolean isDeviceConnected() {
        // Checks the device's live connection state, not just that a device was chosen.
        return connectedDevice != null && connectedDevice.isConnected();
    }

    public PlayService.PlayerBinder getPlayService() {
        return playService;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem menuItem = menu.findItem(R.id.cast);
        if (!isDeviceConnected()) {
            menuItem.setIcon(R.drawable.ic_cast);
        } else {
            menuItem.setIcon(R.drawable.ic_cast_connected);
        }
        MenuItem warningItem = menu.findItem(R.id.warning);
        warningItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.cast) {
            handleCastRequest();
            handled = true;
        } else if (id == android.R.id.home) {
            // Opens the drawer only when the back stack is empty; handled stays false either way,
            // so super also sees the home tap.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                try {
                    drawerLayout.openDrawer(Gravity.LEFT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.faq) {
            // faq opens WebActivity but leaves handled false, so super.onOptionsItemSelected is
            // still called and its result returned.
            startActivity(new Intent(this, WebActivity.class));
        }
        return handled || super.onOptionsItemSelected(item);
    }

    public void handleCastRequest() {
        // Always shows the dialog; the no-Wi-Fi toast appears only when nothing is connected and
        // no network is available.
        menuController.show();
        if (!isDeviceConnected() && !NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show(R.string.no_wifi_tips);
        }
    }

    /**
     * Returns true when it had to open the dialog, so the caller knows to stop; returns false when
     * a device is already connected.
     */
    public boolean ensureCastConnected() {
        if (!isDeviceConnected()) {
            handleCastRequest();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding does not stop the service, because bindPlayService also started it.
        if (playServiceConnection != null) {
            unbindService(playServiceConnection);
            playServiceConnection = null;
        }
        if (connectedDevice != null && deviceListener != null) {
            connectedDevice.removeListener(deviceListener);
            deviceListener = null;
        }
        PlaybackBus.getBus().unregister(this);
        if (discoveryListener != null) {
            DiscoveryManager.getInstance().removeListener(discoveryListener);
            discoveryListener = null;
        }

        // Discovery keeps running unless the service reports FINISHED as its play state.
        if (playService != null && playService.getPlayState() == PlayerContract.PlayState.FINISHED) {
            playService.stopDiscovery();
        }
        if (menuController != null) {
            menuController.setActionListener(null);
            menuController.stopListening();
            menuController = null;
            menuListener = null;
        }
        if (funnyAd != null) {
            funnyAd.setOnClickListener(null);
            FunnyAdEntryHelper.hideEntryIcon(funnyAd);
            funnyAd = null;
            adClickListener = null;
        }
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(null);
            navigationView = null;
        }
        rateRunnable = null;
    }

    @Subscribe
    public void onFinishEvent(PlaybackBus.PlaybackChangedEvent event) {
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true lets the navigation view mark the tapped item as selected, whichever item
        // it is.
        drawerLayout.closeDrawer(GravityCompat.START);
        boolean selected = true;
        // Tapping the already checked item does nothing, so the current fragment isn't recreated.
        if (!item.isChecked()) {
            switch (item.getItemId()) {
                case R.id.image:
                    showFragmentWithTitle(new ImageFolderFragment(), getString(R.string.photo));
                    selectedNavItemId = R.id.image;
                    break;
                case R.id.video:
                    showFragmentWithTitle(new VideoFolderFragment(), getString(R.string.video));
                    selectedNavItemId = R.id.video;
                    break;
                case R.id.audio:
                    showFragmentWithTitle(new AudioFolderFragment(), getString(R.string.audio));
                    selectedNavItemId = R.id.audio;
                    break;
                // Help and settings open other screens without changing selectedNavItemId.
                case R.id.help:
                    startActivity(new Intent(this, WebActivity.class));
                    break;
                case R.id.setting:
                    startActivity(new Intent(this, SettingActivity.class));
                    break;
            }
        }
        return selected;
    }

    private void bindPlayService() {
        playServiceConnection = new PlayServiceConnection();
        Intent serviceIntent = new Intent(this, PlayService.class);
        // Starting as well as binding keeps the service running after onDestroy unbinds, until it
        // is stopped.
        startService(serviceIntent);
        bindService(serviceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Receives the binder on the main thread and sets up the screen from whatever the service
     * already holds.
     */
    class PlayServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type is ignored, which leaves playService null.
            if (service instanceof PlayService.PlayerBinder) {
                playService = (PlayService.PlayerBinder) service;
                // Takes the device from the service, which may already hold one connected from an
                // earlier screen.
                connectedDevice = playService.getDevice();
                MediaEntry entry = playService.getCurrentMedia();
                // Existing media gets its controller restored; with no media, the start-up image
                // becomes the current media.
                if (entry != null) {
                    playMediaIfReady(entry);
                } else {
                    copyStartUpImage();
                }
                // Discovery starts on every successful bind.
                playService.startDiscovery();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private void playMediaIfReady(MediaEntry entry) {
        // Shows the controller only for a real entry: not the bundled start_up.jpg, not once the
        // play state is FINISHED, and not on an activity that is finishing or destroyed.
        if (!isFinishing() && !isDestroyed()
                && entry != null && entry.getFileName() != null
                && !entry.getFileName().equals("start_up.jpg")
                && playService.getPlayState() != PlayerContract.PlayState.FINISHED) {
            showController(entry);
            playService.updateNotification();
        }
    }

    // Copies the bundled start-up image into the cache folder and shows it as the current media.
    private void copyStartUpImage() {
        // Copying runs on a new thread; only handing the file to the service goes back to the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (playService != null) {
                    File cacheFolder = getExternalCacheDir();
                    final File startUpFile = new File(cacheFolder, "start_up.jpg");
                    // Copies only once, so a file left by an earlier run is reused as it is.
                    if (!startUpFile.exists()) {
                        InputStream inputStream = getResources().openRawResource(R.raw.start_up);
                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(startUpFile);
                            byte[] buffer = new byte[1024];
                            int length;
                            // Reads 1 KB at a time until read returns -1 at the end of the
                            // resource.
                            while ((length = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, length);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            CacheFileNames.closeQuietly(outputStream);
                            // Deletes a partial copy so a later run copies the file again instead
                            // of reusing it.
                            startUpFile.delete();
                        } finally {
                            CacheFileNames.closeQuietly(inputStream);
                            CacheFileNames.closeQuietly(outputStream);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The resulting entry is named start_up.jpg, which playMediaIfReady
                            // recognises and skips on a later bind.
                            playService.setCurrentMedia(MediaLibrary.createMediaItem(startUpFile, 2));
                            playService.displayImage(false);
                        }
                    });
                }
            }
        }).start();
    }
}
