/*
 * Keeps a vertical list of cast devices that follows the discovery manager singleton. The
 * constructor hands the devices list itself to the adapter, so every change to the list followed
 * by notifyDataSetChanged shows on screen. Devices are added when their id is not yet listed and
 * they report connected services. Updates rerun that check, and removals notify listeners before
 * the device is dropped. Registration lasts until stopListening.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.ArrayList;

public class DeviceRecyclerView extends RecyclerView implements DiscoveryManagerListener {

    /**
     * The same list instance is shared with the adapter. Replacing it instead of changing it would
     * leave the adapter showing the old one.
     */
    private ArrayList<ConnectableDevice> devices = new ArrayList<>();
    private final BaseListAdapter<ConnectableDevice> adapter = new DeviceListAdapter();
    /**
     * Notified in list order when a device is removed.
     */
    private ArrayList<DeviceListDialog.DeviceRemovedListener> selectionListeners;

    public DeviceRecyclerView(Context context) {
        super(context);
        this.adapter.setItems(devices);
        setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));
        setAdapter(adapter);
        // The view registers itself here. It stays registered until stopListening is called, even
        // if the view is discarded.
        DiscoveryManager.getInstance().addListener(this);
        selectionListeners = new ArrayList<>();
    }

    /**
     * Narrows the return type so callers get the typed adapter without a cast.
     */
    @Override
    public BaseListAdapter<ConnectableDevice> getAdapter(){
        return adapter;
    }

    @Override
    public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
        // devices already listed or without connected services are ignored
        if (device != null) {
            // A device reported with no connected services is skipped here. onDeviceUpdated
            // adds it once its services connect.
            if (containsDevice(device) || TextUtils.isEmpty(device.getConnectedServiceNames())) {
                return;
            }
            // Devices are appended in the order they qualify.
            devices.add(device);
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    // devices are matched by id
    private boolean containsDevice(ConnectableDevice newDevice){

        // An empty list can hold no match, so the loop is skipped.
        if (newDevice == null || devices.size() == 0)
            return false;
        for (ConnectableDevice device : devices) {
            // Matching is by id, so a different object for an already listed device counts as
            // present.
            if(device.getId().equals(newDevice.getId())){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
        // For example, a device first reported with no connected services was skipped. When an
        // update shows a connected service, this call appends it. If the device is already listed,
        // the call returns early, and the next line still redraws to show the changed details.
        onDeviceAdded(manager, device);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
        if(device == null){
            return;
        }
        // Listeners run while the device is still in the list.
        notifyDeviceRemoved(device);
        // Removal uses the list's equals match, while containsDevice matches by id.
        devices.remove(device);
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    private void notifyDeviceRemoved(ConnectableDevice device){
        if(selectionListeners == null){
            return;
        }
        for (DeviceListDialog.DeviceRemovedListener selectionListener : selectionListeners) {
            selectionListener.onDeviceRemoved(device);
        }
    }

    /**
     * A failed discovery leaves the current list untouched.
     */
    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
    }

    public void stopListening(){
        DiscoveryManager.getInstance().removeListener(this);
    }
}
