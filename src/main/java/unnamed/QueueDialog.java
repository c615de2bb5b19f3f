/*
 * Bottom sheet that lists the shared PlayQueue, lets the user drag rows to reorder the queue, and
 * has a pane that cycles the player's repeat mode. A drag swaps entries directly in PlayQueue's
 * list. When the drag ends, the whole list is rebound and PlayQueue.resetCurrent runs. The repeat
 * mode lives in the PlayerBinder: the dialog keeps loopMode and loopIndex in step with it through
 * syncLoopMode and sends changes back through setLoopMode. refresh reloads the list and shows the
 * dialog, and a row tap is handed to the listener before the dialog closes.
 */
package unnamed;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavia.cast.xcast.MyApplication;
import com.torsavia.cast.xcast.R;
import com.torsavia.cast.xcast.service.PlayService;
import com.torsavia.cast.xcast.service.PlayerContract;

import java.util.Collections;

public class QueueDialog extends BottomSheetDialog implements BaseListAdapter.OnItemClickListener, View.OnClickListener {
	private PlayService.PlayerBinder playService;
	private PlayerContract.RepeatMode loopMode;
	private final RecyclerView recyclerView;
	private final QueueAdapter queueAdapter;
	private final TextView loopModeView;
	private final AppCompatImageView loopIconView;
	/**
	 * Position of loopMode within loopModes; the two must change together.
	 */
	private int loopIndex;
	private ItemClickListener listener;
	private final TextView countView;
	private Context context;
	/**
	 * The order here is the cycle order of the loop pane: LOOP_ALL, then LOOP_ONE, then SHUFFLE,
	 * then back to LOOP_ALL.
	 */
	private PlayerContract.RepeatMode[] loopModes = new PlayerContract.RepeatMode[]{PlayerContract.RepeatMode.LOOP_ALL,
			PlayerContract.RepeatMode.LOOP_ONE, PlayerContract.RepeatMode.SHUFFLE};

	public QueueDialog(Context context, PlayService.PlayerBinder service) {
		super(context);
		this.context = context;
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_queue, null, false);
		setContentView(contentView);
		countView = (TextView) contentView.findViewById(R.id.count);
		contentView.findViewById(R.id.loop_pane).setOnClickListener(this);
		loopModeView = (TextView) contentView.findViewById(R.id.loop_mode);
		loopIconView = (AppCompatImageView) contentView.findViewById(R.id.loop_icon);
		recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		queueAdapter = new QueueAdapter(context, this);
		queueAdapter.setOnItemClickListener(this);
		recyclerView.setAdapter(queueAdapter);
		// Only vertical drags are enabled; the swipe directions are 0, so swiping is off and
		// onSwiped has nothing to handle.
		ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
				final int fromPosition = source.getAdapterPosition();
				final int toPosition = target.getAdapterPosition();
				// Adjacent swaps carry the dragged entry one step at a time. For example, moving
				// from 1 to 3 swaps (1,2) and then (2,3), so the entry lands at 3 and the two
				// entries it passed shift up by one.
				if (fromPosition < toPosition) {
					for (int i = fromPosition; i < toPosition; i++) {
						Collections.swap(PlayQueue.getInstance().getItems(), i, i + 1);
					}
				} else {
					for (int i = fromPosition; i > toPosition; i--) {
						Collections.swap(PlayQueue.getInstance().getItems(), i, i - 1);
					}
				}
				recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
				return true;
			}

			@Override
			public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
				super.onSelectedChanged(viewHolder, actionState);
				if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
					// Posted rather than run at once, so the full rebind and resetCurrent happen
					// after the touch helper has finished handling the drop.
					recyclerView.post(new Runnable() {
						@Override
						public void run() {
							queueAdapter.notifyDataSetChanged();
							PlayQueue.getInstance().resetCurrent();
						}
					});
				}
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

			}
		});

		touchHelper.attachToRecyclerView(recyclerView);
		queueAdapter.setItemTouchHelper(touchHelper);
		playService = service;
		// Without a service, the loop pane keeps whatever the layout shows, and refresh also skips
		// the mode sync.
		if (playService != null) {
			syncLoopMode();
			updateLoopView();
		}
	}

	@Override
	public void onItemClick(View v, int pos) {
		if (listener != null) {
			listener.onItemClick(pos, v, this);
		}
		// The dialog closes on every tap, whether or not a listener is set.
		dismiss();
	}

	private void syncLoopMode() {
		loopMode = playService.getLoopMode();
		// If the service reports a mode that is not in loopModes, loopIndex keeps its previous
		// value, and the next pane click advances from there.
		for (int i = 0; i < loopModes.length; i++) {
			if (loopModes[i] == loopMode) {
				loopIndex = i;
				break;
			}
		}
	}

	public void updateCount() {
		if (playService != null) {
			// Leaves the count unchanged when there is no service or no current media.
			if(playService.getCurrentMedia() == null){
				return;
			}
			// type 2: image
			if (playService.getCurrentMedia().getType() == 2) {
				// Image playback counts PlaylistManager entries instead of the queue.
				countView.setText(PlaylistManager.getInstance().size() + "");
			} else {
				countView.setText(PlayQueue.getInstance().getItems().size() + "");
			}
		}
	}

	private void updateLoopView() {
		if (loopMode == PlayerContract.RepeatMode.LOOP_ALL) {
			loopModeView.setText(MyApplication.getAppContext().getString(R.string.repeat_all));
			loopIconView.setImageResource(R.drawable.ic_icon_repeat_all);
		} else if (loopMode == PlayerContract.RepeatMode.LOOP_ONE) {
			loopModeView.setText(MyApplication.getAppContext().getString(R.string.repeat_one));
			loopIconView.setImageResource(R.drawable.ic_icon_repeat_once);
		} else if (loopMode == PlayerContract.RepeatMode.SHUFFLE) {
			loopModeView.setText(MyApplication.getAppContext().getString(R.string.shuffle));
			loopIconView.setImageResource(R.drawable.ic_icon_repeat_shuffle);
		}
	}

	public void setListener(ItemClickListener l) {
		listener = l;
	}

	public MediaEntry getItem(int pos) {
		return PlayQueue.getInstance().getItem(pos);
	}

	public void refresh() {
		// Reloads the adapter from PlayQueue and rereads the repeat mode, since either may have
		// changed while the dialog was hidden, and then shows it.
		queueAdapter.setItems(PlayQueue.getInstance().getItems());
		queueAdapter.notifyDataSetChanged();
		if (playService != null) {
			syncLoopMode();
			updateLoopView();
		}
		show();
	}

	@Override
	public void onClick(View v) {
		loopIndex++;
		// Wraps past the last mode: from SHUFFLE at index 2, the increment gives 3, which resets
		// to 0, LOOP_ALL.
		if (loopIndex > loopModes.length - 1) {
			loopIndex = 0;
		}
		loopMode = loopModes[loopIndex];
		// The new mode goes to the service first. Then the label, icon and toast are updated, and
		// QueueBus subscribers are told the queue changed.
		if (playService != null) {
			playService.setLoopMode(loopMode);
		}
		updateLoopView();
		showLoopToast();
		QueueBus.getBus().post(new QueueBus.QueueChangedEvent());
	}

	private void showLoopToast() {
		if (context != null) {
			if (loopMode == PlayerContract.RepeatMode.LOOP_ALL) {
				Toast.makeText(context, R.string.repeat_all, Toast.LENGTH_SHORT).show();
			} else if (loopMode == PlayerContract.RepeatMode.LOOP_ONE) {
				Toast.makeText(context, R.string.repeat_one, Toast.LENGTH_SHORT).show();
			} else if (loopMode == PlayerContract.RepeatMode.SHUFFLE) {
				Toast.makeText(context, R.string.shuffle, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public interface ItemClickListener {
		void onItemClick(int pos, View v, QueueDialog queueDialog);
	}
}
