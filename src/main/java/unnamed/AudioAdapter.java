/*
 * Binds audio entries to RecyclerView rows and handles each row's popup menu. fillHolder loads the
 * album art and text for a position and stores that position as the tag on the "more" button. All
 * rows share one click listener, which reads the tag back to find the entry; any item chosen in
 * the popup then calls playOrQueue. When the PlayQueue is empty, playback starts through
 * MainActivity and ControlActivity opens. Otherwise the entry is only appended, and a toast
 * confirms it.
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

/**
 * Audio rows: album art, title, album and duration, and a "more" button that plays or queues the
 * entry as the video rows do.
 */
public class AudioAdapter extends BaseListAdapter<MediaEntry> {
	private Context context;
	/**
	 * One listener serves every row. It finds the row's entry through the position tag that
	 * fillHolder set at the holder's latest bind.
	 */
	private View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			if (null != obj) {
				final MediaEntry entry = getItem((Integer) obj);
				PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
				popupMenu.inflate(R.menu.pop_up);
				// Every menu item leads to the same action; the chosen item is not inspected.
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						playOrQueue(entry);
						return true;
					}
				});
				popupMenu.show();
			}
		}
	};

	public AudioAdapter(Context context) {
		this.context = context;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	protected void fillHolder(ItemHolder holder, int position) {
		MediaEntry entry = getItem(position);
		ImageLoader.with(context).load(MediaLibrary.getAlbumArtUri(entry.getMediaId()))
				.placeholder(R.drawable.place_holder)
				.centerCrop()
				.crossFade()
				.into(holder.getImageView(R.id.cover));
		holder.getTextView(R.id.title).setText(entry.getFileName());
		// Album and duration come only from AudioItem; other MediaEntry rows get just the title
		// and the art.
		if (entry instanceof AudioItem) {
			holder.getTextView(R.id.album).setText(((AudioItem) entry).getAlbum());
			holder.getTextView(R.id.duration).setText(TimeFormatter.format(((AudioItem) entry).getDuration()));
		}
		holder.getImageView(R.id.more).setTag(position);
		holder.getImageView(R.id.more).setOnClickListener(moreClickListener);
	}

	private void playOrQueue(MediaEntry entry) {
		// The queue is checked before the entry is added, because an empty queue means this entry
		// should start playing. Starting playback needs a MainActivity context; with any other
		// context the entry is only queued.
		if (PlayQueue.getInstance().isEmpty()) {
			PlayQueue.getInstance().add(entry);
			if (context instanceof MainActivity) {
				((MainActivity) context).playMedia(entry);
				Intent intent = new Intent(context, ControlActivity.class);
				// Passes the entry's type under "playing_type", the same key the photo grid and
				// the now-playing pane use.
				intent.putExtra("playing_type", entry.getType());
				context.startActivity(intent);
			}
		} else {
			PlayQueue.getInstance().add(entry);
			ToastUtils.show(R.string.added_to_queue);
		}
	}
}
