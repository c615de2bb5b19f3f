/*
 * Shows discovered cast devices as rows with a name, a comma-joined list of service names, an icon
 * and a progress view. The icon is chosen from the joined service string. The progress view
 * appears only on the row whose position equals selectedPosition, checked on each bind.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.torsavia.cast.xcast.R;

import java.util.Collection;

public class DeviceListAdapter extends BaseListAdapter {
    /**
     * -1 matches no position, so every row hides its progress view until a selection is set. The
     * setter does not refresh rows, so a new selection shows only on the next bind.
     */
    private int selectedPosition = -1;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
    @Override
    protected void fillHolder(ItemHolder holder, int position) {
        ConnectableDevice device = (ConnectableDevice) getItem(position);
        if (device != null) {
            Collection<DeviceService> services = device.getServices();
            int i=0;
            StringBuffer stringBuffer=new StringBuffer();
            for(DeviceService item:services){
            	stringBuffer.append(item.getServiceName());
            	// A comma goes after every name but the last: services "A" and "B" give "A,B".
            	if(i<services.size()-1){
            		stringBuffer.append(",");
            	}
            	i++;
            }
            holder.getTextView(R.id.name).setText(device.getFriendlyName());
            String ids=stringBuffer.toString();
            holder.getTextView(R.id.contrast).setText(ids);
            // This is a substring test on the joined names, and the first branch wins, so a device
            // that lists both markers gets the first icon.
            if(ids.contains("Chromecast")){
            	holder.getImageView(R.id.cover).setImageResource(R.drawable.ic_chromecast);
            }else if(ids.contains("FireTV")){
            	holder.getImageView(R.id.cover).setImageResource(R.drawable.ic_img_device_firetv);
            }else {
            	holder.getImageView(R.id.cover).setImageResource(R.drawable.ic_img_device_default);
			}

            if(position == selectedPosition){
                holder.getView(R.id.progress).setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE keeps the row the same size whether it is selected or
                // not.
                holder.getView(R.id.progress).setVisibility(View.INVISIBLE);
            }
        } else {
            // A missing device resets only the name and the cover; the other views keep whatever
            // they were last bound to.
            holder.getTextView(R.id.name).setText("");
            holder.getImageView(R.id.cover).setImageDrawable(null);
        }
    }
    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_result, parent, false));
    }
}
