// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: scrolls the
// RecyclerView stand-in's vertical list and reports its first fully shown row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the row at position to the top, once the list is laid out. */
    public void scrollToPosition(final int position) {
        // If no RecyclerView is attached yet the call is dropped, unlike the library, which keeps
        // it as a pending position.
        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View row = recyclerView.getRow(position);
                    if (row != null) {
                        recyclerView.scrollTo(0, row.getTop());
                    }
                }
            });
        }
    }

    /** Position of the first row shown whole, or -1 (NO_POSITION) if none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; recyclerView.getRow(i) != null; i++) {
                View row = recyclerView.getRow(i);
                if (row.getHeight() > 0 && row.getTop() >= top && row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
