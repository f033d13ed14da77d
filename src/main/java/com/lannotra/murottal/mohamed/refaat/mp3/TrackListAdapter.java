/*
 * Binds each track of a playlist to a list row and reports taps and long presses to the two
 * listeners by row position. Each bind reads the item, whether its index is current, and the
 * playlist's player state. The highlight and play mark therefore show the playlist as it is when
 * the row is bound, and setPlaylist swaps the list and redraws every row.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of the track list: title and description. The current track's row is highlighted, and
 * shows the play mark while the playlist plays. A tap selects the track, a long press opens its
 * context menu.
 */
final class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    interface TrackClickListener {
        void onTrackSelected(int index);
    }

    interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Null is allowed and shows an empty list; assigning the field directly, unlike setPlaylist,
     * does not redraw the rows.
     */
    Playlist playlist;

    TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                     Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows rows that moved since binding;
                // it is RecyclerView.NO_POSITION (-1) while the row is being removed.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Not reached with a null playlist, since getItemCount then returns 0.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is GONE, so the row keeps no space for it.
        holder.description.setVisibility((item.description != null) && (item.description.length() > 0) ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Colour 0 is transparent; setting it on rows that are not current clears a highlight left
        // over on a recycled row.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
        // INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or not they
        // play; a current row whose player is not Playing shows no mark.
        holder.playing.setVisibility(current && (playlist.playerState == AudioService.State.Playing) ? View.VISIBLE : View.INVISIBLE);
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playing;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            description = (TextView) view.findViewById(R.id.track_row_description);
            playing = (ImageView) view.findViewById(R.id.track_playing);
        }
    }
}
