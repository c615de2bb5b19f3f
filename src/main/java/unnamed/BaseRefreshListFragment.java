/*
 * Adds a SwipeRefreshLayout that serves only as a loading indicator, plus an empty view that is
 * built on first need. The spinner starts in onViewCreated, and setItems stops it and shows or
 * hides the empty view depending on whether the list has entries.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsavia.cast.xcast.R;

import java.util.ArrayList;

public abstract class BaseRefreshListFragment<T> extends BaseListFragment<T> implements BaseListAdapter.OnItemClickListener {
	private SwipeRefreshLayout refreshLayout;
	private View emptyView;
	@Override
	protected int getLayoutResId() {
		return R.layout.frag_list_refresh;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.SwipeRefreshLayout);
		// Pull-to-refresh is disabled, so only setRefreshing drives the spinner.
		refreshLayout.setEnabled(false);
		refreshLayout.setColorSchemeResources(R.color.refresh_color_1,
				R.color.refresh_color_2, R.color.refresh_color_3);
		refreshLayout.setRefreshing(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped together with the view, so a recreated view builds a new empty view on its own
		// root.
		emptyView = null;
	}

	protected abstract void setEmptyView(TextView emptyViewTips, View emptyOpenBtn, View emptyOpenLine);
	protected void setItems(ArrayList<T> list) {
		// Must run after onViewCreated, because refreshLayout is assigned there.
		createAdapter().setItems(list);
		if(refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(false);
		}
		if(list == null || list.isEmpty()) {
			showEmptyView();
		}else {
			hideEmptyView();
		}
	}
	private void showEmptyView() {
		// The empty view is inflated once, filled in by the subclass through setEmptyView, and
		// added to the root only when the root is a ViewGroup; otherwise nothing is shown.
		if(emptyView == null){
			View v = getView();
			if(v instanceof ViewGroup){
				ViewGroup parent = (ViewGroup) v;
				emptyView = LayoutInflater.from(getContext()).inflate(R.layout.empty_layout, parent, false);
				setEmptyView((TextView) emptyView.findViewById(R.id.empty_tips),emptyView.findViewById(R.id.empty_btn),
						emptyView.findViewById(R.id.empty_line));
				parent.addView(emptyView);
			}
		}
		if(emptyView != null) {
			if (emptyView.getVisibility() != View.VISIBLE) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	private void hideEmptyView(){
		if(emptyView != null){
			emptyView.setVisibility(View.GONE);
		}
	}
}
