package com.garravel.btsofflinemusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file in the app's
 * files, in the background and in the foreground. Replies SAVED, CANCELLED or ERROR with the file
 * name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.garravel.btsofflinemusic.AudioCacheSaver.broadcast.";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = "com.garravel.btsofflinemusic.extra.FILENAME";

    /**
     * Differs from the ids of the other cache services, so each has its own notification.
     */
    private static final int NOTIFICATION_ID = 0x5ac1;

    /**
     * Set by onDestroy on the main thread while a save may still run on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so every start enters the foreground before the
     * request is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this, getString(R.string.audio_cache_saving)));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs once the queue is empty, so the notification stays while any save is waiting.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (filename == null || filename.length() == 0 || map == null) {
            reply(BROADCAST_ERROR, filename);
            return;
        }
        if (cancelled) {
            reply(BROADCAST_CANCELLED, filename);
            return;
        }

        try {
            writeCacheFile(this, filename, map);
            reply(BROADCAST_SAVED, filename);
        } catch (IOException e) {
            reply(BROADCAST_ERROR, filename);
        } catch (IllegalArgumentException e) {
            // a file name containing a path separator
            reply(BROADCAST_ERROR, filename);
        }
    }

    /**
     * Writes the map to a temporary file beside the named one in the app's files, then renames it
     * over that file, so a failed write leaves the old file whole.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        File target = context.getFileStreamPath(filename);
        File temp = File.createTempFile("." + filename + ".", ".tmp", target.getParentFile());
        boolean written = false;
        try {
            FileOutputStream file = new FileOutputStream(temp);
            try {
                BufferedOutputStream out = new BufferedOutputStream(file);
                map.write(out);
                out.flush();
                file.getFD().sync();
            } finally {
                file.close();
            }
            if (!temp.renameTo(target)) {
                // some file systems do not rename over an existing file
                if (!target.delete() || !temp.renameTo(target)) {
                    throw new IOException("Unable to rename " + temp + " to " + target);
                }
            }
            written = true;
        } finally {
            if (!written) {
                temp.delete();
            }
        }
    }

    /**
     * An ongoing, silent notification on the audio_cache channel, which AudioCacheService
     * creates.
     */
    static Notification buildNotification(Context context, String title) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void reply(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
