package com.garravel.btsofflinemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, in the background and
 * in the foreground. Replies SAVED, CANCELLED or ERROR carrying all extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.garravel.btsofflinemusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.garravel.btsofflinemusic.AudioCacheUpdater.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garravel.btsofflinemusic.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.garravel.btsofflinemusic.extra.KEY";
    private static final String EXTRA_PATH = "com.garravel.btsofflinemusic.extra.PATH";

    /**
     * Differs from the ids of the other cache services, so each has its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5ac2;

    /**
     * Set by onDestroy on the main thread while an update may still run on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so every start enters the foreground before the
     * request is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID,
                AudioCacheSaver.buildNotification(this, getString(R.string.audio_cache_updating)));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs once the queue is empty, so the notification stays while any update is waiting.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * SET_DOWNLOADED marks KEY as DOWNLOADED and kept offline, with the last segment of PATH as
     * its file name, in the map registered for AUDIO_CACHE_FILENAME or else in that file's
     * contents (a new map when the file is missing), and writes the map to the file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            reply(BROADCAST_ERROR, intent);
            return;
        }

        String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (cacheFilename == null || cacheFilename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        if (fileName.length() == 0) {
            reply(BROADCAST_ERROR, intent);
            return;
        }

        AudioCacheMap map = AudioCacheService.getCache(cacheFilename);
        if (map == null) {
            try {
                map = AudioCacheLoader.readCacheFile(this, cacheFilename);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            } catch (IOException e) {
                // an unreadable file is left as it is rather than replaced
                reply(BROADCAST_ERROR, intent);
                return;
            } catch (IllegalArgumentException e) {
                reply(BROADCAST_ERROR, intent);
                return;
            }
        }

        if (cancelled) {
            reply(BROADCAST_CANCELLED, intent);
            return;
        }

        map.setFileName(key, fileName);
        map.setCached(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

        try {
            AudioCacheSaver.writeCacheFile(this, cacheFilename, map);
            reply(BROADCAST_SAVED, intent);
        } catch (IOException e) {
            reply(BROADCAST_ERROR, intent);
        } catch (IllegalArgumentException e) {
            reply(BROADCAST_ERROR, intent);
        }
    }

    private void reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
