/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist directly, and
 * each ViewHolder passes taps and context-menu requests to the screen's listeners. The adapter
 * keeps a reference to the playlist, not a copy, so after the playlist changes or its current
 * index moves, rows refresh only once a notify method runs, for example through setPlaylist.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The player screens' track list: one row per playlist item, from the screen's row layout (views
 * row_title, row_description and the current-track mark row_playing). A tap and a long press
 * (context menu) are reported to the screen with the row index.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The AudioItem at the position, or null when there is none. */
    public Object getItem(int position) {
        // A null playlist, or a position the playlist does not accept as valid, gives null instead
        // of throwing.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since no finer change is known.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself, while the parent still
        // supplies its layout params.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        boolean current = playlist.isCurrentIndex(position);
        // A position without an item shows empty text rather than the recycled row's old text.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // INVISIBLE rather than GONE keeps the marker's space, so the text does not shift between
        // rows.
        holder.playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets a background selector in the row layout mark the current track.
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View playing;

        TrackViewHolder(View row) {
            super(row);
            // The row layout must contain all three ids; a missing one leaves a null field that
            // fails in onBindViewHolder.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            playing = row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current index, which can be
            // RecyclerView.NO_POSITION (-1) while an update is pending; the listener receives it
            // as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // Same position rule as a tap; the screen adds the menu items itself.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
