/*
 * Binds a nullable Playlist to RecyclerView rows: getItemCount and getItem read straight from it,
 * and setPlaylist swaps it and redraws every row. Click and context-menu listeners are attached
 * once per holder and report the holder's position at event time to the screen's callbacks.
 * Binding marks the playlist's current index as bold, activated and tinted. It resets those styles
 * on all other rows because holders are reused.
 */
package com.brisaren.khotabafdalmiya;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track rows of a playlist, in the row layout a screen gives (views R.id.row_title and
 * R.id.row_description). The current track is marked; a tap and a long-press go to the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {
    /** Background of the current track's row. */
    private static final int CURRENT_ROW_COLOR = 0x3300A0FF;
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * Null means an empty list, and every reader checks for it before use.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinding every row also moves the current-track highlight to wherever the new playlist
        // points.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public Object getItem(int position) {
        // Positions that isValidIndex rejects give null, so callers can pass a position from an
        // event without their own range check.
        return (playlist != null) && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, because RecyclerView
        // attaches rows itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured here, because the holder
                // is rebound to other rows as the list scrolls.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Runs on long-press, and the position is likewise read when the menu is built.
                menuCreator.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Items are cast to AudioItem, so the playlist must hold AudioItem entries. A null item
        // renders as a blank title.
        AudioItem item = (AudioItem) getItem(position);
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description collapses to the title's
        // height.
        holder.description.setVisibility((description != null) && (description.length() > 0) ? View.VISIBLE : View.GONE);
        // Activated state and background are set on every row, current or not, so a recycled
        // holder never keeps an earlier row's highlight.
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // The row layout must contain both ids, or these fields stay null and binding fails.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    /** Row tap. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills a row's context menu; item ids are the track index. */
    public interface ContextMenuCreator {
        void populateContextMenu(ContextMenu menu, int position);
    }
}
