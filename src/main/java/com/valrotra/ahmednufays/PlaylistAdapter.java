/*
 * Binds a Playlist to RecyclerView rows. getItemCount sizes the list from the playlist,
 * onCreateViewHolder inflates the given layout, and onBindViewHolder fills each Holder with a
 * track's title and description, with the current track in bold. Each Holder passes taps, and
 * long-press menus when a menu listener was given, to the listeners along with the row's adapter
 * position. setPlaylist swaps the data and rebinds every row.
 */
package com.valrotra.ahmednufays;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap and a long
 * press report the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    /**
     * Gets the position of a tapped row; every Holder calls it without a null check, so one must
     * be supplied.
     */
    interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the long-press menu for a row; may be null, in which case rows offer no menu.
     */
    interface OnContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int layout;
    /**
     * May be null: getItem and getItemCount then report nothing, and with a count of zero
     * onBindViewHolder is never reached.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener,
                    Playlist playlist, int layout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layout = layout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because no finer change is known.
        notifyDataSetChanged();
    }

    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Falls back to the uri when the track has no title.
        holder.title.setText(item.title != null ? item.title : item.uri);
        // A null typeface keeps the view's font family and only switches the style.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A missing or empty description is hidden with GONE, so the row leaves no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title, description;

        Holder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title_text);
            description = (TextView) view.findViewById(R.id.description_text);
            view.setOnClickListener(this);
            if (contextMenuListener != null) {
                view.setOnCreateContextMenuListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current position, which can be NO_POSITION (-1)
            // while updates are pending.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
