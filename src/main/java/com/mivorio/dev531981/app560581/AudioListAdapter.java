package com.mivorio.dev531981.app560581;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a screen's playlist. A row shows the track's title and description, and on the
 * current track whether it is loading, playing or paused. A tap goes to the screen's
 * onItemClick, a long press opens the screen's context menu for that row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * The track at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        if (playlist == null) {
            return null;
        }
        return playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = "";
        String description = "";
        if (item != null) {
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
            description = item.description;
        }
        holder.title.setText(title);
        if (holder.description != null) {
            holder.description.setText(description);
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.state != null) {
            int stateResId = getStateText(position);
            if (stateResId != 0) {
                holder.state.setText(stateResId);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                holder.state.setText("");
                holder.state.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The word for the row's play state: loading, playing or paused on the current track, and 0
     * (no word) on a stopped current track and on every other row.
     */
    private int getStateText(int position) {
        if (playlist == null || position != playlist.getCurrentIndex()) {
            return 0;
        }
        if (playlist.playerState == AudioService.PlaybackState.Preparing) {
            return R.string.row_state_preparing;
        }
        if (playlist.playerState == AudioService.PlaybackState.Playing) {
            return R.string.row_state_playing;
        }
        if (playlist.playerState == AudioService.PlaybackState.Paused) {
            return R.string.row_state_paused;
        }
        return 0;
    }

    class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
