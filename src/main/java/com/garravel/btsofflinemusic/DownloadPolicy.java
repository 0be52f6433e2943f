package com.garravel.btsofflinemusic;

import android.os.Environment;

/**
 * Decides from the state of external storage, where the cache directory lives, whether tracks
 * may be downloaded.
 */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    /**
     * True when external storage is mounted writable, so a download can write its file.
     */
    static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
