package com.garravel.btsofflinemusic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether they are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * True when every given path is gone afterwards; a file that was already missing counts as
     * deleted. No path, or a null or empty one, gives false.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length == 0) {
            return false;
        }
        boolean deleted = true;
        for (String path : paths) {
            if (path == null || path.length() == 0) {
                deleted = false;
                continue;
            }
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted != null && deleted);
        }
    }
}
