/*
 * Screen that controls casting of one media item through PlayService's binder. onCreate reads the
 * playing type from the intent, then starts and binds PlayService. Once the binder arrives, it
 * shows ImageFragment for type 2 and MediaPlayerFragment for any other type. The cast menu item
 * opens a device list whose clicks stop playback, drop the current device and connect another.
 * Discovery and device listeners keep the cast icon current, and close the screen through a dialog
 * when the bound device disappears. Lifecycle callbacks refresh the battery-optimization state and
 * sum the time spent resumed, and onDestroy releases the service, bus, discovery and dialog
 * registrations.
 */
package com.torsavia.cast.xcast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.torsavia.cast.xcast.ad.AdController;
import com.torsavia.cast.xcast.ad.AdManager;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.view.GuideView;
import com.zjlib.permissionguide.PermissionGuide;
import com.zjlib.permissionguide.utils.PermissionUtil;

import java.util.List;

import unnamed.DeviceListDialog;
import unnamed.PermissionGuideConfig;
import unnamed.PlaybackBus;
import unnamed.MediaEntry;
import unnamed.FeedbackDialogs;
import unnamed.NetworkUtils;
import unnamed.SharedPrefsProvider;
import unnamed.ToastUtils;
import unnamed.DisplayUtils;
import unnamed.Analytics;
import com.squareup.otto.Subscribe;

public class ControlActivity extends BaseActivity {

  /**
   * Null until PlayServiceConnection.onServiceConnected runs, so uses in this class check it for
   * null first.
   */
  private PlayService.PlayerBinder playBinder;

  private PlayServiceConnection serviceConnection;

  /**
   * Only removals act here: if the removed device is the binder's current device and is still
   * connected, it is disconnected and the device-lost dialog is shown. Other devices, or a bound
   * device already disconnected, are ignored.
   */
  private DiscoveryManagerListener discoveryListener = new
      DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
          if (playBinder != null) {
            if (playBinder.getDevice() != null && playBinder.getDevice() == connectableDevice) {
              if (connectableDevice.isConnected()) {
                connectableDevice.disconnect();
            showDeviceLostDialog();
              }
            }
          }
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError serviceCommandError) {
        }
      };

  private DeviceListDialog actionPanel;

  private AppCompatImageView iconView;

  /**
   * Read from the intent extra "key_refresh" with a default of -1; hasRefreshKey counts only
   * positive values, so both 0 and -1 read as absent.
   */
  private int refreshKey;
  /**
   * Page name sent to Analytics in onStart, built in onCreate as "Play/" plus a suffix for the
   * media type.
   */
  private String playLabel;

  /**
   * True when battery optimizations are ignored for this app; recomputed in each onResume and read
   * by onPrepareOptionsMenu to decide whether the warning item shows.
   */
  private boolean hasPermission;
  /**
   * Intent extra "playing_type": 0, 1 and 2 label the page Video, Audio and Image; a missing extra
   * gives -1. Only 2 selects ImageFragment.
   */
  private int playingType;

  /**
   * Guide overlay attached to the window's decor view; kept so a later menu rebuild can remove the
   * old overlay before adding a new one.
   */
  private GuideView warningGuide;
  /**
   * Set on first display so repeated removal callbacks build the dialog at most once for this
   * activity instance.
   */
  private boolean deviceLostShown;

  private void showDeviceLostDialog() {
    // Returns early while the activity is finishing or destroyed, so no dialog is built for a
    // window that is going away.
    if (isFinishing() || isDestroyed() || deviceLostShown) {
      return;
    }
    deviceLostShown = true;
    // The dialog cannot be cancelled, so OK is the only way out; it stops playback on the binder
    // and finishes the screen.
    new AlertDialog.Builder(this)
      .setCancelable(false)
        .setMessage(R.string.device_lost_title)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (playBinder != null) {
                  playBinder.stopPlayback();
                }
                dialog.dismiss();
                finish();
              }
            })
              .show();
  }

  /**
   * Added to a device in connectDevice. A ready device is handed to the binder, and both readiness
   * and disconnection rebuild the menu so the cast icon matches the connection state.
   */
  private ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
    @Override
    public void onDeviceReady(ConnectableDevice device) {
      if (device != null) {
        if (playBinder != null) {
          playBinder.setDevice(device);
        }
        invalidateOptionsMenu();
      }
    }

    @Override
    public void onDeviceDisconnected(ConnectableDevice device) {
      invalidateOptionsMenu();
    }

    @Override
    public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
    }

    @Override
    public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

    }

    @Override
    public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {

    }

  };


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_control3);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    // Missing extras read as -1; for playingType, any value other than 0, 1 or 2 leaves the label
    // as plain "Play/".
    playingType = getIntent().getIntExtra("playing_type", -1);
    refreshKey = getIntent().getIntExtra("key_refresh", -1);
    playLabel = "Play/";
    switch (playingType) {
      case 0:
        playLabel += "Video";
        break;
      case 1:
        playLabel += "Audio";
        break;
      case 2:
        playLabel += "Image";
        break;
      default:
        break;
    }
    // The binder is not available when this returns; the fragment is chosen later, in
    // onServiceConnected.
    bindPlayService();

    setupActionPanel();
    setupToolbar();
    loadAds();

    // Lets a PlaybackChangedEvent, including the one posted by returnToScan, reach onFinishEvent;
    // unregistered in onDestroy.
    PlaybackBus.getBus().register(this);

    DiscoveryManager.getInstance().addListener(discoveryListener);

    PermissionGuideConfig config = new PermissionGuideConfig();

    //set app logo
    config.iconRes = R.mipmap.icon_app;

    //set app name
    config.appName = getString(R.string.app_name_launcher);

    config.enabled = true;

    // init receives this config on the PermissionGuide singleton before requestExTips is called on
    // the same instance.
    PermissionGuide.getInstance().init(this, config);
    PermissionGuide.getInstance().requestExTips(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Tracked in onStart, so the page is reported each time the screen becomes visible again, not
    // only when it is created.
    Analytics.trackPage(playLabel);
  }

  private void setupActionPanel() {
    actionPanel = new DeviceListDialog(this);
    actionPanel.setActionListener(new DeviceListDialog.ActionListener() {
      @Override
      public void onItemClick(DeviceListDialog dialog, View view, int position) {
        // 取消媒体加载
        stopPlayback();
        // The old session is stopped and the old device disconnected before the picked device is
        // connected, so the binder is not left holding the previous device's session.
        disconnectDevice();
        connectDevice(dialog.getDevice(position));
        dialog.refresh();
        dialog.dismiss();
      }

      @Override
      public void onPositiveClick(DeviceListDialog dialog, int position) {
        // The positive button drops the current device without choosing another one and goes back
        // to ScanActivity.
        stopPlayback();
        disconnectDevice();
        dialog.refresh();
        dialog.dismiss();
        returnToScan();
      }

      @Override
      public void onRefreshClick(DeviceListDialog dialog, final View target) {
            // ViewPropertyAnimator.rotation sets an absolute angle; two turns are 720 degrees over
            // 2000 ms. Without resetting to 0 at the end, a second click would animate from 720 to
            // 720 and not move.
            target.animate().rotation(360f * 2).setDuration(2000).setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                target.setRotation(0f);
              }
            }).start();
            // If the dialog closes mid-spin, the animation is cancelled and the icon set back to 0
            // degrees.
            dialog.setDismissListener(new DeviceListDialog.DismissListener() {
              @Override
              public void onDismissed(DeviceListDialog dialog) {
                if (target != null) {
                  target.animate().cancel();
                  target.setRotation(0f);
                }
              }
            });
      }
    });
  }

  public void stopPlayback() {
    // Acts only while the binder reports playing or polling; after stopping, the current media
    // entry, if there is one, is marked checked.
    if (playBinder != null && (playBinder.isPlaying() || playBinder.isPolling())) {
      playBinder.stopPlayback();
      MediaEntry media = playBinder.getCurrentMedia();
      if (media != null) {
        media.setChecked(true);
      }
    }
  }

  private void disconnectDevice() {
    if (playBinder != null && playBinder.getDevice() != null) {
      // 注销连接
      playBinder.stopLoadedSession();
      playBinder.getDevice().disconnect();
      playBinder.getDevice().removeListener(deviceListener);
    }
  }

  private void returnToScan() {
    // This activity is itself subscribed, so the event also reaches onFinishEvent; finish is still
    // called directly after ScanActivity is launched.
    PlaybackBus.getBus().post(new PlaybackBus.PlaybackChangedEvent());
    startActivity(new Intent(this, ScanActivity.class));
    finish();
  }

  private void connectDevice(ConnectableDevice device) {
    if (device != null) {
      // The listener is added before connect so the onDeviceReady callback for this connection
      // reaches this screen; a null device is ignored.
      device.addListener(deviceListener);
      device.connect();
    }
  }

  private void setupToolbar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitleTextColor(Color.WHITE);
    toolbar.setBackgroundColor(Color.parseColor("#212121"));
    // setStatusBarColor exists only from API 21, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(Color.parseColor("#000000"));
    }
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
  }

  private void bindPlayService() {
    serviceConnection = new PlayServiceConnection();
    Intent intent = new Intent(this, PlayService.class);
    // Starting the service as well as binding it lets it keep running after unbindService in
    // onDestroy; BIND_AUTO_CREATE creates it if it is not running.
    startService(intent);
    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem mediaRouteMenuItem = menu.findItem(R.id.cast);
    if (playBinder != null && playBinder.getDevice() != null && playBinder.getDevice().isConnected()) {
      mediaRouteMenuItem.setIcon(R.drawable.ic_cast_connected);
    } else {
      mediaRouteMenuItem.setIcon(R.drawable.ic_cast);
    }
    MenuItem warning = menu.findItem(R.id.warning);
    // The warning shows only on API 23 or later, and only while battery optimizations still apply.
    if (!hasPermission && Build.VERSION.SDK_INT >= 23) {
      warning.setVisible(true);
    } else {
      warning.setVisible(false);
    }
    // A new button is built on each preparation and set as the warning item's action view. Its
    // icon is white once the user has tapped it or the "success" key exists in prefs.
    AppCompatImageButton button = new AppCompatImageButton(this);
    button.setBackgroundColor(Color.TRANSPARENT);

    boolean batteryClicked = SharedPrefsProvider.get(MyApplication.getAppContext()).getBoolean("battery_clicked", false);
    boolean success = SharedPrefsProvider.get(MyApplication.getAppContext()).contains("success");
    if (batteryClicked || success) {
      button.setImageResource(R.drawable.ic_icon_warning_white);
    } else {
      button.setImageResource(R.drawable.ic_icon_warning);
    }
    warning.setActionView(button);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FeedbackDialogs.showBatteryDialog(ControlActivity.this);
        // Records the tap so later menu builds use the white icon.
        SharedPrefsProvider.get(MyApplication.getAppContext()).edit().putBoolean("battery_clicked", true).apply();
      }
    });
    // "new_user" defaults to true when unset. The guide also needs the warning to be visible and
    // "success" to be absent.
    boolean newUser = SharedPrefsProvider.get(MyApplication.getAppContext()).getBoolean("new_user", true);
    if (newUser) {
      final View decorView = getWindow().getDecorView();
      if (decorView != null && decorView instanceof FrameLayout) {
        if (warning.isVisible() && !success) {
          // An overlay left from an earlier menu build is removed first, so repeated invalidations
          // do not stack guides on the decor view.
          if (warningGuide != null && warningGuide.getParent() != null) {
            ((FrameLayout) warningGuide.getParent()).removeView(warningGuide);
            warningGuide = null;
          }
          warningGuide = new GuideView(this);
          final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
          // The top margin equals the status bar height, so the overlay starts below the status
          // bar.
          params.topMargin = DisplayUtils.statusBarHeight(getResources());
          warningGuide.setLayoutParams(params);
          ((FrameLayout) decorView).addView(warningGuide);

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setElevation(DisplayUtils.dpToPx(this, 4.0F));
          }
          warningGuide.setTargetView(button);
          warningGuide.setTitle(getString(R.string.warning));
          warningGuide.setSubtitle(getString(R.string.battery_opti_msg_short));
          warningGuide.startAnimation();
          warningGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Tapping the overlay clears "new_user", so no later menu build adds it again, then
              // stops and removes it.
              SharedPrefsProvider.get(MyApplication.getAppContext()).edit().putBoolean("new_user", false).apply();
              warningGuide.stopAnimation();
              ((FrameLayout) decorView).removeView(warningGuide);
              warningGuide = null;
            }
          });
        }
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else if (item.getItemId() == R.id.cast) {
      // The device list opens in every case; the Wi-Fi toast is added only when no device is
      // connected and Wi-Fi is off.
      actionPanel.show();
      if (!isDeviceConnected()) {
        // 未连接设备，检查网络
        if (!NetworkUtils.isWifiConnected(this)) {
          ToastUtils.show(R.string.no_wifi_tips);
        }
      }
    } else if (item.getItemId() == R.id.faq) {
      startActivity(new Intent(this, WebActivity.class));
    } else if (item.getItemId() == R.id.warning) {
      FeedbackDialogs.showBatteryDialog(this);
    }
    return true;
  }


  class PlayServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // Only a PlayService.PlayerBinder is accepted; any other binder leaves playBinder null and
      // shows no fragment.
      if (iBinder != null && iBinder instanceof PlayService.PlayerBinder) {
        playBinder = ((PlayService.PlayerBinder) iBinder);
        if (playingType == 2) {
          showImageFragment();
        } else {
          showMediaFragment();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
  }

  public void requestPermissionGuide() {
    // The guide is shown only while the app is still subject to battery optimizations.
    if (!PermissionUtil.isIgnoringBatteryOptimizations(this)) {
      PermissionGuide.getInstance().showGuide(this, false, true, false, true);
    }
  }

  public boolean isDeviceConnected() {
    return playBinder != null && playBinder.getDevice() != null && playBinder.getDevice().isConnected();
  }

  public PlayService.PlayerBinder getPlayBinder() {
    // Returns null while finishing or destroyed, and also before the service connects, so callers
    // must handle null.
    if (isFinishing() || isDestroyed()) {
      return null;
    }
    return playBinder;
  }

  private void showImageFragment() {
    // commitAllowingStateLoss lets the replace go through even when the service callback arrives
    // after the activity state has been saved.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, new ImageFragment()).commitAllowingStateLoss();
  }

  private void showMediaFragment() {
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new MediaPlayerFragment()).commitAllowingStateLoss();
  }

  public boolean hasRefreshKey() {
    return refreshKey > 0;
  }

  @Override
  protected void onDestroy() {
    // super.onDestroy is wrapped so that an exception there does not skip the cleanup below.
    try {
      super.onDestroy();
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (warningGuide != null) {
      warningGuide.stopAnimation();
      warningGuide = null;
    }
    // Unbinding happens once; the field is cleared so it cannot be repeated.
    if (serviceConnection != null) {
      unbindService(serviceConnection);
      serviceConnection = null;
    }
    PlaybackBus.getBus().unregister(this);
    if (discoveryListener != null) {
      DiscoveryManager.getInstance().removeListener(discoveryListener);
      discoveryListener = null;
    }

    if (playBinder != null) {
      if (playBinder.getDevice() != null) {
        playBinder.getDevice().removeListener(deviceListener);
        deviceListener = null;
        playBinder = null;
      }
    }
    // The action listener is cleared before dismissal; the dialog then stops listening and is
    // dropped.
    if (actionPanel != null) {
      actionPanel.setActionListener(null);
      actionPanel.dismiss();
      actionPanel.stopListening();
      actionPanel = null;
    }
    if (iconView != null) {
      iconView.setOnClickListener(null);
      iconView = null;
    }
  }

  @Subscribe
  public void onFinishEvent(PlaybackBus.PlaybackChangedEvent event) {
    // Any PlaybackChangedEvent closes this screen, including the one this screen posts in
    // returnToScan.
    finish();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Starts the visible-time span; battery-optimization state is re-read because the user may
    // change it while away, then the menu is rebuilt to match.
    markResumed();
    if (PermissionUtil.isIgnoringBatteryOptimizations(this)) {
      hasPermission = true;
    } else {
      hasPermission = false;
    }
    invalidateOptionsMenu();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Closes the current span first; when the activity is finishing, ads are released and the
    // total is reset to 0.
    accumulatePlayTime();
    if (isFinishing()) {
      AdManager.getInstance().release();
      elapsedMillis = 0;
    }
  }

  private void loadAds() {
    // AdController is initialised with the application context; AdManager loads only if it reports
    // enabled, and is released in onPause when finishing.
    AdController.getInstance().init(MyApplication.getAppContext());
    if (AdController.getInstance().isEnabled()) {
      AdManager.getInstance().load();
    }
  }

  /**
   * Milliseconds spent between markResumed and accumulatePlayTime, summed across visits. For
   * example, a resume at 1000 and a pause at 4500 add 3500.
   */
  private int elapsedMillis = 0;
  /**
   * -1 means no span is open. markResumed sets a start time only when the value is -1, so a second
   * call keeps the earlier start.
   */
  private long resumeTimeMillis = -1;

  public void markResumed() {
    if (resumeTimeMillis == -1) {
      resumeTimeMillis = System.currentTimeMillis();
    }
  }

  public void accumulatePlayTime() {
    // Adds the open span and sets the value back to -1, so a second call adds nothing. For
    // example, a start at 10000 and a call at 12500 add 2500.
    if (resumeTimeMillis != -1) {
      elapsedMillis += (System.currentTimeMillis() - resumeTimeMillis);
      resumeTimeMillis = -1;
    }
  }
}
