package com.garravel.btsofflinemusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport buttons and, through the PlaylistAdapter it creates
 * with itself in all three listener slots, as the row click and row context menu listener.
 */
public class Audio572677 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The most recent reconcile task; startCacheSync replaces the reference each time, and onStop
     * cancels the task and clears it.
     */
    private Audio572677.CacheSyncTask cacheSyncTask;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True while the track info dialog should be on screen. It is set when the dialog is shown,
     * cleared by its OK button or by cancelling, and saved across restarts so onPrepareDialog
     * fills the view only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Set only from onToolbarSwatchReady when a real swatch (not -1) arrives, and painted behind
     * the music controls bar.
     */
    private int swatchColor;

    /**
     * -1 means not resolved yet; onCreate fills it from StringResolver, and the share actions use
     * it as fallback text when an item yields nothing to share.
     */
    private int defaultShareTextId = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when a saved playlist
     * file exists, and it is kept across restarts through saved state.
     */
    private boolean needRefreshAction;

    /**
     * True when Playlist.hasSaved found a saved playlist; onRestart reloads only in that case, and
     * onStop saves only in that case.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before refreshMenuItem exists;
     * onCreateOptionsMenu sees it and starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so it marks the
     * teardown that belongs to a configuration change.
     */
    private boolean configChanging;

    /**
     * When set, track 0 is played once both the playback service and the playlist are present; it
     * is cleared once that check has run.
     */
    private boolean autoPlayPending;
    /**
     * The item whose details the progress dialog should fetch. Showing the progress dialog with
     * this set starts the fetch, and it is saved as a parcelable so a restart can show the
     * progress dialog again.
     */
    AudioItem pendingInfoItem;

    /**
     * Created lazily by showToast and reused, so a new message replaces the shown one instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * These flags gate both which context menu entries are added and whether the matching action
     * runs when chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private Playlist playlist;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private StreamingMode streamingMode = StreamingMode.STREAM;

    /**
     * Remembers a sound request across the permission dialogs and the system settings screen. It
     * holds one of the *_PERMISSION_REQUEST codes rather than a RingtoneManager type; -1 in either
     * field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;

    /**
     * These codes name the kind of sound (ringtone, notification, alarm) and are also used as the
     * storage permission request code, so onRequestPermissionsResult can tell which kind was asked
     * for.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context menu group ids pick the action; the menu item id carries the playlist position of
     * the row.
     */
    private static final int MENU_GROUP_RINGTONE_ID = 1;
    private static final int MENU_GROUP_NOTIFICATION_ID = 2;
    private static final int MENU_GROUP_ALARM_ID = 3;
    private static final int MENU_GROUP_SHARE_ID = 4;
    private static final int MENU_GROUP_TRACK_INFO_ID = 6;

    /**
     * Group ids for the row actions. They share the group id space with the context menu groups
     * above, so all values must differ.
     */
    static final int MENU_GROUP_PLAY_OFFLINE_ID = 11;
    static final int MENU_GROUP_DOWNLOAD_ID = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD_ID = 13;
    static final int MENU_GROUP_PLAY_ID = 14;
    static final int MENU_GROUP_PLAY_TRACK_ID = 15;
    static final int MENU_GROUP_PAUSE_ID = 16;
    static final int MENU_GROUP_STOP_ID = 17;
    static final int MENU_GROUP_RESTART_ID = 18;
    static final int MENU_GROUP_DELETE_OFFLINE_ID = 19;

    /**
     * Flipped on every blinker tick; decides whether the next tick shows or hides the elapsed
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * True only between the audio service connecting and the service disconnecting or onStop
     * unbinding.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop, so onStart does not bind again
     * while a connection is still pending.
     */
    private boolean bindRequested = false;

    /**
     * Set from bindService's return value in onStart and again on connect, so onStop unbinds
     * whenever a bind was accepted.
     */
    private boolean cacheBound;

    /**
     * Created when the activity object is built, so it posts to the main thread; task callbacks
     * use it to change dialogs there.
     */
    final private Handler handler = new Handler();

    /**
     * The receivers below are non-null only while registered; onStart creates and registers them,
     * onStop unregisters and clears them.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Display rotation when the activity was created; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed by whichever comes first with both a playlist and a bound service: the service
     * connection or refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that compares every playlist item's cache record with the files on storage
     * and with the playback service. Kept-offline items whose file is gone lose that mark,
     * finished downloads become kept-offline or are reset to NONE, queued items are enqueued
     * again, stale playing rows become STOPPED, and the service's current item gets its live
     * state. It returns whether any record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by startCacheSync before execute; every step reads the activity's fields through it.
         */
        Audio572677 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updateNeeded = false;

            // Without a playlist or a bound cache service the pass changes nothing and reports no
            // update.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media still counts, because the pass only checks whether cached files
                // exist.
                boolean file_available = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // The download policy is read once per pass and applies to every queued item.
                boolean allow_download = DownloadPolicy.canDownload();

                if (activity.audioService != null) {
                    // When the service plays a different playlist, its current item is replaced by
                    // AudioItem.none(), so no row of this list can count as the playing one.
                    boolean matchingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem service_item;

                    if (matchingPlaylist) {
                        service_item = activity.audioService.getCurrentItem();
                    } else {
                        service_item = AudioItem.none();
                    }

                    // The loop also stops early when onStop cancels the task; changes made so far
                    // stay in the cache service.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem play_item = activity.playlist.getItem(i);

                        if (play_item != null) {
                            String item_url = play_item.uri;
                            boolean matchingItem;

                            if (service_item != null &&
                                    play_item.uri != null &&
                                    service_item.uri != null) {
                                // Keys are normalized and compared ignoring case, so for example
                                // two URLs that differ only in letter case name the same track.
                                matchingItem = AudioItem.normalizeKey(play_item.uri).equalsIgnoreCase(AudioItem.normalizeKey(service_item.uri));
                            } else {
                                matchingItem = false;
                            }

                            // Items with no cache record are skipped for the cache checks but can
                            // still be marked as the playing item below.
                            if (activity.audioCacheService.hasItem(item_url)) {
                                CacheItem item = activity.audioCacheService.getItem(item_url);

                                // A kept-offline item whose file is missing, or whose storage is
                                // not mounted, loses the kept-offline mark.
                                if (item.keepOffline) {
                                    if (!(file_available && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setKeepOffline(item_url, false);
                                        updateNeeded = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (file_available && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setKeepOffline(item_url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(item_url, CacheItem.CacheState.NONE);
                                    }

                                    updateNeeded = true;
                                }

                                CacheItem.CacheState itemState = item.state;

                                // Queued items are handed back to the download queue only when the
                                // policy allows downloads and the item is a remote file that is
                                // not a live stream.
                                if (allow_download && itemState == CacheItem.CacheState.QUEUED) {
                                    if (play_item.isRemote() && (!play_item.type.isLiveStream())) {
                                        activity.audioCacheService.enqueueDownload(play_item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && ((!matchingPlaylist) || (!matchingItem))) {
                                    activity.audioCacheService.setStatus(item_url, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its record as it
                            // was.
                            if (matchingPlaylist && matchingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(item_url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(item_url, CacheItem.CacheState.PLAYING);
                                    }

                                    updateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(item_url, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the offline state of the items is checked.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem play_item = activity.playlist.getItem(i);

                        if (play_item != null) {
                            String item_url = play_item.uri;

                            if (activity.audioCacheService.hasItem(item_url)) {
                                CacheItem item = activity.audioCacheService.getItem(item_url);

                                if (item.keepOffline) {
                                    if (file_available && activity.cachedFileExists(item.fileName)) {
                                        // A kept-offline item whose file is present needs no
                                        // change, so it does not count as an update.
                                        continue;
                                    }

                                    activity.audioCacheService.setKeepOffline(item_url, false);
                                } else {
                                    // Items that are neither kept offline nor DOWNLOADED are left
                                    // alone in this branch.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (file_available && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setKeepOffline(item_url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(item_url, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the setters above ran.
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }

            return updateNeeded;
        }

        /**
         * Nothing to undo: records already changed before cancellation stay changed.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled pass or one that changed nothing leaves the list as drawn.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playback service's state, position, title and error broadcasts. Every broadcast
     * is ignored unless this activity's playlist matches the one the service is playing, so
     * playback started from another screen does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            // The state extra carries a PlaybackState constant name; valueOf throws if the name is
            // unknown or null.
            if ("com.garravel.btsofflinemusic.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garravel.btsofflinemusic.extra.STATE");
                intent.getIntExtra("com.garravel.btsofflinemusic.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button and resets the elapsed time;
                // Stopped resets the bar and clears a title other than no_track; Playing restarts
                // position updates; Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getTitle());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset the elapsed time so the previous track's position is not shown.
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blinker is started only when not already running, so repeated Paused
                        // broadcasts do not stack extra ticks.
                        if ((blinker != null) && (!blinker.running)) {
                            blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                            blinker.running = true;
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list because rows draw their play state from the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garravel.btsofflinemusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garravel.btsofflinemusic.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.garravel.btsofflinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.garravel.btsofflinemusic.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }

                setTrackTitleText(text);
            } else if (!"com.garravel.btsofflinemusic.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garravel.btsofflinemusic.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.garravel.btsofflinemusic.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Registered for the cache service's STATUS_CHANGE and LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each row draws its own cache state, so any change redraws the list. A loaded or
            // merged cache file also gets its own pass, since the pass run at bind may have seen
            // the cache still loading.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            if ("com.garravel.btsofflinemusic.AudioCache.broadcast.LOADED".equals(intent.getAction())
                    && audioCacheService != null) {
                startCacheSync();
            }
        }
    }

    /**
     * Registered in onStart for the sound-setting service's result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garravel.btsofflinemusic.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.garravel.btsofflinemusic.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE requests that this
     * activity sends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's playlist
                // with the old one: true when the service has no playlist or the same one.
                boolean startAudioService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap, so the stored preferences, and not the
                // loaded file, decide the loaded playlist's repeat and shuffle modes.
                Playlist.RepeatMode loadedRepeat = getRepeatMode();
                Playlist.ShuffleMode loadedShuffle = getShuffleMode();

                // The manager hands over its result through a static slot rather than through the
                // intent.
                Playlist loaded = Audio572677_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = loadedRepeat;
                    playlist.shuffleMode = loadedShuffle;

                    // Moves the service's current track position into the loaded playlist and lets
                    // the service adopt it when the two match.
                    syncPlayingPlaylistWithLoaded(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again at once, so the file holds the modes and
                    // index just applied.
                    savePlaylist();

                    // The start index is reset to 0 whenever the playlist is handed to the
                    // service.
                    if (startAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // After a load, a paused service of this playlist again gets a blinking
                    // elapsed time.
                    if (audioService != null && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if ((blinker != null) && (!blinker.running)) {
                            blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                            blinker.running = true;
                        }
                    }
                }
            } else if ("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startAudioService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode loadedRepeat = getRepeatMode();
                Playlist.ShuffleMode loadedShuffle = getShuffleMode();

                Playlist loaded = Audio572677_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = loadedRepeat;
                    playlist.shuffleMode = loadedShuffle;

                    syncPlayingPlaylistWithLoaded(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.garravel.btsofflinemusic.Audio572677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garravel.btsofflinemusic.Audio572677.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garravel.btsofflinemusic.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus err = PlaylistStatus.valueOf(status);

                    switch (err) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connects to the audio cache service: switches it to the shared cache database, asks for this
     * activity's own cache file to be merged into it, then runs a reconcile pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands back the service object itself, so later calls go straight to it in
            // the same process.
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheBound = true;

            // Switch the cache service to the shared cache database, saving the one currently open.
            String sharedFilename = AudioCacheMap.SHARED_FILENAME;

            // The cache service holds one database at a time. If none is open, the shared file is
            // loaded. If another file is open, it is saved, then the shared file is loaded. The
            // saved map stays registered, because the saver reads it from the registry later.
            if (sharedFilename.length() > 0) {
                if (audioCacheService.cache != null) {
                    if (!sharedFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.switchCache(sharedFilename, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.switchCache(sharedFilename, false);
                        }
                    }
                } else {
                    audioCacheService.switchCache(sharedFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared database.
            String activityFilename = "Audio572677_cache.dat";

            // This activity's own cache file is merged into the shared database and deleted by the
            // loader service, unless the file is known missing or is already the open database.
            if (activityFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, activityFilename)
                    && !activityFilename.equals(audioCacheService.currentFilename)) {
                Intent i = new Intent(audioCacheService, AudioCacheLoader.class);
                i.putExtra("com.garravel.btsofflinemusic.extra.FILENAME", activityFilename);
                i.putExtra("com.garravel.btsofflinemusic.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(i);
            }

            // This pass may see the cache still loading; the LOADED broadcast triggers another
            // pass.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Connects to the playback service, refreshes the controls, and reconciles playlists: an empty
     * service gets this playlist, while a service already holding a matching playlist lends that
     * object to this activity and its adapter. Any pending auto-play then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service of this playlist resumes the blinking elapsed time.
            if (audioService != null && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if ((blinker != null) && (!blinker.running)) {
                    blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                    blinker.running = true;
                }
            }

            // The playlists are reconciled only when this activity already has a playlist;
            // otherwise PlaylistManagerReceiver does it when one arrives.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();

                // An empty service adopts this playlist without starting playback.
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // From here on, this activity and the service share one playlist object, so
                    // index and mode changes made by either are seen by both.
                    if (playlist.matches(service_playlist)) {
                        playlist = service_playlist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }

                // A track from the launch intent takes priority over autoPlayPending, and both are
                // cleared after it plays.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after the playlist may have been replaced, because the
            // modes can fall back to the playlist's own values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the elapsed-time text between shown and hidden while playback is paused;
     * stopBlinking stops it and leaves the text shown.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {

                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE); // use INVISIBLE instead of GONE to maintain layout
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position once a second and reposts itself only while the service
     * is playing. It stops after playback stops, after onStop clears seekBar, or when the service
     * reference is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means no known position: the bar gets -1, which SeekBar clamps to its
                    // minimum, and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Set on connect and cleared in onDestroy; the bind itself is released in onStop.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connects; every cache action falls back to sending an intent when
     * this is null.
     */
    private AudioCacheService audioCacheService;

    private AudioCacheControl cacheSession;

    /**
     * Looked up lazily; exactly one of these two buttons is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * onStop clears it and updateSeekBar looks it up again, so code that uses it checks for null
     * first.
     */
    private SeekBar seekBar;

    /**
     * The event label for playback and refresh actions.
     */
    private static String getEventName() {
        return "audio_event";
    }

    /**
     * Both colors start as translucent white and are replaced by applyThemeColor.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Colors the controls. A color of -1 means using the accent of the toolbar theme, when that
     * theme resolves; the inactive color is then derived from the active one by that theme's tint.
     * Buttons and text get the active color, while the shuffle and repeat indicators start with
     * the inactive color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeStyle(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.accentOf(ThemeUtils.themeFor(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Without a resolvable toolbar theme the inactive color stays equal to the active one, so
        // the indicators look the same in both states.
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveThemeStyle(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.tintOf(ThemeUtils.themeFor(this, theme), activeColor);
        }

        ImageView img;

        img = findViewById(R.id.play);

        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.pause);

        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        img = findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        img = findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The indicators start with the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color when a mode is on.
        img = findViewById(R.id.indicator_shuffle);

        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_repeat);

        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * -1 means no swatch was found, and the controls background is left as it is; the text color
     * goes to applyThemeColor, where -1 again means the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Order of preference: the stored preference, then the playlist, then the service, then OFF.
     * loadRepeatPref yields OFF when nothing is stored, so the later fallbacks only apply when it
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same order as the repeat mode, with SEQUENTIAL as the last default; loadShufflePref yields
     * SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Named preference file shared by any screen that opens it by the same name, unlike
     * getPreferences, which is private to this activity.
     */
    private static final String AUDIO_ACTIVITY_PREFERENCE_FILENAME = "com.garravel.btsofflinemusic.AudioActivity";

    /**
     * Holds the shuffle and repeat choices; the list scroll position goes to the activity's own
     * preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCE_FILENAME, MODE_PRIVATE);
    }

    /**
     * The key "PLAYLIST_MODE" stores the shuffle mode name, and the repeat key below stores the
     * repeat mode name.
     */
    private static final String SHUFFLE_PREF_ID = "PLAYLIST_MODE";

    private static final String REPEAT_PREF_ID = "REPEAT_MODE";

    /**
     * Reads the stored repeat mode name; valueOf throws IllegalArgumentException when the stored
     * text is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(REPEAT_PREF_ID, Playlist.RepeatMode.OFF.name());

            // The default passed to getString is OFF's name, so a missing entry becomes OFF rather
            // than null.
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(SHUFFLE_PREF_ID, Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row along with the playlist's player state and current track
     * in the activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION comes back for an empty list or when no row is fully visible; it is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The player state is stored by its enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a new reconcile pass on the default AsyncTask executor; only the reference to the
     * newest task is kept for onStop to cancel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * False before the service connects and while there is no playlist; many UI paths use it so
     * that another screen's playback does not drive this one.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings needs no user grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A phone type other than PHONE_TYPE_NONE means the device can ring; a missing
     * TelephonyManager is treated as a phone.
     */
    private boolean isPhoneDevice() {
        boolean phone = false;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            phone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            phone = true;
        }

        return phone;
    }

    /**
     * Only a writable mount counts here, unlike the reconcile pass, which also accepts read-only
     * media.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; the full path comes
     * from the cache service.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * URL of the last live stream whose metadata fetch failed; saved across restarts so that
     * stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * Returns whether the given URL differs from the last one that returned a bad response.
     */
    private boolean isNewBadHtml(String url) {
        // A null URL counts as not new, so such a stream gets no metadata fetch.
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * The running details fetch; cancelling the progress dialog or onDestroy cancels it.
     */
    TrackInfoTask infoTask;

    private void startRefreshAnimation() {
        // If the refresh action is not ready, set a flag to start it when ready.
        startProgressWhenReady = refreshMenuItem == null;

        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
    }

    /**
     * Also drops any pending request, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to save the current playlist under the activity's file
     * name. The playlist itself travels through the manager's static slot, and PLAYLIST_SAVED
     * reports completion.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.action.SAVE", null, this, Audio572677_PlaylistManager.class);

        i.putExtra("com.garravel.btsofflinemusic.PlaylistManager.extra.FILENAME", "Audio572677_playlist.json");

        // The slot must be filled before the service starts, since the intent carries only the
        // file name.
        Audio572677_PlaylistManager.setLoadedPlaylist(playlist);

        startService(i);
    }

    /**
     * Asks the manager to load the saved playlist if it is younger than maxAgeMillis; the answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.action.LOAD", null, this, Audio572677_PlaylistManager.class);

        i.putExtra("com.garravel.btsofflinemusic.PlaylistManager.extra.FILENAME", "Audio572677_playlist.json");
        i.putExtra("com.garravel.btsofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(i);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the title is followed by a blank
     * line and the stream's current title, and the metadata text lists status, listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are cleared so their sections
     * hide.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata shoutcast) {
        String shoutcastText;

        // empty() is compared by identity, so only that shared instance counts as no metadata.
        if (shoutcast != null && shoutcast != ShoutcastMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (shoutcast.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + shoutcast.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status shows the online text, and zero shows the offline text.
            shoutcastText = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak
                    + getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.totalListeners) + lineBreak
                    + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + lineBreak
                    + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + lineBreak
                    + getString(R.string.metadata_bitrate, shoutcast.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // The description always comes from the playlist item, never from the stream.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog change so it runs on the main thread
     * even when a task callback calls this method.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata shoutcast) {
        infoTask = null;
        pendingInfoItem = null;

        // The progress dialog is removed before the info dialog is shown, so the two are never on
        // screen together.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_DIALOG_INFO_PROGRESS);

                    setTrackInfo(item, shoutcast);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(AUDIO_DIALOG_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ids for the managed dialogs of showDialog; the activity recreates such dialogs after a
     * restart, running onCreateDialog and onPrepareDialog again.
     */
    private static final int AUDIO_DIALOG_INFO = 2;
    private static final int AUDIO_DIALOG_INFO_PROGRESS = 3;

    /**
     * Scroll offset of the description, saved while the dialog is up and applied when it is shown
     * again.
     */
    int trackInfoScrollY;

    /**
     * The dialog fields below are kept as strings so they survive restarts through saved state; an
     * empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The inflated dialog content, kept for onPrepareDialog and for reading the scroll offset in
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Builds the two managed dialogs. The info dialog wraps the inflated track layout, and both
     * its OK button and cancelling clear showingTrackInfo. The progress dialog is an indeterminate
     * spinner whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch(id) {
            case AUDIO_DIALOG_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // removeDialog is used on every path that ends this dialog, so the next showDialog
            // builds a fresh one and runs onPrepareDialog, which starts the fetch.
            case AUDIO_DIALOG_INFO_PROGRESS:
                progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling drops the fetch and the pending item; without a running task nothing
                // is changed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);

                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(AUDIO_DIALOG_INFO_PROGRESS);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills a dialog each time it is shown. For the info dialog, the artist, album, year, metadata
     * and description sections each show heading, divider and text when their field is non-empty,
     * and hide all three otherwise. For the progress dialog, this is where the fetch of the
     * pending item starts.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case AUDIO_DIALOG_INFO:
                // The view is filled only while the dialog is meant to be showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    View header = null;
                    View line = null;

                    if (title != null) {
                        // An empty or missing title shows the no-title text.
                        title.setText( ((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle));
                    }

                    TextView view = null;

                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);

                    // Each section follows the same rule: heading, divider and text are all
                    // VISIBLE with text present, and all GONE without it.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (view != null)
                            view.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Only the description section restores the saved scroll offset.
                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);

                            if (scroller != null) {
                                // Posting delays the scroll until the new text is laid out, so the
                                // offset is not clamped against an empty scroll range.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }

                break;
            // Runs on each showDialog of the progress dialog, including the one made while
            // restoring after a restart.
            case AUDIO_DIALOG_INFO_PROGRESS:
                final AudioItem item = pendingInfoItem;

                // With nothing pending, the dialog closes itself by posting the removal so it runs
                // after showing finishes.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(AUDIO_DIALOG_INFO_PROGRESS);
                            }
                        });
                    }
                    break;
                }

                // Live streams fetch stream metadata, unless the last failed fetch was for this
                // same URL; then basic info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingInfoItem = item;

                        // Any result other than a metadata object counts as a failure, records the
                        // URL, and still shows the dialog with basic info.
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(Object result) {
                                if (result instanceof ShoutcastMetadata) {
                                    showTrackInfo(item, (ShoutcastMetadata) result);
                                } else {
                                    // Remember the failing stream so it is not queried again.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastMetadata.empty());
                                }
                            }
                        };

                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        infoTask = task;

                        task.execute(item.uri);
                    } else {
                        // The last failed stream is shown without metadata and is not fetched
                        // again.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // For files, tags are read either from a bundled asset or from the remote URI.
                    pendingInfoItem = item;

                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfo(Object result) {
                            // A result that is not an AudioItem falls back to the playlist item's
                            // own title, artist, album and year.
                            final AudioItem tags = result instanceof AudioItem ? (AudioItem) result : item;

                            infoTask = null;
                            pendingInfoItem = null;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(AUDIO_DIALOG_INFO_PROGRESS);

                                    trackInfoTitle = tags.title;
                                    trackInfoArtist = tags.artist;
                                    trackInfoAlbum = tags.album;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(AUDIO_DIALOG_INFO);
                                }
                            });
                        }
                    };

                    // Assets are opened relative to the playlist folder when it has one.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        infoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;

                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
                            // null or empty folder leaves the uri alone.
                            String path = (folder != null && (!"".equals(folder))) ? folder + "/" + uri : uri;

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch(IOException exception) {
                            exception.printStackTrace();

                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(AUDIO_DIALOG_INFO_PROGRESS);

                                        setTrackInfo(item, ShoutcastMetadata.empty());

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(AUDIO_DIALOG_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files are read from their URI by a remote tags task.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        infoTask = task;

                        task.execute(item.uri);
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen candidates come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by the shared checker under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, restores the list scroll,
     * then handles any pending auto-play. Auto-play runs only when the service is still starting,
     * or is paused on a different playlist, so ongoing playback is not interrupted. Without a
     * bound service nothing is consumed, which leaves the request for the service connection.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after each adapter change, since a new playlist can
        // reset it.
        restoreListScroll();


        // Both pending requests are cleared once checked, whether or not a track was played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // Example: the service paused on another screen's playlist counts, while the
                // service paused on this same playlist does not.
                if (audioService.isStarting() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStarting() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so the flag is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays, save it, and
     * broadcast PLAYLIST_EXPANDED or ERROR; the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio572677_PlaylistManager.class);
        // The manager receives an empty playlist through its static slot, carrying id, modes and
        // owner, and fills it from the arrays whose resource ids are sent below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio572677/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleSetting = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // The slot must be filled before the service is started.
        Audio572677_PlaylistManager.setLoadedPlaylist(builder.build());

        // Parallel arrays: the files, titles, descriptions and types entries with the same index
        // describe one track.
        i.putExtra("com.garravel.btsofflinemusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572677_track_files);
        i.putExtra("com.garravel.btsofflinemusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572677_track_titles);
        i.putExtra("com.garravel.btsofflinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572677_track_descriptions);
        i.putExtra("com.garravel.btsofflinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572677_track_types);
        i.putExtra("com.garravel.btsofflinemusic.PlaylistManager.extra.FILENAME", "Audio572677_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        i.putExtra("com.garravel.btsofflinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        // If the menu is not built yet, the animation starts once the refresh item exists.
        startRefreshAnimation();
    }

    private void updateSeekBar() {
        // Looked up again on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only when no title view is cached, no text is
                    // known, or the no_track text is shown, so a title already set from a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getTitle());
                    }

                    // -1 means no known position, and both the bar and the elapsed time show zero.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();

                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The poller is started here only while playing; it stops itself when playback
                    // stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Dragging forwards seeks only while this
                // playlist is the one playing, but always updates the elapsed time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows only while the service plays this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Also records no_track in statusText, which other paths treat as "nothing shown".
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while playing this playlist, play in every
     * other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Saves the dialog state, the pending fetch, and the flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);

        // onCreate reads this value back under the same key, so the two must stay equal.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last saved offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollerView != null) {
                trackInfoScrollY = scrollerView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Restoring is done in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint () {

    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
     */
    private String getSoundTypeName(int type) {
        String result = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // startSetRingtone calls this only with the three supported types.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
    }

    /**
     * Checks in order: a writable mount, a playlist, a valid index, not a live stream, and, for
     * ringtones, a phone device. If all pass, the item, folder and type go to the sound-setting
     * service; each failure shows a long toast instead.
     */
    private void startSetRingtone(int position, int type) {
        boolean canStart = isExternalStorageMounted();

        if (canStart) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item is passed as a parcelable along with the playlist folder, so
                        // the service can locate bundled files.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.garravel.btsofflinemusic.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.garravel.btsofflinemusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        i.putExtra("com.garravel.btsofflinemusic.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the request, asks the user to confirm, and on OK opens the system write-settings
     * screen for this package; onActivityResult continues the request. Cancel or the negative
     * button clears it.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The screen is opened for this app's own package name.
                        intent.setData(Uri.parse("package:com.garravel.btsofflinemusic"));

                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Canceled
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Canceled
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the item at the given position as a sound. The type is one of the *_PERMISSION_REQUEST
     * codes. Without storage permission it asks for it, using the type as the request code and
     * keeping the pending values for onRequestPermissionsResult, then returns. With permission it
     * maps the code to a RingtoneManager type, for example RINGTONE_PERMISSION_REQUEST to
     * TYPE_RINGTONE, starts the request, and clears the pending values.
     */
    private void setAsSound(int type, int position) {
        pendingRingtoneType = type;
        pendingPosition = position;

        // The rationale dialog appears only when the platform says the user should see why the
        // permission is asked.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // See if user needs to be shown additional info
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog answers later, so the request code comes from the
                                // pending field rather than the method argument.
                                ActivityCompat.requestPermissions(Audio572677.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Canceled
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Asking directly leaves the pending values set until the permission result
                // arrives.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

            return;
        }

        // An unknown code starts nothing but still clears the pending values.
        switch (type) {
            case RINGTONE_PERMISSION_REQUEST:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * Continues a sound request after the write-settings screen. Permission is checked again with
     * canWriteSettings instead of trusting resultCode; when granted, setAsSound runs and next
     * checks the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                // Denial drops the pending request.
                boolean granted = canWriteSettings();

                if (granted) {
                    if (pendingRingtoneType != -1 && pendingPosition != -1) {
                        setAsSound(pendingRingtoneType, pendingPosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }

        // Every request code is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the request code back to the sound kind and uses the remembered position; the pending
     * values are cleared afterward in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing here ends the request, so a later result cannot reuse a stale position.
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * The item id is the playlist position and the group picks the action; -1 and unknown groups
     * go to the superclass. Each handled group returns true, even when its action found nothing to
     * do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Items without a position are not row actions.
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Showing the progress dialog starts the fetch from onPrepareDialog, using the pending
            // item set just before.
            case MENU_GROUP_TRACK_INFO_ID:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        pendingInfoItem = audio;
                        showDialog(AUDIO_DIALOG_INFO_PROGRESS);
                    }
                }

                break;
            case MENU_GROUP_RINGTONE_ID:
                // Each sound action first needs the write-settings grant, then setAsSound handles
                // the storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(RINGTONE_PERMISSION_REQUEST, index);
                    } else {
                        requestSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(NOTIFICATION_PERMISSION_REQUEST, index);
                    } else {
                        requestSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(ALARM_PERMISSION_REQUEST, index);
                    } else {
                        requestSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE_ID:
                // Shares the item's description as plain text through the system chooser.
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);

                            // An empty description falls back to the default share text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StringResolver.resolve(this, defaultShareTextId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads a remote, non-live file and plays it once the download ends. A PLAY intent
            // for the playback service, carrying the index, playlist id, manager prefix, title and
            // a playlist load request, is wrapped in a PendingIntent and handed to the cache
            // service with the download.
            case MENU_GROUP_PLAY_OFFLINE_ID:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null && audio.isRemote() && (!audio.type.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code, so the system does not
                        // return an earlier one with the same code and an equal intent but
                        // different extras.
                        int requestCode = RequestCodes.next();
                        String title = audio.title;

                        Intent i = new Intent("com.garravel.btsofflinemusic.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra("com.garravel.btsofflinemusic.extra.TRACK_INDEX", index);
                        i.putExtra("com.garravel.btsofflinemusic.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            i.putExtra("com.garravel.btsofflinemusic.extra.PLAYLIST_ID", playlist.id);

                        i.putExtra("com.garravel.btsofflinemusic.extra.PLAYLIST_MANAGER_PREFIX", Audio572677_PlaylistManager.getPrefix());

                        if (title != null && (!title.isEmpty())) {
                            i.putExtra("com.garravel.btsofflinemusic.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that loads the saved
                        // playlist file through the playlist manager.
                        Intent loadIntent = Audio572677_PlaylistManager.createLoadIntent(this, "Audio572677_playlist.json");

                        i.putExtra("com.garravel.btsofflinemusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, i, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise a
                            // DOWNLOAD intent carries the same autoplay request.
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.garravel.btsofflinemusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garravel.btsofflinemusic.extra.FROM_URI", audio.uri);
                                downloadIntent.putExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download for remote, non-live files only, without autoplay.
            case MENU_GROUP_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null && audio.isRemote() && (!audio.type.isLiveStream())) {
                        // Without a bound cache service, the request is sent as an intent that
                        // starts the service.
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.garravel.btsofflinemusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.garravel.btsofflinemusic.extra.FROM_URI", audio.uri);
                            i.putExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.enqueueDownload(audio.uri);
                        }
                    }
                }
                break;
            // Cancels only items that are QUEUED or DOWNLOADING; the downloader receives the URL,
            // the current time and the open cache file name.
            case MENU_GROUP_CANCEL_DOWNLOAD_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null) {
                        String url = audio.uri;

                        if (audioCacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.CacheState state = audioCacheService.cache.getState(url);

                            // Other states have nothing to cancel.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent i = new Intent("com.garravel.btsofflinemusic.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                i.putExtra("com.garravel.btsofflinemusic.extra.FROM_URI", url);
                                i.putExtra("com.garravel.btsofflinemusic.extra.TIMESTAMP", System.currentTimeMillis());
                                i.putExtra("com.garravel.btsofflinemusic.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(i);
                            }
                        }
                    }
                }
                break;
            // Both play groups start the chosen row.
            case MENU_GROUP_PLAY_ID:
            case MENU_GROUP_PLAY_TRACK_ID:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            // Pause and stop act only on the row that is current in the playlist the service is
            // playing; any other row is ignored.
            case MENU_GROUP_PAUSE_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }

                break;
            case MENU_GROUP_STOP_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }

                break;
            // For the current row of the playing playlist, playback seeks to 0 and the stored
            // progress resets to 0. For any other row only the stored progress resets, and only
            // when the cache service is bound. The list redraws when either happened.
            case MENU_GROUP_RESTART_ID:
                if (audioService != null && playlist != null) {
                    boolean done = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(index), 0);
                        }

                        done = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(index), 0);
                        done = true;
                    }

                    if (done) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the offline copy directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case MENU_GROUP_DELETE_OFFLINE_ID:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.garravel.btsofflinemusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.garravel.btsofflinemusic.extra.FROM_URI", audio.uri);
                            startService(i);
                        } else {
                            audioCacheService.deleteCache(audio.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the row menu. Each entry carries the row position as its item id, so
     * onContextItemSelected knows the row. Invalid positions get no entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Track info is offered only for a row with an item; without one the generic menu
                // title is used.
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(MENU_GROUP_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index. Prev and next go through the service when this playlist is playing, and otherwise
     * only move the local index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service, which takes over from
                    // whatever it was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    if (playlist != null)
                        i.putExtra("com.garravel.btsofflinemusic.extra.TRACK_INDEX", playlist.currentIndex());
                    else
                        i.putExtra("com.garravel.btsofflinemusic.extra.TRACK_INDEX", 0);

                    i.putExtra("com.garravel.btsofflinemusic.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev and next only move the highlighted row
                // without playing.
                if (isCurrentPlaylistActive()) {
                    Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    // MANUAL is given as the advance reason.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next repeat mode and shows its toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for later messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to the loaded playlist, which is reshuffled when shuffle is turned
     * on, and to the service's playlist. It then updates the indicator, stores the preference and
     * shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on always produces a new order for the loaded playlist.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service copies the loaded playlist's shuffled order when its item list is empty
            // or the same size. For example, 12 loaded items and 12 service items share one order,
            // while 10 service items get their own shuffle.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse the shuffled order of the loaded playlist when it fits
                boolean shuffleNeeded = true;

                // The copy is a new list, so later changes to one order do not touch the other.
                if (playlist != null && playlist.shuffledItems != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                            playlist.shuffledItems.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        shuffleNeeded = false;
                    }
                }

                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator(shuffleMode);

        // The choice is stored so getShuffleMode returns it on later starts.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(SHUFFLE_PREF_ID, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to the playlist, redraws the indicator, stores
     * the preference, and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_PREF_ID, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current icon and only switches it to the active color.
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with its own icon.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Makes the position current, then, if the adapter has an item there and the service is bound,
     * hands this playlist to the service and sends PLAY with that index. The bind is made again if
     * not yet connected; otherwise the controls are refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Requires recyclerView, which onCreate sets.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // Without an item or a bound service only the local current index changes.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.garravel.btsofflinemusic.extra.TRACK_INDEX", position);
            startService(i);

            // Clearing the cached title view lets updateSeekBar take the service's title for the
            // new track.
            trackTitleView = null;

            // If the service is not connected yet, the same PLAY intent is used for binding, and
            // the connection callback refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Plays the tapped row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stops the blink and leaves the elapsed time visible; without a time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE); // use VISIBLE instead of GONE to make sure it is visible
        }
    }

    /**
     * Inflates the list menu. Share becomes an always-shown icon or is removed, and refresh is
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuEnabled decides whether the share item exists at all.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so the animation can put a progress bar on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the animation was started before the action was ready, restart it now.
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Hands a newly loaded playlist to the playback service while keeping the track it is on. If
     * the service holds a different playlist that matches the loaded one, the service's current
     * item is located in the loaded list and made current there, and the player state is copied
     * over. A service playlist that does not match stops the handover. A service without a
     * playlist adopts the loaded one directly.
     */
    private void syncPlayingPlaylistWithLoaded(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The same object, or an equal playlist, needs no index search.
                boolean equal = (playlist == servicePlaylist) || servicePlaylist.equals(playlist);

                if (!equal) {
                    // A service playing another screen's playlist keeps it.
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }

                    // The service's own index is kept when it still points to the item the service
                    // is playing; otherwise the item is searched in the loaded list.
                    int index = servicePlaylist.currentIndex();

                    // Example: service index 3 holds the playing item, so the loaded playlist also
                    // gets index 3. With index -1, the playing item is looked for by equality and
                    // then by URL.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;

                        if (currentItem != null) {
                            // Find the item in the loaded list, falling back to matching the URL only.
                            if (loaded.items != null) {
                                for (int i = 0, count = loaded.items.size(); i < count; ++i) {
                                    if (currentItem.equals(loaded.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // The URL fallback ignores case, for example when an item was rebuilt
                            // with other fields.
                            if (index == -1) {
                                String mediaUrl = currentItem.uri;

                                if (loaded.items != null && mediaUrl != null) {
                                    for (int i = 0, count = loaded.items.size(); i < count; ++i) {
                                        if (mediaUrl.equalsIgnoreCase(loaded.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that was not found (-1) leaves the loaded playlist's index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service holds a playlist, including in
                // the equal case.
                loaded.playerState = audioService.getState();
            }

            // The service always ends up with the loaded playlist unless the mismatch above
            // returned early.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds share text of the form "Title (Artist, Album, Year) url", leaving out missing parts
     * and their separators, then wraps it in the listening_to string. For example, a title "Song"
     * with only an album "Live" and a URL gives "Song (Live) " followed by the URL.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean itemHasArtist = item.artist != null && item.artist.length() > 0;
                boolean itemHasAlbum = item.album != null && item.album.length() > 0;
                boolean itemHasYear = item.year != null && item.year.length() > 0;

                // Parentheses appear only when at least one of artist, album and year is present.
                if (itemHasArtist || itemHasAlbum || itemHasYear) {
                    message = item.title + " (";

                    if (itemHasArtist) {
                        message = message + item.artist;

                        if (itemHasAlbum) {
                            message = message + ", ";
                        }
                    }

                    if (itemHasAlbum) {
                        message = message + item.album;
                    }

                    if (itemHasYear) {
                        if (itemHasArtist || itemHasAlbum) {
                            message = message + ", ";
                        }

                        message = message + item.year;
                    }

                    message = message + ")";
                } else {
                    message = item.title;
                }

                // The URL is appended only when the item reports one.
                if (item.hasUrl()) {
                    if (message.length() > 0)
                        message = message + " ";

                    message = message + item.uri;
                }
            } else {
                // Untitled items use the URI alone.
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // Even an empty message is wrapped, so the result is the listening_to text with an empty
        // argument.
        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * Handles the options menu. Most handled items return true; anything left unprocessed goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // This item always reports that there is no current track.
            case R.id.goto_current_track: {
                processed = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Refresh saves the scroll position, then rebuilds the playlist from resources through
            // the manager.
            case R.id.refresh:
                processed = true;

                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all: {
                // The repeat items count as handled only when a playlist exists.
                processed = playlist != null;

                if (processed)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                break;
            }
            case R.id.repeat_mode_off: {
                processed = playlist != null;

                if (processed) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                break;
            }
            case R.id.repeat_mode_single: {
                processed = playlist != null;

                if (processed)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                break;
            }
            // Shares the service's current title and URL when it has a track, else the playlist's
            // current item, else the default text.
            case R.id.share: {
                processed = true;

                String message = "";

                // The service's title is skipped when it is the no_track text.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0 && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.hasUrl()) {
                        if (message.length() > 0)
                            message = message + " ";

                        message = message + current.uri;
                    }
                } else {
                    // Index -1 means no current item, and the message stays empty.
                    if (playlist != null) {
                        int index = playlist.currentIndex();

                        if (index != -1)
                            message = describeItem(playlist.currentItem());
                    }
                }

                // An empty message falls back to the default share text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,  StringResolver.resolve(this, defaultShareTextId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sendIntent);

                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                processed = true;

                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                break;
            }
            default:
                break;
        }

        if (processed)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenu != null) {
            SubMenu submenu = shuffleModeMenu.getSubMenu();

            if (submenu != null) {
                // Only SEQUENTIAL maps to the off entry; any other shuffle mode checks the on
                // entry.
                int itemID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = submenu.findItem(itemID);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemID = R.id.repeat_mode_off;

                // Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = submenu.findItem(itemID);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The labels below identify this screen's type and title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572677_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls and the list, restores saved state, reads the auto-play track from the
     * launch intent, then gets a playlist: load a saved one, build one from resources, or wait for
     * manager work already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for registering and unregistering all four receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        ViewStub placeholder;

        setToolbarTitle(R.string.Audio572677_activity_title);

        // The controls bar is a stub replaced by the music_controls layout; it is hidden if
        // inflation yields nothing.
        placeholder = findViewById(R.id.music_controls);

        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            placeholder.setInflatedId(View.NO_ID);
            if (placeholder.inflate() == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }


        // recyclerView is assumed present; later methods use it without checks.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept so the scroll position can be saved and restored.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the field survives only for this instance.
        if (defaultShareTextId == -1) {
            defaultShareTextId = StringResolver.defaultTextId(this);
        }

        boolean trackInfoPending;

        // Restores what onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was in progress counts as pending track info even if the dialog was not
            // showing.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent checkIntent = getIntent();

        // A restart keeps the launch intent, so only a fresh start takes its track.
        if (checkIntent != null && savedInstanceState == null) {
            // The "fromNotification" extra is read but does not change anything.
            autoPlayTrack = checkIntent.getIntExtra("AutoPlayTrack", -1);
            checkIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is not requested on create.
        autoPlayPending = false;

        // If previous load and/or expand is still in progress, do not try to load or expand.
        if (!Audio572677_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether a save file exists decides between loading and building.
            playlistExpandable = Playlist.hasSaved(this);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Saved playlists are reused for up to one day unless track info is being restored.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;

                // Example: a normal start asks for a playlist no older than one day, while
                // restoring track info passes 0.
                loadPlaylist(maxAgeMillis);
            } else {
                // Playlist has no save file yet. Build it from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio572677/playlist_0";
                builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;

                Resources resources = getResources();

                // The four arrays must line up by index.
                String[] files = resources.getStringArray(R.array.Audio572677_track_files);
                String[] titles = resources.getStringArray(R.array.Audio572677_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio572677_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio572677_track_types);

                builder.items = null;
                builder.buildState = Playlist.PlaylistBuilder.BuildState.BUILDING;

                boolean cancelled = false;

                // The arrays must all be present with equal lengths; otherwise items stays null
                // and the playlist is built without items. For example, 10 files with 9 titles
                // give no items.
                if (files != null && titles != null && descriptions != null && types != null &&
                        files.length == titles.length &&
                        files.length == descriptions.length &&
                        files.length == types.length) {
                    builder.items = new ArrayList<>(files.length);

                    for (int i = 0, count = files.length; i < count; ++i) {
                        if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                            cancelled = true;
                            break;
                        }

                        String file = files[i];
                        // valueOf throws IllegalArgumentException if a type entry is not an
                        // AudioType constant name.
                        AudioItem.AudioType type = AudioItem.AudioType.valueOf(types[i]);

                        AudioItem.AudioItemBuilder aib = new AudioItem.AudioItemBuilder();

                        aib.file = file;
                        aib.title = titles[i];
                        aib.description = descriptions[i];
                        aib.type = type;

                        AudioItem audioItem = aib.build();
                        builder.items.add(audioItem);
                    }
                }

                // Only a finished build gets a creation time and the COMPLETE state.
                if (!cancelled) {
                    builder.createdAt = System.currentTimeMillis();
                    builder.buildState = Playlist.PlaylistBuilder.BuildState.COMPLETE;
                }

                // The built playlist takes its modes from the stored preferences.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleSetting = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                // This playlist is used directly, without a round trip through the manager.
                playlist = builder.build();

                // The list is filled first, then the playlist is saved so later starts can load
                // it.
                refreshPlaylistAdapter();
                savePlaylist();
            }
        } else {
            if (savedInstanceState == null) {
                // On a restart the saved flags are kept; only a fresh start reads them again from
                // the save file.
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }

            // If expand in progress, start the refresh action animation once the action is ready
            if (Audio572677_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad helper fills the content ad container.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);

        // The display rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme's accent until a swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Marks a configuration change; onPause clears the flag on the next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private TextView currentTimeView;

    /**
     * Looked up lazily and kept for the activity's lifetime; onStop does not clear it, unlike the
     * title view and seek bar.
     */
    private TextView currentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        return currentTimeView;
    }

    private TextView totalTimeView;

    /**
     * Does nothing while the time view is missing.
     */
    private void setCurrentTimeText(String text) {
        TextView view = currentTimeView();

        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * The total time view is looked up lazily in the same way.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private TextView trackTitleView;

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * compared.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Saves the scroll position and current track every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only when a saved playlist exists: resets the ad helper and refreshes the playlist according
     * to the manager's last status. EXPANDED rebuilds from resources, SAVED reloads if the file is
     * under a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            // The last status reported by the manager is read from its stored state.
            PlaylistStatus status = Audio572677_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A delayed ad load fills the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);
    }

    /**
     * Cancels any running details fetch and drops the service reference; the bindings were already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        // Clearing the reference makes later callbacks treat the service as unbound.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the playlist, cancels the reconcile pass, unbinds both services, unregisters all
     * receivers, and drops cached views, in that order.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding, so two writes of
        // the same file do not overlap.
        if (playlistExpandable && (!Audio572677_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancelling stops the pass between items and skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so onStart binds again. A bind still waiting for its connection, or
        // whose service disconnected, is released too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache service is unbound only when a bind was accepted.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // After unregistering, the field is cleared so onStart registers a new receiver.
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // onStart and later lookups fetch these views again.
        trackTitleView = null;
        seekBar = null;

        // Also clears the pending animation flag.
        stopRefreshAnimation();
    }

    /**
     * Reads the streaming mode, binds both services unless already bound or pending, registers
     * each receiver once, and shows the controls' current state.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The streaming preference may have changed while the activity was stopped.
        streamingMode = PodcastPreferences.getStreamingMode(this);

        // Guards against a second bind while the first connection is still pending.
        if ( (! serviceBound) && (! bindRequested) ) {
            bindRequested = true;

            Intent i = new Intent("com.garravel.btsofflinemusic.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.garravel.btsofflinemusic.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed, and the START intent carries player
            // type 0.
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent i = new Intent("com.garravel.btsofflinemusic.AudioCache.action.START", null, this, AudioCacheService.class);
            // A failed bind leaves cacheBound false, so the next onStart tries again and onStop
            // does not unbind.
            cacheBound = bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers the playback service's state, now-playing text, position, track change
        // and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.btsofflinemusic.broadcast.STATE_CHANGED");

            filter.addAction("com.garravel.btsofflinemusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garravel.btsofflinemusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.garravel.btsofflinemusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.garravel.btsofflinemusic.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.btsofflinemusic.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.garravel.btsofflinemusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The filter covers every answer the playlist manager sends.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garravel.btsofflinemusic.Audio572677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // The filter covers cache status changes and the cache-loaded notice.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garravel.btsofflinemusic.AudioCache.broadcast.STATUS_CHANGE");

            filter.addAction("com.garravel.btsofflinemusic.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(audioCacheReceiver, filter);
        }

        // Before the service connects, this shows the idle controls: a disabled bar, zero times
        // and the no_track title.
        updateSeekBar();
    }
}
