/*
 * Binds image entries to rows that show a cover image loaded from the entry's file path. Each row
 * also has a state icon marking the entry PlaylistManager holds as current. Items must be
 * MediaEntry instances.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.R;

public class ImagePageAdapter extends BaseListAdapter {
	private Context context;
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	public ImagePageAdapter(Context context){
		this.context=context;
	}
	@Override
	protected void fillHolder(ItemHolder holder, int position) {
		MediaEntry entry=(MediaEntry)getItem(position);
		// Asks for the file path with a thumbnail factor of 0.1 and a center crop, into the
		// recycled cover view. Each bind starts a new load for that view.
		ImageLoader.with(context).load(entry.getFilePath()).thumbnail(0.1F).crossFade().centerCrop()
				.into(holder.getImageView(R.id.cover));

		// The state icon is visible only on the row whose file path equals the current entry's;
		// with no current entry every row hides it.
		holder.getImageView(R.id.state).setVisibility(
				(PlaylistManager.getInstance().getCurrent()!=null && (PlaylistManager.getInstance().getCurrent().getFilePath().equals(entry.getFilePath()))?View.VISIBLE:View.INVISIBLE)
		);

	}

	public ItemHolder createHolder(ViewGroup parent, int viewType) {
		return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.image_page_item, parent, false));
	}
}
