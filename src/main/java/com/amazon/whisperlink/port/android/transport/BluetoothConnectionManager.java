/*
 * Wraps the device's default Bluetooth adapter and passes its system broadcasts on to registered
 * listeners. One broadcast receiver is registered with the application context when the first
 * listener arrives and unregistered when the last one leaves, so it is registered exactly while
 * the listener list is non-empty. Each broadcast is matched to one action, and the same callback
 * is made on every listener in turn. The state queries read the adapter directly and report false
 * when the device has no adapter.
 */
package com.amazon.whisperlink.port.android.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's Bluetooth adapter and its events: the adapter's broadcasts (device found, discovery
 * started/finished, scan mode, on/off, links) are handed to the registered listeners.
 */
public class BluetoothConnectionManager {
    /**
     * Duration in seconds sent with the discoverability request, so the system offers five minutes
     * of discoverability.
     */
    private static final int DISCOVERABLE_SECONDS = 300;
    /**
     * Application context, so the receiver registration and the activity start are not tied to any
     * one activity that built this manager.
     */
    private final Context context;
    /**
     * Null on devices without Bluetooth; each state query below checks for that before using it.
     */
    private final BluetoothAdapter adapter;
    /**
     * Copy-on-write, so onReceive iterates a snapshot while listeners are added or removed under
     * the lock.
     */
    private final List<BTListener> listeners = new CopyOnWriteArrayList<BTListener>();

    /** Told of the adapter's events. */
    public interface BTListener {
        void connected(boolean state, BluetoothDevice device);

        void deviceFound(BluetoothDevice device);

        void discoveryStarted();

        void discoveryStopped();

        void discoverableFinished();

        boolean isEnabled();

        void setEnabled(boolean enabled);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Only the device-level actions carry this extra; for adapter actions the device is
            // null and unused.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            for (BTListener l : listeners) {
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    l.deviceFound(device);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    l.discoveryStarted();
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    l.discoveryStopped();
                } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                    // Any mode other than connectable-and-discoverable ends discoverability for
                    // the listeners, including a missing extra read as 0.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0) != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                        l.discoverableFinished();
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // Only STATE_ON reports enabled; turning on, turning off and off all pass
                    // false.
                    l.setEnabled(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON);
                } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    l.connected(true, device);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    l.connected(false, device);
                }
            }
        }
    };

    public BluetoothConnectionManager(Context context) {
        this.context = context.getApplicationContext();
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }

    public synchronized void registerListener(BTListener listener) {
        // The check comes before the add, so only the first listener triggers registration; a
        // listener added twice is kept twice and gets each event twice.
        if (listeners.isEmpty()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(receiver, filter);
        }
        listeners.add(listener);
    }

    public synchronized void deregisterListener(BTListener listener) {
        // Unregisters only when a listener was actually removed and none remain, so removing an
        // unknown listener never unregisters a receiver that isn't registered.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.unregisterReceiver(receiver);
        }
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isSearching() {
        return adapter != null && adapter.isDiscovering();
    }

    public boolean isDiscoverable() {
        return adapter != null && adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }

    /** Asks the user (system dialog) to make this device discoverable. */
    public void setDiscoverable() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_SECONDS);
        // Needed because the application context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
