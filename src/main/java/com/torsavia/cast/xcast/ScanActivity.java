/*
 * Once PlayService's binder arrives, a device listener is registered on it; each device list it
 * reports is tested with MediaLibrary.hasPlayableDevice, and the first success starts
 * ScanResultActivity and finishes this screen. resultOpened limits that to one start even when
 * several events succeed. Shared media is read from the launch intent in onCreate before the
 * service is started, and onDestroy removes the listener before unbinding.
 */
package com.torsavia.cast.xcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;

import com.connectsdk.device.ConnectableDevice;
import com.torsavia.cast.xcast.service.PlayService;

import java.util.ArrayList;

import unnamed.CurrentMedia;
import unnamed.MediaLibrary;

/**
 * The launcher: takes a media file or link shared or opened with the app into CurrentMedia, then
 * shows the scanning screen until discovery finds a device that can play, and opens the device
 * list.
 */
public class ScanActivity extends BaseActivity {

    /**
     * Null until onServiceConnected runs, so onDestroy checks it: the screen can close before the
     * bind completes.
     */
    private PlayService.PlayerBinder playBinder;
    /**
     * Set by the first openScanResult call, so later device events start no second
     * ScanResultActivity.
     */
    private boolean resultOpened;

    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder is ignored; no listener is registered and the screen keeps waiting.
            if (service instanceof PlayService.PlayerBinder) {
                playBinder = (PlayService.PlayerBinder) service;
                playBinder.addDeviceListener(deviceListListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private PlayService.DeviceListListener deviceListListener = new PlayService.DeviceListListener() {
        @Override
        public void onDevicesAdded(ArrayList<ConnectableDevice> list) {
            if (MediaLibrary.hasPlayableDevice(list)) {
                openScanResult();
            }
        }

        @Override
        public void onDevicesRemoved(ArrayList<ConnectableDevice> list) {
            // A removal runs the same check on the list passed in, so it too can open the result
            // screen when that list holds a playable device.
            onDevicesAdded(list);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        takeSharedMedia(getIntent());
        // Started as well as bound, so the service outlives this screen until the device list
        // binds it.
        Intent serviceIntent = new Intent(this, PlayService.class);
        startService(serviceIntent);
        bindService(serviceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void takeSharedMedia(Intent intent) {
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri == null) {
            return;
        }
        String path = uri.toString();
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    path = cursor.getString(0);
                }
            } catch (Exception e) {
                // A failed lookup is only logged; path keeps the whole URI string, as it also does
                // when the query returns no cursor, no row or a null value.
                e.printStackTrace();
            }
        }
        CurrentMedia.setPath(path);
        // The title holds the MIME type; ScanResultActivity picks the player by it.
        CurrentMedia.setTitle(intent.getType() != null ? intent.getType() : getContentResolver().getType(uri));
    }

    private void openScanResult() {
        if (!resultOpened) {
            resultOpened = true;
            startActivity(new Intent(this, ScanResultActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playBinder != null) {
            playBinder.removeDeviceListener(deviceListListener);
        }
        // The listener is removed first, so no device event reaches this finished screen through
        // the binder.
        unbindService(playServiceConnection);
    }
}
