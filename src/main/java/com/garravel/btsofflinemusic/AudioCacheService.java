/*
 * Owns the in-memory audio cache map for the current cache file and drives downloads, saves and
 * loads by starting FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater with
 * intents. Those services report back over LocalBroadcastManager to four inner receivers
 * registered in onCreate. The receivers update the map, the pending-key set and the active
 * download count, then rebroadcast AudioCache.broadcast.* events for clients. Map status changes
 * stamp lastChangeTime and confirmed saves move lastSaveTime, and saveIfChanged compares the two.
 * A static registry keyed by filename holds maps that startSave registers and that getCache looks
 * up. Foreground mode starts with each started download and ends when the active count falls to
 * zero.
 */
package com.garravel.btsofflinemusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements
        AudioCacheControl {
    /**
     * Shared by every instance in the process and created lazily by registerCache, so it is null
     * until the first registration and getCache returns null before then. ConcurrentHashMap
     * rejects null keys and values, which registerCache avoids by checking the filename and
     * turning a null map into a remove.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The map in use now. switchCache and a merge load replace it, and onDestroy sets it to null,
     * which is why every public accessor below checks it for null first.
     */
    AudioCacheMap cache;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Captured when a save starts and copied into lastSaveTime only when the saver confirms that
     * save.
     */
    private long saveStartTime;
    /**
     * Name of the file the current map belongs to. An empty name makes startSave and startLoad do
     * nothing. It is also stamped into download intents so that downloader broadcasts can be
     * matched back to this cache.
     */
    String currentFilename = "";
    /**
     * File a save is running for, or "" when no save is running. startSave skips a save for the
     * name held here, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * File a load is running for, or "" when idle. Cancel and error results from the loader are
     * accepted only for this name.
     */
    private String loadingFilename;
    /**
     * When not empty, the saver receiver starts a load for this file once the running save ends in
     * any way, then clears the field.
     */
    private String queuedLoadFilename = "";
    /**
     * Optional outside listener. It is called after the status broadcast has gone out.
     */
    private AudioCacheControl.StatusListener statusListener;
    /**
     * Keys with a download in flight. The set is null rather than empty, and every path that
     * removes a key sets it back to null once empty, so other code tests it through isPending.
     */
    private Set<String> pendingUrls;
    LocalBroadcastManager broadcaster;
    /**
     * Raised by showForegroundNotification and lowered by each terminal broadcast for a pending
     * key. It is clamped at zero, and reaching zero saves and leaves foreground mode.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes only the text and the progress bar of
     * the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Called by a map when it evicts an entry, with the key and its file path. A failed delete
     * becomes an error broadcast that carries a formatted message naming the path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String from, String to, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorFor(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Installed on whichever map is current. Every status change counts as an unsaved change
     * because it stamps lastChangeTime, so a later saveIfChanged writes it out.
     */
    private AudioCacheControl.StatusListener mapStatusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garravel.btsofflinemusic.extra.STATUS", status.name());
            intent.putExtra("com.garravel.btsofflinemusic.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Counts the download first, then enters foreground under the same notification id every time.
     * Three downloads give a count of 3 and a single notification, replaced on each call.
     */
    private void showForegroundNotification(Notification notification) {
        ++(this.activeDownloads);
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Builds a map during construction so that cache is not null before onCreate runs. That map
     * has no status listener until onCreate attaches one.
     */
    public AudioCacheService() {
        super();

        cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.evictionListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new AudioBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return whether onRebind should be called the next time a client
        // binds to this service.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification is only shown if its channel exists. The id
        // "audio_cache" must match the one used in getNotificationBuilder. Low importance, no
        // badge, no lights and no vibration keep the progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map so that the listener below has a real map to attach to.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.evictionListener);
        }
        // From here on, status changes on this map stamp lastChangeTime and are broadcast.
        this.cache.statusListener = this.mapStatusListener;

        // The null checks keep a repeated onCreate from registering a second copy of a receiver.
        // onDestroy sets each receiver back to null, so the next creation registers it again.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garravel.btsofflinemusic.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garravel.btsofflinemusic.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garravel.btsofflinemusic.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garravel.btsofflinemusic.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garravel.btsofflinemusic.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                this.broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garravel.btsofflinemusic.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garravel.btsofflinemusic.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garravel.btsofflinemusic.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                this.broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save running, so the comparison in startSave lets the first save
                // through.
                savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garravel.btsofflinemusic.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garravel.btsofflinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garravel.btsofflinemusic.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garravel.btsofflinemusic.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                this.broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load running, so the first startLoad for any file is not skipped.
                loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garravel.btsofflinemusic.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garravel.btsofflinemusic.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garravel.btsofflinemusic.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                this.broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches started-service commands by action; START and SET_ITEM only ensure the service is
     * running. With START_NOT_STICKY the system does not recreate the service after killing it
     * unless new start intents are pending, so no null intent reaches getAction.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.garravel.btsofflinemusic.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.garravel.btsofflinemusic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // filename stays empty or null and saveCache does nothing.
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, a save runs only when some change is newer than the start
            // of the last confirmed save.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.garravel.btsofflinemusic.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.garravel.btsofflinemusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
            }
            // startLoad skips a file that is already loading, so repeating LOAD_CACHE does not
            // start a second loader.
            startLoad(filename);
        } else if (action.equals("com.garravel.btsofflinemusic.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.garravel.btsofflinemusic.AudioCache.action.DOWNLOAD")) {
            // Extras that are absent arrive as null or false. download returns false for a null
            // key and starts nothing.
            download(intent.getStringExtra("com.garravel.btsofflinemusic.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garravel.btsofflinemusic.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.garravel.btsofflinemusic.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.garravel.btsofflinemusic.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result reaches a service whose map is about
        // to be released.
        if (downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            this.broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets the saveIfChanged below go ahead even while a save
            // of the same file is still running.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts after the SAVED receiver is gone, so lastSaveTime is not updated by it.
        // The save still runs through the saver service.
        saveIfChanged();

        // Detaches this service from the map, which may stay reachable through the static
        // registry, so the map no longer calls back into a destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.evictionListener = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    /**
     * Compares millisecond timestamps. A change at 5000 followed by a confirmed save started at
     * 5003 gives false, and a later change at 5010 gives true again, even while that save is still
     * running. A change in the same millisecond as the save start counts as saved. lastSaveTime
     * moves to the start time only when the saver reports SAVED for the file in savingFilename, so
     * a cancelled or failed save leaves the changes unsaved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Records in private preferences that a cache file was missing or has been merged away, under
     * "notfound_" plus the name, so "a" becomes "notfound_a". apply writes in the background. Null
     * and empty names are skipped.
     */
    final private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound. It is false when the flag was never set, and false
     * for an empty name.
     */
    final static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Handles FileDownloader results. A broadcast applies when its AUDIO_CACHE_FILENAME equals
     * currentFilename or when the current map already holds the key. Each action has its own test
     * and at most one matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFile = intent.getStringExtra("com.garravel.btsofflinemusic.extra.AUDIO_CACHE_FILENAME");
            // The name is compared at the moment of receipt. A download started before switchCache
            // moved to another file is therefore treated as belonging to another cache.
            boolean isCurrentCache = (cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFilename));

            if ("com.garravel.btsofflinemusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Adding to the set does nothing for a key that download() already marked
                    // pending. The count itself is raised only in showForegroundNotification, so
                    // this does not count the download twice.
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(from)) {
                        String to = intent.getStringExtra("com.garravel.btsofflinemusic.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        AudioCacheService.this.addPending(from);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.garravel.btsofflinemusic.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.garravel.btsofflinemusic.extra.TO_PATH", to);
                        AudioCacheService.this.broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.garravel.btsofflinemusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // For the current cache file the download counts as tracked even if its key is
                    // not in pendingUrls. Otherwise it counts only if pendingUrls holds the key,
                    // which is checked below.
                    boolean wasPending = isCurrentCache;
                    if (wasPending || AudioCacheService.this.cache.hasItem(from)) {
                        String to = intent.getStringExtra("com.garravel.btsofflinemusic.extra.TO_PATH");
                        // Sets the cached flag before the status, so that when the DOWNLOADED
                        // status change goes out the item already counts as cached.
                        AudioCacheService.this.cache.setCached(from, true);
                        AudioCacheService.this.cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                        // Fires the caller's PendingIntent once the file is there. A cancelled
                        // PendingIntent is ignored and the rest of the handling still runs.
                        boolean autoplay = intent.getBooleanExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }

                        // This must be read before the removal below, which would make isPending
                        // false.
                        if (wasPending || AudioCacheService.this.isPending(from)) {
                            wasPending = true;
                        }

                        // Removes the key and returns an empty set to null, which keeps the
                        // null-for-empty rule.
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(from);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(from, to);

                        // Every download that download() starts raises activeDownloads by one,
                        // and each terminal broadcast for a tracked key lowers it by one. At zero
                        // or below the count is clamped to 0, pending
                        // changes are saved and the foreground notification is removed, so the
                        // last download to finish is the one that ends foreground mode.
                        if (wasPending) {
                            --(AudioCacheService.this.activeDownloads);
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // downloads for another cache file are recorded asynchronously
                    if (!isCurrentCache) {
                        // The updater gets all of the downloader's extras plus the target cache
                        // file, the key and the path. The current map may also hold the key, in
                        // which case the block above has updated it as well.
                        String to = intent.getStringExtra("com.garravel.btsofflinemusic.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0 && from != null && from.length() > 0 &&
                                to != null && to.length() > 0) {
                            Intent updaterIntent = new Intent("com.garravel.btsofflinemusic.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.garravel.btsofflinemusic.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra("com.garravel.btsofflinemusic.extra.KEY", from);
                            updaterIntent.putExtra("com.garravel.btsofflinemusic.extra.PATH", to);
                            // From Android O on, a service started this way must call
                            // startForeground itself soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        } // else nothing to save after all
                    }
                }
            }

            if ("com.garravel.btsofflinemusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(from)) {
                        // A missing byte count reads as 0.
                        long progress = intent.getLongExtra("com.garravel.btsofflinemusic.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garravel.btsofflinemusic.extra.TOTAL_BYTES", 0);

                        // The text is the last path segment of TO_PATH, so "/data/cache/song.mp3"
                        // gives "song.mp3". A backslash is tried only when the path holds no
                        // slash, and a path with neither is shown whole.
                        String text = "";
                        String to = intent.getStringExtra("com.garravel.btsofflinemusic.extra.TO_PATH");
                        if (to != null) {
                            int slash = to.lastIndexOf('/');
                            if (slash < 0) {
                                slash = to.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                text = to.substring(slash + 1);
                            } else {
                                text = to;
                            }
                        }

                        // Both byte counts are narrowed to int for setProgress. The progress bar
                        // is determinate, and its fill is progress out of total.
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Reuses the foreground notification id, so the notification shown by
                        // startForeground is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Sets the status to CANCELLED, which reaches clients through the status broadcast. A
            // tracked download also gives up its pending entry and its slot in the count.
            if ("com.garravel.btsofflinemusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean wasPending = isCurrentCache;
                    if (wasPending || AudioCacheService.this.cache.hasItem(from)) {
                        AudioCacheService.this.cache.setStatus(from, CacheItem.CacheState.CANCELLED);
                        if (wasPending || AudioCacheService.this.isPending(from)) {
                            wasPending = true;
                        }

                        if (wasPending) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(from);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }

                            --(AudioCacheService.this.activeDownloads);
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A message from the downloader becomes an error broadcast naming the key. Without
            // one, a generic error with an empty FILE extra goes out. The broadcast is sent before
            // the count is lowered.
            if ("com.garravel.btsofflinemusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean wasPending = isCurrentCache;
                    if (wasPending || AudioCacheService.this.cache.hasItem(from)) {
                        AudioCacheService.this.cache.setStatus(from, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.garravel.btsofflinemusic.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garravel.btsofflinemusic.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.garravel.btsofflinemusic.extra.FILE", from);
                            AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (wasPending || AudioCacheService.this.isPending(from)) {
                            wasPending = true;
                        }

                        if (wasPending) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(from);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }

                            --(AudioCacheService.this.activeDownloads);
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saver results count only for the file in savingFilename, so results from an older save are
     * ignored. Every outcome clears savingFilename and starts any queued load, so a load waiting
     * on a save still runs when that save is cancelled or fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garravel.btsofflinemusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Uses the save's start time and not the time of receipt, so changes made
                    // while the save was running stay unsaved.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garravel.btsofflinemusic.extra.FILENAME", filename);
                    AudioCacheService.this.broadcaster.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // The queued load starts only after savingFilename is cleared. startLoad
                    // clears the queued name when it starts it, and the next line clears it in any
                    // case, including when that file was already loading.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            if ("com.garravel.btsofflinemusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the same changes are
                    // still seen as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }

            if ("com.garravel.btsofflinemusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A plain load makes the loaded map current when its name still
     * equals currentFilename. A merge-and-delete load folds another file's map into the current
     * one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garravel.btsofflinemusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeIntoNewCache = intent.getBooleanExtra("com.garravel.btsofflinemusic.extra.MERGE_AND_DELETE", false);
                    boolean mergeComplete = false;

                    if (mergeIntoNewCache) {
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry under its name.
                            // When nothing is registered there, the merge is skipped and no LOADED
                            // broadcast goes out.
                            AudioCacheMap cleanupCache = AudioCacheService.getCache(filename);
                            if (cleanupCache != null) {
                                if (cleanupCache != null) {
                                    cleanupCache.evictionListener = evictionListener;
                                    cleanupCache.statusListener = mapStatusListener;
                                    if (cleanupCache != cache && cache != null) {
                                        // The current map's entries are merged into the loaded
                                        // map, which then becomes current and replaces the
                                        // registry entry for currentFilename.
                                        cleanupCache.merge(cache);
                                    }
                                    cache = cleanupCache;
                                    AudioCacheService.registerCache(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs through FileDeleter with a
                                // callback that does nothing, so its outcome is not reported.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                String toPath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    }).execute(toPath);
                                }
                                // The merged file is flagged as not found and dropped from the
                                // registry, so later lookups by its name miss.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                mergeComplete = true;
                            }
                        }

                        if (mergeComplete) {
                            // Stamps a change so that the merged map is written under
                            // currentFilename by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {
                        // If the loader registered the map under this name, switchCache finds it,
                        // merges the current map into it and starts no further load. Otherwise it
                        // creates an empty map and starts another load.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }

                        // Stamps a change so that the merged result counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }

            if ("com.garravel.btsofflinemusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // For a merge load, a missing file is only recorded for isNotFound and nothing is
            // broadcast. For a plain load of the file being loaded, a generic error goes out.
            if ("com.garravel.btsofflinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FILENAME");

                boolean mergeIntoNewCache = intent.getBooleanExtra("com.garravel.btsofflinemusic.extra.MERGE_AND_DELETE", false);
                if (mergeIntoNewCache) {
                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.garravel.btsofflinemusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garravel.btsofflinemusic.extra.FILENAME");

                boolean mergeIntoNewCache = intent.getBooleanExtra("com.garravel.btsofflinemusic.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are dropped without a broadcast.
                if (!mergeIntoNewCache && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads made for cache files other
     * than the current one. A pending key gives up its slot in the count, as a direct download
     * would. A SAVED for a key that is not pending still notifies clients.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garravel.btsofflinemusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garravel.btsofflinemusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    String to = intent.getStringExtra("com.garravel.btsofflinemusic.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }

                    // The key is pending only if a DOWNLOADING broadcast or download() added it
                    // while the current map was involved.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, to);

                        --(AudioCacheService.this.activeDownloads);
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, to);
                    }
                } // else can't update without key
            }

            // A cancelled update sends no client broadcast. It only releases a pending key and its
            // count.
            if ("com.garravel.btsofflinemusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garravel.btsofflinemusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        --(AudioCacheService.this.activeDownloads);
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } // else can't update without key
            }

            // An update error sends no client broadcast. It only releases a pending key and its
            // count.
            if ("com.garravel.btsofflinemusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garravel.btsofflinemusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        --(AudioCacheService.this.activeDownloads);
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } // else can't update without key
            }
        }
    }

    /**
     * Passing a null map removes the entry, so registerCache("a", null) drops "a". A second map
     * for the same name replaces the first. An empty or null filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(filename, cacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, and for names never registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMaps != null) {
                return AudioCacheService.cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Saves the current map under currentFilename. Nothing happens when no change is newer than
     * the last confirmed save start, or when currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cache);
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Registers the map under the filename before starting the saver, and records savingFilename
     * and saveStartTime so that the SAVED result can be matched and credited. A second save of the
     * same file while one is running is dropped, not queued. A save of another file replaces
     * savingFilename, so the earlier save's results are then ignored.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    registerCache(filename, cacheMap);
                    intent.putExtra("com.garravel.btsofflinemusic.extra.FILENAME", filename);
                    savingFilename = filename;
                    // Taken before the saver starts, so any change stamped afterwards is newer
                    // than it and stays unsaved.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * Saves the current map under the name given, which need not be currentFilename. SAVE_CACHE
     * with FILENAME "b" while "a" is current writes the current map as "b".
     */
    final void saveCache(String filename) {
        startSave(filename, this.cache);
    }

    /**
     * Makes the map for filename current. A registered map is reused, with this service's
     * listeners moved onto it. With start true, the entries of a different current map are merged
     * into it. Otherwise a new empty map is registered and a load is started for the file.
     */
    final void switchCache(String filename, boolean start) {

        AudioCacheMap switchCache;
        boolean cacheWasLoaded;
        switchCache = AudioCacheService.getCache(filename);
        if (switchCache == null) {
            switchCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.evictionListener);
            cacheWasLoaded = false;
        } else {
            cacheWasLoaded = true;
        }

        if (switchCache != null) {
            switchCache.evictionListener = this.evictionListener;
            switchCache.statusListener = this.mapStatusListener;
            // The merge goes into the registered map from the map that was current.
            if (cacheWasLoaded && start && switchCache != this.cache && this.cache != null) {
                switchCache.merge(this.cache);
            }
        }
        this.cache = switchCache;
        if (!cacheWasLoaded) {
            registerCache(filename, switchCache);
        }

        // currentFilename is set after startLoad. The LOADED result arrives later through the
        // receiver and is compared against the new name.
        if (!cacheWasLoaded) {
            startLoad(filename);
        }
        currentFilename = filename;
    }

    /**
     * Starts the loader unless that same file is already loading. A different file replaces
     * loadingFilename, so cancel and error results of the earlier load are then ignored.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.garravel.btsofflinemusic.extra.FILENAME", filename);
                loadingFilename = filename;
                // Started as a plain service, unlike the saver and the updater, which are started
                // as foreground services.
                AudioCacheService.this.startService(intent);

                // A load that was waiting in the queue for this file is now running, so the queue
                // entry is cleared.
                if (filename.equals(queuedLoadFilename)) {
                    queuedLoadFilename = "";
                }
            }
        }
    }

    /**
     * Sent with the key and the deleted path, both by the eviction listener and by deleteCache.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garravel.btsofflinemusic.extra.FROM_URI", from);
        intent.putExtra("com.garravel.btsofflinemusic.extra.TO_PATH", to);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garravel.btsofflinemusic.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by the downloader and updater receivers with the key and the path the file was written
     * to.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garravel.btsofflinemusic.extra.FROM_URI", from);
        intent.putExtra("com.garravel.btsofflinemusic.extra.TO_PATH", to);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by download when the file is already on disk, in place of a download.
     */
    private void broadcastAlreadyCached(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garravel.btsofflinemusic.extra.FROM_URI", from);
        intent.putExtra("com.garravel.btsofflinemusic.extra.TO_PATH", to);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, so a receiver cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garravel.btsofflinemusic.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garravel.btsofflinemusic.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garravel.btsofflinemusic.extra.FILE", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, and carries the cache filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.garravel.btsofflinemusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garravel.btsofflinemusic.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Null-safe in both the set and the key, so a null key is never pending.
     */
    final boolean isPending(String key) {
        return this.pendingUrls != null && key != null && this.pendingUrls.contains(key);
    }

    /**
     * The channel id matches the channel made in onCreate. setOnlyAlertOnce keeps repeated
     * progress updates silent, and setOngoing keeps the notification from being swiped away. The
     * content text set by a progress update stays on the shared builder until download resets it
     * to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return this.notificationBuilder;
    }

    private void addPending(String key) {
        if (this.pendingUrls == null) {
            // ArraySet is more memory-efficient than HashSet
            this.pendingUrls = new ArraySet<String>();
        }
        // Adding a key that is already present leaves the set unchanged.
        this.pendingUrls.add(key);
    }

    /**
     * Each setter below forwards to the current map and does nothing once onDestroy has cleared
     * it.
     */
    public final void setProgressAndStatus(String key, int progress,
            CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    /**
     * The keep-offline flag is the map's cached flag.
     */
    public final void setKeepOffline(String key, boolean keepOffline) {
        if (this.cache != null) {
            this.cache.setCached(key, keepOffline);
        }
    }

    /**
     * Returns true in three cases: the key is already pending, a cached file still exists on disk
     * (ALREADY_IN_CACHE is broadcast and nothing is downloaded), or a download was started.
     * Returns false for a null cache, an empty key, or when DownloadPolicy refuses. Only a started
     * download enters the foreground and raises activeDownloads, so a repeated request neither
     * starts a second download nor raises it.
     */
    public final boolean download(String from, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent) {
        boolean isDownloading = false;

        // Checked before anything else, so a second request for a pending key returns true at
        // once.
        if (isPending(from)) {
            return true;
        }

        if (this.cache != null) {
            if (from != null && from.length() > 0) {
                boolean isCached = false;
                String currentPath = null;
                // With overwrite set, the on-disk check is skipped and the item is downloaded
                // again under a new file name.
                if (!overwrite) {
                    if (this.cache.isCached(from)) {
                        currentPath = this.cache.getFilePath(from);
                        // A cached flag whose file is gone from disk falls through to a new
                        // download.
                        if (new File(currentPath).exists()) {
                            isCached = true;
                        }
                    }
                }

                if (isCached) {
                    this.cache.setStatus(from, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(from, currentPath);
                    isDownloading = true;

                } else if (DownloadPolicy.canDownload()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Foreground mode and the count start before FileDownloader is started, so its
                    // first broadcast already finds a tracked download.
                    showForegroundNotification(notification);

                    this.cache.setStatus(from, CacheItem.CacheState.QUEUED);
                    // Ensures the cache directory exists. The result of mkdirs is not checked.
                    new File(this.cache.getDirectory()).mkdirs();
                    String filename = this.cache.createFileName(from);

                    // The new name is stored on the item before TO_PATH is read, so TO_PATH points
                    // at the new file.
                    this.cache.setFileName(from, filename);

                    Intent intent = new Intent(
                            AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.garravel.btsofflinemusic.extra.FROM_URI", from);
                    intent.putExtra("com.garravel.btsofflinemusic.extra.TO_PATH",
                            this.cache.getFilePath(from));
                    intent.putExtra("com.garravel.btsofflinemusic.extra.ACCEPT_HEADER",
                            "audio/*");
                    intent.putExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY", autoplay);
                    // Lets the receivers route results correctly even if currentFilename changes
                    // before the download ends.
                    intent.putExtra("com.garravel.btsofflinemusic.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent.putExtra("com.garravel.btsofflinemusic.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.garravel.btsofflinemusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.garravel.btsofflinemusic.extra.OVERWRITE", false);
                    final ArrayList<String> unacceptableMimeTypes =
                            new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.garravel.btsofflinemusic.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    startService(intent);
                    // The key becomes pending after the start request. The downloader's results
                    // arrive later through the receiver on this same thread.
                    addPending(from);
                    isDownloading = true;
                }
            }
        }
        return isDownloading;
    }

    /**
     * Queues a download with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String from) {
        return this.download(from, false, false, null);
    }

    /**
     * Returns true whenever the current map holds the item as cached and the policy allows it,
     * even when the path is empty. The delete itself runs in the background. When the file is
     * already gone, the flags are cleared at once and no DELETED broadcast is sent.
     */
    public final boolean deleteCache(String from) {
        if (this.cache != null) {
            if (from != null && from.length() > 0) {
                if (DownloadPolicy.canDownload()) {
                    if (this.cache.isCached(from)) {
                        final String path = this.cache.getFilePath(from);
                        if (path != null && path.length() > 0) {
                            if ((new File(path)).exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {

                                    @Override
                                    public void onDeleted(boolean deleted) {
                                        // Runs when the background delete finishes and updates
                                        // whatever map is current at that moment, none once the
                                        // service is destroyed.
                                        if (deleted) {
                                            AudioCacheService.this.setKeepOffline(from,
                                                    false);
                                            AudioCacheService.this.setStatus(from,
                                                    CacheItem.CacheState.READY);
                                            AudioCacheService.this.broadcastDeleted(from,
                                                    path);
                                        } else {
                                            broadcastErrorFor(from,
                                                    getString(R.string.unable_to_delete_file,
                                                            path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                this.cache.setCached(from, false);
                                this.cache.setStatus(from, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each getter below returns "", false or CacheItem.empty() when no map is current, as after
     * onDestroy.
     */
    public final String getFilePath(String key) {
        if (this.cache != null) {
            return this.cache.getFilePath(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }

    public final String getFileName(String key) {
        if (this.cache != null) {
            return this.cache.getFileName(key);
        }
        return "";
    }

    public final boolean isCached(String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    public final boolean hasItem(String key) {
        if (this.cache != null) {
            return this.cache.hasItem(key);
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }
}
