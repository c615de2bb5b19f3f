/*
 * Adds horizontal offsets to list items: firstLeftEdge before the first item, spacing before each
 * later item, and lastRightEdge after the last. Only left and right are set, so top and bottom
 * offsets are always zero.
 */
package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearSpacingDecoration extends RecyclerView.ItemDecoration {
	private int firstLeftEdge;
	private int lastRightEdge;
	private int spacing;

	public LinearSpacingDecoration(int firstLeftEdge, int lastRightEdge, int spacing) {
		this.firstLeftEdge = firstLeftEdge;
		this.lastRightEdge = lastRightEdge;
		this.spacing = spacing;
	}
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
			RecyclerView.State state) {
		// The cast requires a LinearLayoutManager or a subclass of it; any other manager throws
		// ClassCastException.
		LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
		int countItems = layoutManager.getItemCount();
		int index = parent.getChildAdapterPosition(view);
		// Views with no adapter position get no offsets set here.
		if (index >= 0) {
			// The last item is tested before the first, so a one-item list gets spacing on the
			// left and lastRightEdge on the right, never firstLeftEdge.
			if (index == countItems-1) {
				outRect.set(spacing, 0, lastRightEdge, 0);
			}else if (index == 0) {
				outRect.set(firstLeftEdge, 0, 0, 0);
			}else {
				outRect.set(spacing, 0, 0, 0);
			}
		}
	}
}
