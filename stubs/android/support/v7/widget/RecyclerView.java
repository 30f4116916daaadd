// Stand-in for the support library's android.support.v7.widget.RecyclerView (served only as an AAR):
// a small real list on ScrollView that binds its Adapter's view holders, one row per item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    /** The position of no item. */
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Ignored here; the library uses it to skip relayouts when contents change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // A null manager throws here, unlike the library, which accepts null.
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.recyclerView = this;
            bindRows();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Creates the missing holders, binds every row and drops the rows past the end. */
    @SuppressWarnings("unchecked")
    void bindRows() {
        // Unlike the library, every item gets its own holder and every row is rebound on each
        // change, with no view recycling.
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(holders.size());
        }
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // viewType is always 0; the library passes the adapter's
                // getItemViewType(position), which this Adapter lacks.
                ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            holders.get(i).position = i;
            adapter.onBindViewHolder(holders.get(i), i);
        }
    }

    /** Row views, in list order. */
    View getRow(int position) {
        return position < rows.getChildCount() ? rows.getChildAt(position) : null;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
