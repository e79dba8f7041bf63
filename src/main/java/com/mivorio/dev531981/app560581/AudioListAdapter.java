package com.mivorio.dev531981.app560581;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a screen's playlist. A row shows the track's title and description, on the current
 * track whether it is loading, playing or paused, and else whether its file is downloading or
 * downloaded. A tap goes to the screen's onItemClick, a long press opens the screen's context
 * menu for that row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache index that every screen selects in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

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
     * The word for the row's state: loading, playing or paused on the current track, else
     * downloading or downloaded by the cache index, else 0 (no word).
     */
    private int getStateText(int position) {
        if (playlist == null) {
            return 0;
        }
        if (position == playlist.getCurrentIndex()) {
            if (playlist.playerState == AudioService.PlaybackState.Preparing) {
                return R.string.row_state_preparing;
            }
            if (playlist.playerState == AudioService.PlaybackState.Playing) {
                return R.string.row_state_playing;
            }
            if (playlist.playerState == AudioService.PlaybackState.Paused) {
                return R.string.row_state_paused;
            }
        }
        AudioItem item = playlist.getItem(position);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (item == null || cacheMap == null) {
            return 0;
        }
        if (cacheMap.isCached(item.uri)) {
            return R.string.row_state_downloaded;
        }
        CacheItem.CacheState state = cacheMap.getState(item.uri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING
                ? R.string.status_downloading : 0;
    }

    /**
     * The screens handle groups 11 to 19 in onContextItemSelected, but add only their own entries
     * to the menu. These are added here by the track's cache state: download and play (11) and
     * download (12), cancel download (13) while it downloads, delete the downloaded file (19) once
     * it is cached, and stop and reset (18) on the current track.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (item.isDownloadable()) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
            CacheItem.CacheState state = cacheMap == null ? CacheItem.CacheState.NONE : cacheMap.getState(item.uri);
            if (cacheMap != null && cacheMap.isCached(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (playlist.isCurrentIndex(position)) {
            menu.add(18, position, 0, R.string.audio_context_menu_stop_and_reset);
        }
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
                    addCacheEntries(menu, getAdapterPosition());
                }
            });
        }
    }
}
