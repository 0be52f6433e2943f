package com.garravel.btsofflinemusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up information about one track in the background and hands the result to a callback on
 * the main thread. The result is null when nothing could be read. A cancelled task delivers
 * nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Receives the result of a lookup: an AudioItem with the tags, ShoutcastMetadata for a live
     * stream, or null.
     */
    public interface Callback {
        void onTrackInfo(Object result);
    }

    private final Callback callback;

    public TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!isCancelled() && callback != null) {
            callback.onTrackInfo(result);
        }
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. Returns null
     * when the track has none of them, so the caller falls back to the playlist item.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        builder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        if (builder.title == null && builder.artist == null && builder.album == null
                && builder.year == null) {
            return null;
        }
        return builder.build();
    }

    /**
     * Frees the retriever's native resources. Failures while cleaning up are ignored.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (RuntimeException | IOException exception) {
            // nothing left to free
        }
    }
}
