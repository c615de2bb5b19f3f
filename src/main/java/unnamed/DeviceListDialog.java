/*
 * Shows discovered cast devices in an alert dialog and passes the user's actions to the caller.
 * The constructor inflates a layout, adds a DeviceRecyclerView to its container and builds the
 * dialog around it. List item clicks, the positive button and the refresh view all go to one
 * ActionListener, and a dismissal goes to the DismissListener. Both listeners are read when an
 * event happens, so they can be set after construction. The embedded list listens to the discovery
 * manager from construction until stopListening is called.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;

import com.connectsdk.device.ConnectableDevice;
import com.torsavia.cast.xcast.R;

/**
 * The class is its own dismiss listener and its own click listener for the refresh view, so both
 * events arrive at onDismiss and onClick below.
 */
public class DeviceListDialog implements DialogInterface.OnDismissListener, View.OnClickListener {

    private AlertDialog dialog;
    private Context context;
    private final View contentView;
    private DeviceRecyclerView deviceList;
    private ActionListener actionListener;
    private DismissListener dismissListener;
    private View refreshButton;

    public DeviceListDialog(Context context){
        this.context = context;
        // Inflated with no parent. The layout gets its frame only when setView hands it to the
        // dialog.
        contentView = View.inflate(context, R.layout.recyclerview,null);
        setupViews(contentView);
        // The negative button has a null listener, so it only closes the dialog. The positive
        // button forwards the dialog's button id as clickedIndex.
        this.dialog = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.stop_cast, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is looked up at click time, so one set later through
                        // setActionListener is still used.
                        if(actionListener != null){
                            actionListener.onPositiveClick(DeviceListDialog.this, which);
                        }
                    }
                }).setNegativeButton(R.string.cancel,null)
                .setView(contentView)
                .create();
        // Closing through either button or through dismiss() reaches onDismiss.
        this.dialog.setOnDismissListener(this);
    }

    private void setupViews(View contentView)
    {
        // The list is built in code and added to the inflated container, filling it in both
        // directions.
        deviceList = new DeviceRecyclerView(context);
        deviceList.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((FrameLayout) contentView.findViewById(R.id.recyclerView_container)).addView(deviceList);
        // The item click handler is set once on the adapter and forwards the view and adapter
        // position unchanged.
        deviceList.getAdapter().setOnItemClickListener(new BaseListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(actionListener != null){
                    actionListener.onItemClick(DeviceListDialog.this,view,position);
                }
            }
        });
        // The layout must contain a view with this id, because the next line calls a method on it.
        refreshButton = contentView.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(this);
    }

    /**
     * The position goes straight to the adapter with no range check, so it should come from an
     * item click.
     */
    public ConnectableDevice getDevice(int position){
        return deviceList.getAdapter().getItem(position);
    }

    /**
     * Only redraws rows from the current device list and does not start a new discovery.
     */
    public void refresh(){
        deviceList.getAdapter().notifyDataSetChanged();
    }

    public void show() {
        if(dialog != null && context != null){
            this.dialog.show();
        }
    }

    public void dismiss(){
        if(dialog != null)
        {
            this.dialog.dismiss();
        }
    }

    /**
     * After this call, discovery events no longer add, update or remove rows.
     */
    public void stopListening(){
        deviceList.stopListening();
    }

    /**
     * Only the refresh view is wired to this listener, so v is always that view.
     */
    @Override
    public void onClick(View v) {
        if(actionListener != null){
            actionListener.onRefreshClick(this,v);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(dismissListener != null){
            dismissListener.onDismissed(this);
        }
    }

    public interface ActionListener{
        // a device in the list clicked
        void onItemClick(DeviceListDialog dialog, View clickedView, int clickedIndex);
        // positive button clicked
        void onPositiveClick(DeviceListDialog dialog, int clickedIndex);
        // the refresh button in this dialog clicked
        void onRefreshClick(DeviceListDialog dialog, View button);
    }

    /**
     * Called with the device before DeviceRecyclerView drops it from its list.
     */
    public interface DeviceRemovedListener{
        void onDeviceRemoved(ConnectableDevice device);
    }

    public interface DismissListener {
        void onDismissed(DeviceListDialog dialog);
    }

    public void setDismissListener(DismissListener l) {
        dismissListener = l;
    }

    /**
     * Returns this so it can be chained, as in new
     * DeviceListDialog(ctx).setActionListener(l).show().
     */
    public DeviceListDialog setActionListener(ActionListener listener)
    {
        this.actionListener = listener;
        return this;
    }
}
