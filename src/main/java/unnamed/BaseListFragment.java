/*
 * Base fragment for a single RecyclerView list. onViewCreated finds the list and calls setupList,
 * which asks subclasses for a layout manager, an adapter and an optional item decoration, and
 * registers this fragment as the adapter's click listener. A tap reads the adapter item as a
 * MediaEntry and hands it to MainActivity.playMedia.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsavia.cast.xcast.MainActivity;
import com.torsavia.cast.xcast.R;

public abstract class BaseListFragment<T> extends BaseFragment
		implements BaseListAdapter.OnItemClickListener {
	protected RecyclerView recyclerView;
	private BaseListAdapter<T> adapter;
	private RecyclerView.ItemDecoration itemDecoration;

	public BaseListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(getLayoutResId(),
				container, false);
	}

	protected int getLayoutResId() {
		return R.layout.frag_list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		setupList();
	}


	/**
	 * May run more than once, for example again after data loads. The old decoration is removed
	 * first, so decorations do not pile up across calls.
	 */
	protected void setupList() {
		recyclerView.setLayoutManager(createLayoutManager());
		adapter = createAdapter();
		adapter.setOnItemClickListener(this);
		this.recyclerView.setAdapter(adapter);
		if (itemDecoration != null) {
			this.recyclerView.removeItemDecoration(itemDecoration);
		}
		itemDecoration = createItemDecoration();
		if (itemDecoration != null) {
			recyclerView.addItemDecoration(itemDecoration);
		}
	}
	@Override
	public void onItemClick(View v, int pos) {
		// Expects the adapter items to be MediaEntry and the host to be MainActivity; anything
		// else fails the cast.
		MediaEntry entry = (MediaEntry) adapter.getItem(pos);
		((MainActivity) getActivity()).playMedia(entry);
	}

	protected RecyclerView.ItemDecoration createItemDecoration() {
		return null;
	}

	abstract protected RecyclerView.LayoutManager createLayoutManager();

	abstract protected BaseListAdapter<T> createAdapter();

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// Clears the listener so the adapter no longer points back at this fragment after it
			// is destroyed.
			adapter.setOnItemClickListener((BaseListAdapter.OnItemClickListener) null);
			adapter = null;
		}
	}

}
