/*
 * Lists video entries with a thumbnail, title, duration, a format and size line, and a more
 * button. The more button opens a popup whose every choice plays or queues the row's entry. The
 * button's position tag, set in fillHolder, lets the shared listener find the entry. playOrQueue
 * starts playback and opens the control screen only when the queue was empty and the context is
 * MainActivity; otherwise the entry is appended and a toast confirms it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

import java.io.File;

public class VideoPhotoAdapter extends BaseListAdapter {
	private Context context;
	/**
	 * Shared by all rows; the row's position comes from the Integer tag on the tapped view.
	 */
	private View.OnClickListener moreClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
				Object obj=v.getTag();
				if (null!=obj) {
					// The entry is captured when the menu opens, so the choice acts on it even if
					// the list changes meanwhile.
					final MediaEntry entry=(MediaEntry)getItem((Integer)obj);
				
				PopupMenu popupMenu=new PopupMenu(v.getContext(), v);
				popupMenu.inflate(R.menu.pop_up);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
					@Override  
					public boolean onMenuItemClick(MenuItem item) {
						// The chosen menu item is ignored; any choice calls playOrQueue.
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
	public VideoPhotoAdapter(Context context) {
		this.context=context;
	} 
	@Override
	protected void fillHolder(ItemHolder holder, int position) {
		MediaEntry entry=(MediaEntry)getItem(position);
		ImageLoader.with(context).load(Uri.fromFile(new File(entry.getFilePath())))
			.placeholder(R.drawable.place_holder)
			.centerCrop()
			.crossFade()
				.into(holder.getImageView(R.id.cover));
		
		holder.getTextView(com.alphab.R.id.title).setText(entry.getFileName());
		holder.getTextView(R.id.duration).setText(TimeFormatter.format(((VideoItem)entry).getDuration()));
		// Every entry must be a VideoItem. The line reads extension, a space, then height "x"
		// width: "mp4", height 1080 and width 1920 give "mp4 1080x1920".
		holder.getTextView(R.id.resolution).setText(((VideoItem)entry).getExtension()+" "+((VideoItem)entry).getHeight()+"x"+((VideoItem)entry).getWidth());
		holder.getImageView(R.id.more).setTag(position);
		holder.getImageView(R.id.more).setOnClickListener(moreClickListener);
	}
	private void playOrQueue(MediaEntry entry){
		if (PlayQueue.getInstance().isEmpty()) {
			PlayQueue.getInstance().add(entry);
			// With a context other than MainActivity and an empty queue, the entry is queued, but
			// nothing plays and no screen opens.
			if(null != context && (context instanceof MainActivity)){
				((MainActivity)context).playMedia(entry);
				Intent intent=new Intent(context,ControlActivity.class);
				// The entry's type goes to the control screen under the "playing_type" extra.
				intent.putExtra("playing_type", entry.getType());
				context.startActivity(intent);
			}
		}else {
			PlayQueue.getInstance().add(entry);
			ToastUtils.show(R.string.added_to_queue);
		}
	}

	/**
	 * Inflated against the parent without attaching it, so the layout's root params apply;
	 * RecyclerView attaches the view itself.
	 */
	public ItemHolder createHolder(ViewGroup parent, int viewType) {
		return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_photo_list_item, parent, false));
	}
}
