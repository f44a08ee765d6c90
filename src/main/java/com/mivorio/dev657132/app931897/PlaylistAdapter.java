/*
 * Binds a Playlist to RecyclerView rows using a row layout chosen by the caller, which must
 * contain row_title, row_description and row_state. Click and context-menu events are forwarded
 * with the holder's position at the time of the event. Binding reads the list's currentIndex and
 * playerState each time, so changes to them show only after rows are rebound.
 */
package com.mivorio.dev657132.app931897;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title (bold on the current track), description, and a play or pause
 * marker on the current track that follows the player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            // The casts assume the row layout has these ids with these view types.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Not final, because setPlaylist swaps it and rebinds every row.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Null gives an empty list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since the old and new lists share no positions.
        notifyDataSetChanged();
    }

    /** Null without a playlist or for an invalid position. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        // The position is read at click time, not captured here, because holders are reused for
        // other rows; during a pending layout update it can be NO_POSITION, which is -1.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, menuInfo) -> menuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // playlist is non-null here, because getItemCount returns 0 without one and no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        // Compares the raw position with currentIndex, so -1 marks no row as current.
        boolean current = position == playlist.getCurrentIndex();
        // Shows the URI when the title is null or empty.
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        // Set in both cases, because a recycled holder keeps the previous row's bold style.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE removes the empty description line entirely.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        AudioService.PlaybackState state = playlist.playerState;
        // Preparing counts as playing for the marker.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space in the row, so rows line up whether or not a
            // marker shows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
