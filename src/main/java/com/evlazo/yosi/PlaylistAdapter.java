/*
 * Binds each playlist item to a row and recomputes, on every bind, whether that row is the
 * playlist's current index. A null playlist is handled throughout: it gives zero rows, and any
 * bind that still arrives shows an empty, unmarked row. setPlaylist swaps the data and rebinds
 * everything. The two listeners are optional. Each receives the position the row had when it was
 * last bound.
 */
package com.evlazo.yosi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list's rows: title and description, the current track marked. A tap plays the track,
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Gets the adapter position captured when the row was bound.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Filled in when the row's context menu is being built, with the same bound position.
     */
    public interface ContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Either view is null when the inflated layout lacks its id, and the bind skips that view.
     */
    public static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }

    /**
     * Assigning this field directly does not call notifyDataSetChanged, unlike setPlaylist.
     */
    public Playlist playlist;
    private final Context context;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist's size and current index can both differ.
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the row XML's layout params and
        // leaves adding the view to RecyclerView.
        View row = LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false);
        // The theme's activated background shows which row is the current track.
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, and the row then
        // keeps its layout's own background.
        if (context.getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, value, true)) {
            row.setBackgroundResource(value.resourceId);
        }
        return new TrackHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position) {
        // With no playlist, item stays null and current stays false, so the row binds empty and
        // unmarked.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        String title = "";
        String description = "";
        if (item != null) {
            // The name is the fallback when the title is null or empty: title "" and name "a.mp3"
            // shows "a.mp3".
            title = item.title != null && item.title.length() > 0 ? item.title : (item.name != null ? item.name : "");
            description = item.description != null ? item.description : "";
        }

        if (holder.title != null) {
            holder.title.setText(title);
            holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // An empty description is GONE, so the row collapses to the title alone.
            holder.description.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Activation selects the activated background set up in onCreateViewHolder.
        holder.itemView.setActivated(current);

        // Both listeners are replaced on each bind because holders are recycled across positions.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onTrackClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateTrackMenu(menu, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero rows when no playlist is set.
        return playlist != null ? playlist.size() : 0;
    }
}
