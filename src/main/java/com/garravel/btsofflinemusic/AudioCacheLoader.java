package com.garravel.btsofflinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files in the background and registers the map with
 * AudioCacheService under the file name. Replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR,
 * each with the file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.garravel.btsofflinemusic.AudioCacheLoader.broadcast.";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = "com.garravel.btsofflinemusic.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garravel.btsofflinemusic.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread while a load may still run on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Thread worker;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        Thread thread = worker;
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        if (filename == null || filename.length() == 0) {
            reply(BROADCAST_ERROR, filename, merge);
            return;
        }

        worker = Thread.currentThread();
        try {
            AudioCacheMap map;
            try {
                map = readCacheFile(this, filename);
            } catch (FileNotFoundException e) {
                reply(BROADCAST_FILE_NOT_FOUND, filename, merge);
                return;
            } catch (IOException e) {
                reply(cancelled ? BROADCAST_CANCELLED : BROADCAST_ERROR, filename, merge);
                return;
            } catch (IllegalArgumentException e) {
                // a file name containing a path separator
                reply(BROADCAST_ERROR, filename, merge);
                return;
            }

            // A load cut short is not registered, so it cannot replace a map in use.
            if (cancelled || Thread.interrupted()) {
                reply(BROADCAST_CANCELLED, filename, merge);
                return;
            }

            AudioCacheService.registerCache(filename, map);
            reply(BROADCAST_LOADED, filename, merge);
        } finally {
            worker = null;
        }
    }

    /**
     * Reads the named file from the app's files. Throws FileNotFoundException when it is missing.
     */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException {
        InputStream in = new BufferedInputStream(context.openFileInput(filename));
        try {
            return AudioCacheMap.read(in, AudioCacheService.defaultCapacity());
        } finally {
            in.close();
        }
    }

    private void reply(String action, String filename, boolean merge) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
