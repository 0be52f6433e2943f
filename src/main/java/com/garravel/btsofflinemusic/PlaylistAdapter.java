package com.garravel.btsofflinemusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one R.layout.audio_list_row per item, with the row's offline
 * and play state taken from the shared cache. A long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private Playlist playlist;

    /**
     * context is the activity showing the list; either listener may be null.
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Replaces the playlist and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position; null without a playlist or when position is out of range.
     */
    public Object getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }

        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_list_row, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION (-1) is passed on; the listener ignores negative positions.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });

        // Setting the listener also makes the row long-clickable. The menu is built through the
        // window of the activity that shows the list (DecorView.showContextMenuForChild and
        // ContextMenuBuilder), and that window's callback is the activity, so a pick reaches
        // Activity.onContextItemSelected. The items get no click listener of their own, which
        // would take the pick first.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();

                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                if (contextMenuListener != null) {
                    contextMenuListener.onCreateContextMenu(menu, position);
                }

                addRowActions(menu, position);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);

        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current);

        if (holder.title != null) {
            if (item != null && item.title != null && item.title.length() > 0) {
                holder.title.setText(item.title);
            } else {
                holder.title.setText(R.string.track_has_no_title);
            }
        }

        if (holder.description != null) {
            String description = item != null ? item.description : null;

            if (description != null && description.length() > 0) {
                holder.description.setText(description);
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setText("");
                holder.description.setVisibility(View.GONE);
            }
        }

        if (holder.status != null) {
            int status = statusTextFor(cacheItemFor(item));

            if (status != 0) {
                holder.status.setText(status);
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setText("");
                holder.status.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache entry of item in the shared cache (CacheItem.empty() when it has none). Null when
     * no cache is registered yet or the item has no URI.
     */
    private static CacheItem cacheItemFor(AudioItem item) {
        if (item == null || item.uri == null || item.uri.length() == 0) {
            return null;
        }

        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILENAME);

        if (cache == null) {
            return null;
        }

        return cache.getItem(item.uri);
    }

    /**
     * The string shown in row_status for a cache entry; 0 for none. A copy kept offline wins over
     * the entry's state.
     */
    static int statusTextFor(CacheItem entry) {
        if (entry == null) {
            return 0;
        }

        if (entry.keepOffline) {
            return R.string.status_offline;
        }

        if (entry.state == null) {
            return 0;
        }

        switch (entry.state) {
            case QUEUED:
            case DOWNLOADING:
                return R.string.status_downloading;
            case PLAYING:
            case STREAMING:
                return R.string.status_playing;
            case PAUSED:
                return R.string.status_paused;
            case ERROR:
                return R.string.status_error;
            default:
                return 0;
        }
    }

    /**
     * Adds the actions that apply to the row, each with the row position as item id and its
     * Audio572677.MENU_GROUP_* action as group id. Offline actions apply to remote tracks that
     * are not live streams; play applies to every row; pause and stop to the current row.
     */
    void addRowActions(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);

        if (item == null) {
            return;
        }

        boolean current = playlist.isCurrentIndex(position);

        if (item.isRemote() && (item.type == null || !item.type.isLiveStream())) {
            CacheItem entry = cacheItemFor(item);

            boolean keptOffline = entry != null && entry.keepOffline;
            CacheItem.CacheState state = entry != null ? entry.state : null;
            boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;

            if (!keptOffline && !downloading) {
                menu.add(Audio572677.MENU_GROUP_DOWNLOAD_ID, position, 0, R.string.row_action_download);
                menu.add(Audio572677.MENU_GROUP_PLAY_OFFLINE_ID, position, 0, R.string.row_action_play_offline);
            }

            if (downloading) {
                menu.add(Audio572677.MENU_GROUP_CANCEL_DOWNLOAD_ID, position, 0, R.string.row_action_cancel_download);
            }

            if (keptOffline) {
                menu.add(Audio572677.MENU_GROUP_DELETE_OFFLINE_ID, position, 0, R.string.row_action_delete_offline);
            }

            if ((entry != null && entry.progress > 0) || current) {
                menu.add(Audio572677.MENU_GROUP_RESTART_ID, position, 0, R.string.row_action_restart);
            }
        }

        menu.add(Audio572677.MENU_GROUP_PLAY_ID, position, 0, R.string.row_action_play);

        if (current) {
            menu.add(Audio572677.MENU_GROUP_PAUSE_ID, position, 0, R.string.row_action_pause);
            menu.add(Audio572677.MENU_GROUP_STOP_ID, position, 0, R.string.row_action_stop);
        }
    }

    /**
     * The views of one row. Any of them may be null when the row layout lacks it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            status = itemView.findViewById(R.id.row_status);
        }
    }
}
