/*
 * Shows a given set of audio entries in a vertical list. A tap makes them the whole play queue and
 * opens the player screen. The caller must pass the entries through setItems, and optionally a
 * title through setTitle, before the view is created, because onViewCreated hands them to the
 * adapter at that point.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.torsavia.cast.xcast.ControlActivity;
import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

import java.util.ArrayList;

public class AudioListFragment extends BaseListFragment {
	private ArrayList<MediaEntry> items;
	private String title;
	private BaseListAdapter<MediaEntry> adapter;

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Items go into the adapter before super.onViewCreated, whose setupList attaches this same
		// cached adapter to the RecyclerView.
		createAdapter().setItems(items);
		super.onViewCreated(view, savedInstanceState);
		if (isAlive()) {
			((MainActivity) getActivity()).setDrawerLocked(false);
			ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
			if (title != null) {
				actionBar.setTitle(title);
			}
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.trackScreen("AudioList");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isAlive()) {
				getActivity().onBackPressed();
			}
		}
		// Returns true for every menu item, so none is passed on to other handlers.
		return true;
	}

	@Override
	protected BaseListAdapter createAdapter() {
		// Created once and cached, so setItems here and setupList in the base class work on the
		// same adapter.
		if (adapter == null) {
			adapter = new AudioAdapter(getActivity());
		}
		return adapter;
	}

	@Override
	public void onItemClick(View v, int pos) {
		// When ensureCastConnected returns true, the tap stops here, before the queue is touched.
		if (getActivity() != null && ((MainActivity) getActivity()).ensureCastConnected()) {
			return;
		}
		if (items != null) {
			// Both the PlaylistManager list and the queue are emptied, and the queue is refilled
			// with this list before the base class plays the tapped entry.
			PlaylistManager.getInstance().clear();
			PlayQueue.getInstance().clear();
			PlayQueue.getInstance().addAll(items);
		}
		super.onItemClick(v, pos);
		Intent player = new Intent(getActivity(), ControlActivity.class);
		// 1 is the same value AudioItem uses as its type.
		player.putExtra("playing_type", 1);
		startActivity(player);
		Analytics.trackPlay("Audio");
	}

	@Override
	protected RecyclerView.LayoutManager createLayoutManager() {
		return new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
	}

	public void setItems(ArrayList<MediaEntry> items) {
		this.items = items;
	}

}
