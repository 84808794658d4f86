package com.evlazo.yosi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's info in the background and hands it to the callback on the main thread.
 * The result is a ShoutcastInfo, or null when nothing could be read.
 */
public abstract class BaseTrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    /**
     * Receives the result on the main thread; the result may be null.
     */
    public interface Callback {
        void onResult(TrackInfo result);
    }

    /**
     * May be null, in which case the result is dropped.
     */
    private final Callback callback;

    BaseTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    // AsyncTask skips this once the task is cancelled, so a cancelled task reports nothing.
    @Override
    protected void onPostExecute(TrackInfo result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Joins the file's title, artist, album and year tags into the description; null when the
     * file has none of them.
     */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever) {
        // This order sets the line order of the description: title, artist, album, then year.
        int[] keys = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_YEAR
        };
        StringBuilder description = new StringBuilder();
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            // Blank or whitespace-only tags are skipped, so they never add an empty line.
            if (value != null && value.trim().length() > 0) {
                // A newline goes only between values. For example, title "A" and year "1999" give
                // "A\n1999".
                if (description.length() > 0) {
                    description.append('\n');
                }
                description.append(value.trim());
            }
        }

        // With no usable tag the result is null, never an info with an empty description.
        if (description.length() == 0) {
            return null;
        }

        ShoutcastInfo info = new ShoutcastInfo();
        info.description = description.toString();
        return info;
    }

    /**
     * Swallows any failure so it can run in a finally block without replacing the result or the
     * exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more to free.
        }
    }
}
