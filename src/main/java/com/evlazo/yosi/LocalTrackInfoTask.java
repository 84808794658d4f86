/*
 * Reads the title, artist, album and year tags of audio stored in assets, on the background
 * thread, and passes the joined description, or null, to the base task's callback.
 */
package com.evlazo.yosi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags of a track bundled in assets.
 */
public class LocalTrackInfoTask extends BaseTrackInfoTask<AssetFileDescriptor> {

    public LocalTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's bytes; a source it cannot read
            // throws a RuntimeException, which gives null.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are both closed on every path, so the caller must
            // not reuse the descriptor.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
