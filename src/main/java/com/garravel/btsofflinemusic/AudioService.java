package com.garravel.btsofflinemusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Commands arrive as intents (see the
 * get*Action methods); every change is reported through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Starting lasts from creation until the first play command.
     */
    public enum PlaybackState {
        Starting,
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.garravel.btsofflinemusic.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.garravel.btsofflinemusic.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.garravel.btsofflinemusic.extra.";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    /**
     * Status extra of the playlist manager's broadcasts; its prefix is not the manager's
     * broadcast prefix.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.garravel.btsofflinemusic.PlaylistManager.extra.STATUS";

    /**
     * Only one kind of player exists.
     */
    private static final int PLAYER_TYPE = 0;

    /**
     * The running instance, so the playlist manager's worker thread can reach it. Set in onCreate
     * and cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Track played by the START command when autoStart is set.
     */
    public int startIndex;

    private PlaybackState state = PlaybackState.Starting;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoStart = true;

    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean prepared;
    private boolean streaming;
    private boolean startWhenPrepared;

    /**
     * Position requested by seekTo while preparing; -1 when none.
     */
    private int pendingSeek = -1;

    /**
     * A play request waiting for its playlist to be loaded; pendingPlaylistId is null when none.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver playlistManagerReceiver;

    private Handler handler;

    /**
     * Gives up a pending play request when the playlist manager could not load its playlist.
     * STALE is ignored: only a load with an age limit reports it, and the load intent sets none.
     */
    private class PlaylistManagerReceiver extends BroadcastReceiver {
        private final String notLoadedAction;
        private final String errorAction;

        PlaylistManagerReceiver(String prefix) {
            notLoadedAction = prefix + "broadcast.PLAYLIST_NOT_LOADED";
            errorAction = prefix + "broadcast.ERROR";
        }

        IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter(notLoadedAction);
            filter.addAction(errorAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_STATUS);
            boolean failed = false;

            if (notLoadedAction.equals(action)) {
                failed = !PlaylistStatus.STALE.name().equals(status);
            } else if (errorAction.equals(action)) {
                failed = PlaylistStatus.ERROR_LOADING.name().equals(status)
                        || PlaylistStatus.CANCELLED_LOADING.name().equals(status);
            }

            if (failed && pendingPlaylistId != null) {
                String title = pendingTitle;
                cancelPendingPlaylist();
                stopPlayback();
                broadcastError(title);
            }
        }
    }

    /**
     * Called by the playlist manager, possibly on its worker thread, when a saved playlist was
     * loaded.
     */
    public static void playlistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * Called by the playlist manager, possibly on its worker thread, when a playlist was expanded
     * from the resource arrays.
     */
    public static void playlistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * Hands the playlist to the running instance on the main thread, where the player lives.
     */
    private static void deliverPlaylist(final Playlist available) {
        final AudioService service = instance;

        if (service == null || available == null) {
            return;
        }

        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                // The service may have been destroyed while this was queued.
                if (instance == service) {
                    service.onPlaylistAvailable(available);
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            service.handler.post(delivery);
        }
    }

    /**
     * A pending play request for this playlist is carried out. Otherwise the playlist replaces a
     * matching one while nothing plays, keeping the current track.
     */
    private void onPlaylistAvailable(Playlist available) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(available.id)) {
            int index = pendingTrackIndex;
            String title = pendingTitle;
            cancelPendingPlaylist();

            playlist = available;

            if (available.isValidIndex(index)) {
                available.setCurrentIndex(index);
                AudioItem item = available.currentItem();

                if (item != null) {
                    prepareItem(item, startWhenPrepared);
                    return;
                }
            }

            stopPlayback();
            broadcastError(title);
            return;
        }

        // An empty playlist (such as the seed of an expansion) is never adopted.
        if (playlist != null && playlist != available && playlist.matches(available)
                && available.size() > 0
                && state != PlaybackState.Playing && state != PlaybackState.Preparing) {
            int index = indexOf(available, currentItem != null ? currentItem : playlist.currentItem());

            if (index == -1 && available.isValidIndex(playlist.currentIndex())) {
                index = playlist.currentIndex();
            }

            if (index != -1) {
                available.setCurrentIndex(index);
            }

            playlist = available;
        }
    }

    /**
     * Index of the item with the same uri, or -1.
     */
    private static int indexOf(Playlist list, AudioItem item) {
        if (item != null) {
            for (int i = 0, count = list.size(); i < count; ++i) {
                if (AudioItem.isSame(list.getItem(i), item)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler(Looper.getMainLooper());

        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            start();
        }

        return new AudioBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                cancelPendingPlaylist();
                stopPlayback();
            } else if (ACTION_PREV.equals(action)) {
                previous();
            } else if (ACTION_NEXT.equals(action)) {
                next();
            } else if (ACTION_START.equals(action)) {
                start();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }

        cancelPendingPlaylist();

        if (prepared) {
            savePosition(CacheItem.CacheState.STOPPED);
        }

        releasePlayer();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether the START command plays startIndex on its own. Play commands always play.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The track loaded last, or null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while the track is played from its URL rather than from a file or an asset.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isStarting() {
        return state == PlaybackState.Starting;
    }

    /**
     * True while a track is prepared or being prepared.
     */
    public boolean hasTrack() {
        return currentItem != null && player != null
                && (prepared || state == PlaybackState.Preparing);
    }

    public String getTitle() {
        if (currentItem != null && currentItem.title != null) {
            return currentItem.title;
        }

        return "";
    }

    /**
     * Duration in ms of the prepared track; 0 when unknown (also for live streams).
     */
    public int getDuration() {
        if (player != null && prepared) {
            int duration = player.getDuration();

            if (duration > 0) {
                return duration;
            }
        }

        return 0;
    }

    /**
     * Position in ms of the prepared track; -1 when none.
     */
    public int getPosition() {
        if (player != null && prepared) {
            return player.getCurrentPosition();
        }

        return -1;
    }

    /**
     * Seeks the prepared track, or remembers the position for the track being prepared.
     */
    public void seekTo(int ms) {
        if (ms < 0) {
            ms = 0;
        }

        if (player != null && prepared) {
            player.seekTo(ms);
        } else if (player != null && state == PlaybackState.Preparing) {
            pendingSeek = ms;
        } else {
            return;
        }

        Intent intent = createBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * START plays startIndex (else the playlist's current track) when autoStart is set, a playlist
     * is set and nothing is loaded.
     */
    private void start() {
        if (autoStart && playlist != null
                && (state == PlaybackState.Starting || state == PlaybackState.Stopped)) {
            int index = playlist.isValidIndex(startIndex) ? startIndex : playlist.currentIndex();

            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
                playCurrent();
            }
        }
    }

    /**
     * PLAY: with a track index that track is selected and played, unless it is the loaded track,
     * which is resumed when paused and left alone while playing or preparing. Without an index
     * the loaded track is resumed, or the playlist's current track is played. When the intent
     * names another playlist and carries a load intent, the playlist is loaded first.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        cancelPendingPlaylist();

        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                    intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            return;
        }

        if (playlist == null || !playlist.isValidIndex(index)) {
            // Without a track index the loaded track goes on.
            if (hasTrack()) {
                resume();
                return;
            }

            if (playlist == null) {
                // Nothing to play.
                stopPlayback();
                return;
            }

            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : startIndex;

            if (!playlist.isValidIndex(index)) {
                stopPlayback();
                return;
            }
        }

        playlist.setCurrentIndex(index);

        if (hasTrack() && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            resume();
        } else {
            playCurrent();
        }
    }

    /**
     * Resumes the loaded track: starts it when paused, starts it once prepared while preparing.
     */
    private void resume() {
        if (state == PlaybackState.Paused && player != null && prepared) {
            player.start();
            savePosition(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Preparing) {
            startWhenPrepared = true;
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null && prepared) {
            player.pause();
            savePosition(CacheItem.CacheState.PAUSED);
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The track, or the playlist it waits for, is then prepared without starting.
            startWhenPrepared = false;
        }
    }

    private void previous() {
        if (playlist != null) {
            cancelPendingPlaylist();

            if (!playlist.previous()) {
                stopPlayback();
            } else if (isIdle()) {
                setState(state);
            } else {
                playCurrent();
            }
        }
    }

    private void next() {
        if (playlist != null) {
            cancelPendingPlaylist();

            if (!playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                stopPlayback();
            } else if (isIdle()) {
                setState(state);
            } else {
                playCurrent();
            }
        }
    }

    /**
     * While stopped (or not yet started) previous and next only move the current track; the
     * repeated state broadcast lets the clients redraw the selection.
     */
    private boolean isIdle() {
        return state == PlaybackState.Stopped || state == PlaybackState.Starting;
    }

    private void playCurrent() {
        AudioItem item = (playlist != null) ? playlist.currentItem() : null;

        if (item != null) {
            prepareItem(item, true);
        } else {
            stopPlayback();
        }
    }

    /**
     * Releases any loaded track and prepares the item asynchronously; onPrepared starts it when
     * start is set.
     */
    private void prepareItem(AudioItem item, boolean start) {
        if (prepared) {
            savePosition(CacheItem.CacheState.STOPPED);
        }

        releasePlayer();

        boolean trackChanged = (currentItem == null) || !AudioItem.isSame(currentItem, item);

        currentItem = item;
        startWhenPrepared = start;
        streaming = false;
        pendingSeek = -1;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        if (trackChanged) {
            broadcast(createBroadcast(BROADCAST_TRACK_CHANGED));
        }

        setState(PlaybackState.Preparing);
        broadcastNowPlayingText(getTitle());

        try {
            setDataSource(player, item);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * A live stream and a remote track not kept offline are streamed from their URL; a remote
     * track kept offline plays its cached file; anything else is an asset under the playlist's
     * folder.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        String uri = item.uri != null ? item.uri : "";

        if (isLiveStream(item)) {
            streaming = true;
            mp.setDataSource(uri);
        } else if (item.isRemote()) {
            String cachedPath = AudioCacheMap.offlineCopy(uri);

            if (cachedPath != null) {
                mp.setDataSource(cachedPath);
            } else {
                streaming = true;
                mp.setDataSource(uri);
            }
        } else {
            String folder = (playlist != null) ? playlist.folder : null;
            String path = (folder != null && (!"".equals(folder))) ? folder + "/" + uri : uri;

            AssetFileDescriptor afd = getAssets().openFd(path);

            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }

        prepared = true;

        // A seek requested while preparing wins over the saved position of a remote track.
        int position = pendingSeek;
        pendingSeek = -1;

        if (position < 0) {
            position = getSavedPosition(currentItem);
        }

        int duration = mp.getDuration();

        if (position > 0 && (duration <= 0 || position < duration)) {
            mp.seekTo(position);
        }

        if (startWhenPrepared) {
            mp.start();
            savePosition(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            setState(PlaybackState.Playing);
        } else {
            savePosition(CacheItem.CacheState.PAUSED);
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Advances as the playlist's repeat and shuffle modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }

        // A finished track starts from the beginning next time.
        saveProgress(currentItem, 0, CacheItem.CacheState.STOPPED);
        releasePlayer();

        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playCurrent();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }

        // Handled, so no completion follows.
        return true;
    }

    /**
     * Stops after a track could not be played and reports it. The error comes after the state,
     * so the stop does not clear the message from the title.
     */
    private void fail() {
        String title = getTitle();

        if (title.length() == 0 && currentItem != null && currentItem.uri != null) {
            title = currentItem.uri;
        }

        releasePlayer();
        stopPlayback();
        broadcastError(title);
    }

    /**
     * Stops and releases the player, saving the position of a remote track first.
     */
    private void stopPlayback() {
        if (prepared) {
            savePosition(CacheItem.CacheState.STOPPED);
        }

        releasePlayer();
        streaming = false;
        startWhenPrepared = false;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        MediaPlayer mp = player;

        player = null;
        prepared = false;
        pendingSeek = -1;

        if (mp != null) {
            mp.release();
        }
    }

    /**
     * Asks the playlist manager to load the playlist and plays the track once playlistLoaded
     * hands it over.
     */
    private void requestPlaylist(String playlistId, int index, String title, String managerPrefix,
            PendingIntent loadIntent) {
        if (prepared) {
            savePosition(CacheItem.CacheState.STOPPED);
        }

        releasePlayer();
        streaming = false;

        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        startWhenPrepared = true;

        if (managerPrefix != null && managerPrefix.length() > 0) {
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver(managerPrefix);
            playlistManagerReceiver = receiver;
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.createFilter());
        }

        setState(PlaybackState.Preparing);
        broadcastNowPlayingText(title != null ? title : "");

        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            cancelPendingPlaylist();
            stopPlayback();
            broadcastError(title);
        }
    }

    private void cancelPendingPlaylist() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;

        if (playlistManagerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private static boolean isLiveStream(AudioItem item) {
        return item.type != null && item.type.isLiveStream();
    }

    /**
     * Remote tracks other than live streams keep their position in the cache.
     */
    private static boolean keepsPosition(AudioItem item) {
        return item != null && item.uri != null && item.isRemote() && !isLiveStream(item);
    }

    private static int getSavedPosition(AudioItem item) {
        if (keepsPosition(item)) {
            AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILENAME);

            if (cache != null) {
                CacheItem cacheItem = cache.getItem(item.uri);

                if (cacheItem != null && cacheItem.progress > 0) {
                    return cacheItem.progress;
                }
            }
        }

        return 0;
    }

    /**
     * Saves the position of the prepared track.
     */
    private void savePosition(CacheItem.CacheState cacheState) {
        if (player != null && prepared) {
            saveProgress(currentItem, player.getCurrentPosition(), cacheState);
        }
    }

    private static void saveProgress(AudioItem item, int position, CacheItem.CacheState cacheState) {
        if (keepsPosition(item)) {
            AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SHARED_FILENAME);

            if (cache != null) {
                cache.setProgressAndStatus(item.uri, position, cacheState);
            }
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;

        Intent intent = createBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = createBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String title) {
        Intent intent = createBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title != null ? title : ""));
        broadcast(intent);
    }

    /**
     * Sends the intent as a local broadcast.
     */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent createBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
