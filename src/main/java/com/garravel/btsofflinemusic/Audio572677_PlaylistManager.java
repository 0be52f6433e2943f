/*
 * An IntentService that does playlist work on its worker thread, one queued intent at a time,
 * chosen by the intent's action: load a playlist from a file, expand the held playlist with tracks
 * from string-array resources, save it to a file, or cancel. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can report
 * progress to other components without a service instance. Outcomes go out as local broadcasts
 * carrying filename, playlist id or status extras. The static loadedPlaylist is shared by load,
 * expand and save, so expand and save only have input after a successful load or a
 * setLoadedPlaylist call. Cancel requests arrive through onStartCommand on the main thread and set
 * flags that the worker checks after each step.
 */
package com.garravel.btsofflinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service class loading, expanding and saving playlists in the
 * background
 *
 * @see IntentService
 */
public class Audio572677_PlaylistManager extends IntentService {
    /**
     * Root for both the action names and the broadcast names, so receivers filter on these full
     * strings.
     */
    private static final String PREFIX = "com.garravel.btsofflinemusic.Audio572677.PlaylistManager.";
    /**
     * Private preferences file holding only the latest status, written by writeStatus and read
     * back by readStatus.
     */
    private static final String PREFS_NAME = "com.garravel.btsofflinemusic.Audio572677.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String ACTION_PREFIX = PREFIX;
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String NOTIFICATION_PREFIX = PREFIX
            + "broadcast.";
    private static final String NOTIFICATION_PLAYLIST_LOADED = NOTIFICATION_PREFIX
            + "PLAYLIST_LOADED";
    private static final String NOTIFICATION_PLAYLIST_NOT_LOADED = NOTIFICATION_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String NOTIFICATION_PLAYLIST_EXPANDED = NOTIFICATION_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String NOTIFICATION_PLAYLIST_SAVED = NOTIFICATION_PREFIX
            + "PLAYLIST_SAVED";
    private static final String NOTIFICATION_PLAYLIST_ERROR = NOTIFICATION_PREFIX
            + "ERROR";
    /**
     * Extras use their own prefix, which differs from PREFIX, so senders and receivers must use
     * these constants rather than rebuild the names.
     */
    private static final String EXTRA_PREFIX = "com.garravel.btsofflinemusic.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


    /**
     * Static so the playlist outlives a single service instance, which ends once its queue is
     * drained; it stays set for as long as the process lives.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and polled by the worker during load and expand.
     */
    private volatile boolean cancelled;
    /**
     * The store and expander of the job in progress, kept so that a cancel request or onDestroy
     * can reach them from the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio572677_PlaylistManager() {
        super("Audio572677_PlaylistManager");
    }

    /**
     * A max age of 0 tells loadPlaylist to accept the file however old it is; an intent without
     * this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio572677_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the store loaded without throwing, was not cancelled, did not
     * end FAILED and is young enough; every other path returns null with the reason left in
     * status. A cancelled store changes nothing, leaving LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before loading, so the age is measured from when the load began rather
                // than from when it finished.
                final long start = System.currentTimeMillis();
                store.load(this, filename);
                // A store that ends FAILED without throwing is a loading error too.
                if (!store.isCancelled()
                        && Playlist.PlaylistStore.StoreState.FAILED != store.state) {
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp two days
                    // before start, age is 172,800,000, over the limit, so the result is STALE and
                    // null. A timestamp after start gives a negative age, which is also STALE
                    // whenever a limit is set.
                    final long age = start - store.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0
                            && age <= maxAgeMillisecs)) {
                        playlist = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts.
                        AudioService.playlistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (Playlist.PlaylistStore.StoreState.FAILED == store.state)
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first, or
                // a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the most recent status from preferences, or PlaylistStatus.UNKNOWN
     *
     * @param context
     * @return the most recent status or PlaylistStatus.UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Without a stored key the result is UNKNOWN; a stored string that names no constant makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code hand over the playlist that a later EXPAND or SAVE works on, without a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only success returns early with SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is what broadcastError and the not-loaded broadcast read, so setStatus must come
     * before them.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREFS_KEY_STATUS,
                newStatus);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(NOTIFICATION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key,
                        status.name());
                // commit writes synchronously, so the status is already stored when the broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(NOTIFICATION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so the setStatus call just before each broadcastError decides what
        // receivers see.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component; the value stays until the next setStatus, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while saving, so a save is not cut short; otherwise a store or
        // expander that is still pending or running is marked cancelled so its work can stop.
        if (status != PlaylistStatus.SAVING && store != null)
            if (Playlist.PlaylistStore.StoreState.PENDING == store.state
                    || Playlist.PlaylistStore.StoreState.RUNNING == store.state)
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        if (expander != null)
            if (Playlist.PlaylistExpander.ExpanderState.PENDING == expander.state
                    || Playlist.PlaylistExpander.ExpanderState.RUNNING == expander.state)
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Cancellation is checked before success, so a playlist that finished loading
                    // after a cancel request is still reported as CANCELLED_LOADING and not
                    // published.
                    if (cancelled
                            || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent intentSent = new Intent();
                        intentSent.setAction(NOTIFICATION_PLAYLIST_LOADED);
                        intentSent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                        // already sees the new playlist.
                        loadedPlaylist = playlist;
                        intentSent.putExtra(EXTRA_FILENAME, filename);
                        intentSent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intentSent);
                    } else {
                        Intent intentSent = new Intent();
                        intentSent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                        intentSent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intentSent.putExtra(EXTRA_STATUS, status.name());
                        intentSent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(intentSent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever playlist the last load, expand or setLoadedPlaylist
                // left behind; with none it reports ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                if (null != playlist) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The current track, repeat and shuffle modes and position are
                                // copied so the expanded playlist resumes where the old one was.
                                expander.currentTrack = playlist.currentTrack;
                                expander.repeat = playlist.repeatMode;
                                expander.shuffle = playlist.shuffleMode;
                                expander.position = playlist.position;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancelled expander wins over a finished result, so the expanded playlist
                    // is neither published nor saved.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expandedPlaylist);
                        Intent intentSent = new Intent();
                        intentSent
                                .setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                        intentSent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced before the broadcast, so receivers and a
                        // following SAVE see the expanded version.
                        loadedPlaylist = expandedPlaylist;
                        intentSent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(intentSent);
                        // The save runs only after the expanded broadcast, so receivers get
                        // EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else if (!cancelled) {
                        // When the cancelled flag was already set, the earlier branch has
                        // broadcast CANCELLED_EXPANDING, so no second error is sent.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again before its own checks; a null loadedPlaylist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action))
                ; // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, not in queue order, so a cancel takes effect
     * while a job is still running; the flag stays set for the rest of this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any store or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
