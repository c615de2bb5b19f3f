/*
 * Shows the play queue as rows with a title that is checked for the current index, a cover loaded
 * by entry type, a drag handle and a clear button. Touching the handle starts an ItemTouchHelper
 * drag for that row. Clicking clear removes the entry from PlaylistManager or PlayQueue depending
 * on its type, refreshes all rows and tells the QueueDialog to update its count. Other clicks fall
 * through to the base row-click path.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.alphab.R;

import java.io.File;

public class QueueAdapter extends BaseListAdapter implements View.OnTouchListener{
	/**
	 * Set after construction through setItemTouchHelper. Until then, handle touches are consumed
	 * without starting a drag.
	 */
	private ItemTouchHelper touchHelper;
	private Context context;
	private QueueDialog listener;
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
	public void setItemTouchHelper(ItemTouchHelper touchHelper){
		this.touchHelper=touchHelper;
	}
	
	public QueueAdapter(Context context,QueueDialog listener){
		this.context=context;
		this.listener=listener;
	}
	
	@Override
	protected void fillHolder(ItemHolder holder, int position) {
		MediaEntry entry=(MediaEntry)getItem(position);
		CheckedTextView textView=(CheckedTextView)holder.getTextView(R.id.title);
		textView.setText(entry.getFileName());
		// The check compares the adapter position with PlayQueue's current index.
		textView.setChecked(position== PlayQueue.getInstance().getCurrentIndex());
		
		// Type 1 loads album art keyed by media id, type 0 a local file and type 2 the file path. Any
		// other type leaves the cover image from the holder's previous binding.
		if (entry.getType()==1) {
			ImageLoader.with(context).load(
					MediaLibrary.getAlbumArtUri(entry.getMediaId()))
					.centerCrop().placeholder(com.torsavia.cast.xcast.R.drawable.place_holder).crossFade().into(holder.getImageView(com.torsavia.cast.xcast.R.id.cover));
		} else if (entry.getType()==0) {
			ImageLoader.with(context).load(Uri.fromFile(new File(entry.getFilePath())))
			.placeholder(com.torsavia.cast.xcast.R.drawable.place_holder)
			.centerCrop()
			.crossFade().into(holder.getImageView(com.torsavia.cast.xcast.R.id.cover));
		}else if (entry.getType()==2) {
			ImageLoader.with(context).load(
					entry.getFilePath())
					.centerCrop().placeholder(com.torsavia.cast.xcast.R.drawable.place_holder).crossFade().into(holder.getImageView(com.torsavia.cast.xcast.R.id.cover));
		}
		
		// The handle's tag is the holder itself, because startDrag needs a ViewHolder. The clear
		// button's tag is the position.
		holder.getView(com.torsavia.cast.xcast.R.id.drag).setTag(holder);
		holder.getView(com.torsavia.cast.xcast.R.id.drag).setOnTouchListener(this);
		
		holder.getView(com.torsavia.cast.xcast.R.id.clear).setTag(position);
		holder.getView(com.torsavia.cast.xcast.R.id.clear).setOnClickListener(this);
	}

	public ItemHolder createHolder(ViewGroup parent, int viewType) {
		return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(com.torsavia.cast.xcast.R.layout.queue_item, parent, false));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Object tag=v.getTag();
		// An untagged view returns false, leaving the event to normal handling. Every event on a
		// tagged view is consumed.
		if (null==tag) {
			return false;
		}
		if (null!=touchHelper) {
			touchHelper.startDrag((ItemHolder) tag);
		}
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Clear buttons and row roots share this listener and both carry Integer tags, so the view
		// id tells them apart.
		if (v.getId()==com.torsavia.cast.xcast.R.id.clear) {
			Object obj=v.getTag();
			if(null == obj){
				return;
			}else{
				MediaEntry entry=(MediaEntry)getItem((Integer) obj);
				if (entry==null) {
					return;
				}
				// Type 2 entries, the ones whose covers load from a plain path above, are removed
				// from PlaylistManager; all other types from PlayQueue.
				if (entry.getType()==2) {
					PlaylistManager.getInstance().remove(entry);
				}else {
					PlayQueue.getInstance().remove(entry);
				}
				// Refreshes the whole list, since positions after the removed row shift and their
				// stored tags are reset only by rebinding.
				notifyDataSetChanged();
				if(null != listener){
					listener.updateCount();
				}
			}
		}else {
			super.onClick(v);
		}
		
	}

}
