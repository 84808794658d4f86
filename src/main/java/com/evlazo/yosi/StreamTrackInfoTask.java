/*
 * On the task's background thread, opens the URL in params[0] with empty request headers, reads
 * tags through the inherited readTags, returns null on any runtime failure and releases the
 * retriever on every path.
 */
package com.evlazo.yosi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded tags of a track file at a URL.
 */
public class StreamTrackInfoTask extends BaseTrackInfoTask<String> {

    public StreamTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
