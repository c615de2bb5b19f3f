/*
 * Lists media folders after one extra leading row for recently added items, so each row's data
 * index is its adapter position minus one. Row 0 shows the recent label and recentCount. Every
 * other row shows its folder's name and item count.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;

public class FolderListAdapter extends BaseListAdapter{
    protected int recentCount;
    @Override
    public Object getItem(int position) {
        // Overridden so that callers of getItem get the folder for a row; row 0 gives null.
        return getFolder(position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    public MediaFolder getFolder(int index){
        // Calls super.getItem to reach the list directly, because getItem here would loop back
        // into getFolder. For example, row 3 reads data index 2.
        return (index ==0) ? null : (MediaFolder)super.getItem(index -1);
    }
    public void setRecentCount(int recentCount) {
        // Shown only on row 0; setting it does not refresh the row.
        this.recentCount = recentCount;
    }
    @Override
    protected void fillHolder(ItemHolder holder, int position) {
        if (position==0){
            holder.getTextView(R.id.name).setText(MyApplication.getAppContext().getString(R.string.recent_added));
            holder.getTextView(R.id.num).setText(""+recentCount);
        } else {
            holder.getTextView(R.id.name).setText(getFolder(position).getFolderName());
            holder.getTextView(R.id.num).setText(""+getFolder(position).getItems().size());
        }
    }
    public ItemHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_folder_item, parent, false));
    }
    @Override
    public int getItemCount() {
        // No folders means no rows at all, not a lone recent row. Three folders give four rows.
        return dataSize()==0 ? 0 : dataSize()+1;
    }
}
