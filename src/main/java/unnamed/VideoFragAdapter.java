/*
 * Lists video entries with a thumbnail, title, duration and a more button whose popup menu plays
 * or queues that row's entry. The more button is tagged with its position at bind time. A shared
 * listener reads the tag back, and any menu choice calls playOrQueue. With an empty queue the
 * entry starts playing through MainActivity and the control screen opens; otherwise the entry is
 * appended and a toast confirms it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

import java.io.File;

public class VideoFragAdapter extends BaseListAdapter {
	private Context context;
	/**
	 * One listener is shared by all rows; it finds the row from the Integer tag set in fillHolder.
	 */
	private View.OnClickListener moreClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
				
				Object obj=v.getTag();
				if (null!=obj) {
					// The entry is fixed when the menu opens, so later changes to the list do not
					// change what the menu choice acts on.
					final MediaEntry entry=(MediaEntry)getItem((Integer)obj);
				
				PopupMenu popupMenu=new PopupMenu(v.getContext(), v);
				popupMenu.inflate(R.menu.pop_up);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
					@Override  
					public boolean onMenuItemClick(MenuItem item) {
						// Every menu item ends up here; which item was chosen is never checked.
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
	
	public VideoFragAdapter(Context context) {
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
		// Each entry must be a VideoItem for the duration cast to succeed.
		holder.getTextView(R.id.duration).setText(TimeFormatter.format(((VideoItem)entry).getDuration()));
		
		holder.getImageView(R.id.more).setTag(position);
		holder.getImageView(R.id.more).setOnClickListener(moreClickListener);
	}
	
	private void playOrQueue(MediaEntry entry){
		if (PlayQueue.getInstance().isEmpty()) {
			PlayQueue.getInstance().add(entry);
			// If the context is not MainActivity, the entry is still queued, but nothing starts
			// playing and no screen opens.
			if(null != context && (context instanceof MainActivity)){
				((MainActivity)context).playMedia(entry);
				Intent intent=new Intent(context,ControlActivity.class);
				// Sends the entry's type under the "playing_type" extra.
				intent.putExtra("playing_type", entry.getType());
				context.startActivity(intent);
			}
		}else {
			PlayQueue.getInstance().add(entry);
			ToastUtils.show(R.string.added_to_queue);
		}
	}

	public ItemHolder createHolder(ViewGroup parent, int viewType) {
		// Because the root is null, the item layout's own layout_ attributes are not applied as
		// layout params.
		View view= View.inflate(context, R.layout.video_frag_item,null);
		return new ItemHolder(view);
	}
	
}
