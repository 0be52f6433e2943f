package com.garravel.btsofflinemusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets. The descriptor is closed when the task is
 * done. The result is an AudioItem with title, artist, album and year, or null when the track
 * cannot be read or has no tags.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = (params != null && params.length > 0) ? params[0] : null;
        if (afd == null) {
            return null;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException exception) {
            // Not a format the retriever understands.
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException exception) {
                // already closed
            }
        }
    }
}
