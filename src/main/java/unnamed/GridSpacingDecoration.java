/*
 * Sets per-item offsets in a grid so that the outer columns and rows get their own edge margins
 * and the inner gaps get the spacing value. The row is found by comparing the adapter position
 * with the span count and item count, and the column by position modulo span count. Layout
 * managers other than GridLayoutManager get no offsets.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private int leftEdge;
	private int rightEdge;
	private int topEdge;
	private int bottomEdge;
	private int spacing;
	public GridSpacingDecoration(int spacing, int leftEdge, int topEdge,
			int rightEdge, int bottomEdge) {
		this.leftEdge = leftEdge;
		this.rightEdge = rightEdge;
		this.topEdge = topEdge;
		this.bottomEdge = bottomEdge;
		this.spacing = spacing;

	}
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
			RecyclerView.State state) {
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		if (layoutManager instanceof GridLayoutManager) {
			GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
			int spanCount = gridLayoutManager.getSpanCount();
			int countItems = gridLayoutManager.getItemCount();
			// Views with no adapter position give a negative index, skip every branch below and
			// get no offsets set here.
			int index = parent.getChildAdapterPosition(view);

			if (index >= 0) {
				// The first-row test runs before the last-row test, so a single-row grid never
				// gets bottomEdge. The last-row test compares the index with the first index of
				// the last row: 10 items over 3 spans give (9/3)*3 = 9, so only item 9 uses the
				// last-row offsets.
				if (index < spanCount) // first line
				{
					// The column is taken as index % spanCount, which matches the grid only when
					// every item takes one span. Only the first column gets leftEdge and only the
					// last gets rightEdge.
					if (index % spanCount == 0) {
						outRect.set(leftEdge, topEdge, 0, spacing);
					}else if (index%spanCount == spanCount-1){
						outRect.set(spacing, topEdge, rightEdge, spacing);
					} else {
						outRect.set(spacing, topEdge, 0, spacing);
					}
				} else if (index >= ((countItems - 1) / spanCount)
						* spanCount) // last line
				{
					if (index % spanCount == 0) {
						outRect.set(leftEdge, 0, 0, bottomEdge);
					} else if (index % spanCount == spanCount - 1) {
						outRect.set(spacing, 0, rightEdge, bottomEdge);
					} else {
						outRect.set(spacing, 0, 0, bottomEdge);
					}
				} else // middle
				{
					if (index % spanCount ==0) {
						outRect.set(leftEdge, 0, 0, spacing);
					} else if (index % spanCount == spanCount - 1) {
						outRect.set(spacing, 0, rightEdge, spacing);
					} else {
						outRect.set(spacing, 0, 0, spacing);
					}
				}
			}

		}
	}
}
