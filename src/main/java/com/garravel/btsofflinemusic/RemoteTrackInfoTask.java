package com.garravel.btsofflinemusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL. The result is an AudioItem with title, artist, album
 * and year, or null when the track cannot be reached or read, or has no tags.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        String url = (params != null && params.length > 0) ? params[0] : null;
        if (url == null || url.length() == 0) {
            return null;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException exception) {
            // Unreachable URL or a format the retriever does not understand.
            return null;
        } finally {
            release(retriever);
        }
    }
}
