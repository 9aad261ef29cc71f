package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: scrolls the
 * RecyclerView stand-in (a vertical list of rows) and reports its first fully visible row.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

  public LinearLayoutManager(Context context) {
  }

  /** Before the rows are laid out the position is kept and applied at the next layout. */
  public void scrollToPosition(int position) {
    if (recyclerView.isLaidOut() && !recyclerView.isLayoutRequested()) {
      recyclerView.scrollToRow(position);
    } else {
      recyclerView.pendingScrollPosition = position;
    }
  }

  public int findFirstCompletelyVisibleItemPosition() {
    int top = recyclerView.getScrollY();
    int bottom = top + recyclerView.getHeight();
    for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
      View row = recyclerView.rows.getChildAt(i);
      if (row.getTop() >= top && row.getBottom() <= bottom) {
        return i;
      }
    }
    return RecyclerView.NO_POSITION;
  }
}
