/*
 * Binds each playlist item to a row inflated from the given layout, showing title, description and
 * a play or pause indicator. Row count and content are read straight from the Playlist, so after
 * its items, current index or playerState change the owner must notify the adapter; setPlaylist
 * swaps the whole list and redraws. Each RowHolder forwards clicks and context-menu requests to
 * the two listeners with its own adapter position.
 */
package com.BelleLor.sansinternet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist. The current row is activated and its indicator follows the playlist's player
 * state; a row click and a row's context menu go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never called without a
     * playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener click, ContextMenuListener menu, Playlist playlist,
            int rowLayoutRes) {
        this.context = context;
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at position, or null when out of range or there is no playlist. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description hides its line completely, so the title has no blank gap
        // below it.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Comparing with getCurrentIndex activates at most one row; with index -1 none is
        // activated.
        boolean current = playlist.getCurrentIndex() == position;
        holder.itemView.setActivated(current);
        AudioService.PlayerState state = playlist.playerState;
        // Preparing also shows the play icon, before playback has started; any other state, and
        // every non-current row, hides the icon but keeps its space (INVISIBLE).
        if (current && (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)) {
            holder.indicator.setImageResource(android.R.drawable.ic_media_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlayerState.Paused) {
            holder.indicator.setImageResource(android.R.drawable.ic_media_pause);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.INVISIBLE);
        }
    }

    /** One row; it carries the click and context-menu listeners itself, no screen registers it. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView indicator;
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or rebound; the listener receives that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position lookup as onClick, so the listener may get NO_POSITION here
            // too.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
