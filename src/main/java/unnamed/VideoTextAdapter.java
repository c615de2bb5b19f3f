/*
 * Lists video entries as text-only rows showing title, duration and a format and size line, plus a
 * more button. The more button opens a popup whose every choice plays or queues that row's entry.
 * The button is tagged with its position in fillHolder, and the shared listener reads the tag
 * back. playOrQueue adds the entry to PlayQueue in every case: from an empty queue it also starts
 * playback through MainActivity and opens the control screen; otherwise a toast confirms the entry
 * was added.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

public class VideoTextAdapter extends BaseListAdapter {
	private Context context;
	/**
	 * A single listener serves all rows; it finds the entry through the Integer position tag.
	 */
	private View.OnClickListener moreClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
				Object obj=v.getTag();
				if (null!=obj) {
					// The entry is fixed when the popup opens, so a list change while the popup is
					// showing does not change the entry the choice acts on.
					final MediaEntry entry=(MediaEntry)getItem((Integer)obj);
				
				PopupMenu popupMenu=new PopupMenu(v.getContext(), v);
				popupMenu.inflate(R.menu.pop_up);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
					@Override  
					public boolean onMenuItemClick(MenuItem item) {
						// Every menu choice goes here without checking which item was picked.
						playOrQueue(entry);
						return true;  
					}  
				});
				popupMenu.show();  
				}
			}
	};
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	public VideoTextAdapter(Context context) {
		this.context=context;
	} 
	@Override
	protected void fillHolder(ItemHolder holder, int position) {
		MediaEntry entry=(MediaEntry)getItem(position);
		holder.getTextView(com.alphab.R.id.title).setText(entry.getFileName());
		holder.getTextView(R.id.duration).setText(TimeFormatter.format(((VideoItem)entry).getDuration()));
		// Entries must be VideoItem instances. The format is extension, a space, then height "x"
		// width; for example, "mkv", 720 and 1280 give "mkv 720x1280".
		holder.getTextView(R.id.resolution).setText(((VideoItem)entry).getExtension()+" "+((VideoItem)entry).getHeight()+"x"+((VideoItem)entry).getWidth());
		holder.getImageView(R.id.more).setTag(position);
		holder.getImageView(R.id.more).setOnClickListener(moreClickListener);
	}
	private void playOrQueue(MediaEntry entry){
		if (PlayQueue.getInstance().isEmpty()) {
			PlayQueue.getInstance().add(entry);
			// Playback starts and the control screen opens only when the context is MainActivity;
			// otherwise the entry just stays queued.
			if(null != context && (context instanceof MainActivity)){
				((MainActivity)context).playMedia(entry);
				Intent intent=new Intent(context,ControlActivity.class);
				// The control screen receives the entry's type under the "playing_type" extra.
				intent.putExtra("playing_type", entry.getType());
				context.startActivity(intent);
			}
		}else {
			PlayQueue.getInstance().add(entry);
			ToastUtils.show(R.string.added_to_queue);
		}
	}

	public ItemHolder createHolder(ViewGroup parent, int viewType) {
		// Inflated with the parent but not attached, so the item layout's root layout params are
		// kept.
		return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_text_list_item, parent, false));
	}
}
