/*
 * The cache operations that AudioCacheMap implements, each keyed by the URI of a remote file; in
 * that implementation, reads for an unknown URI return an empty item rather than null.
 */
package com.evlazo.yosi;

import com.evlazo.yosi.CacheItem.CacheState;

/**
 * Items of the audio cache, each keyed by the URI of its remote file.
 */
public interface AudioCacheStore
{
    /**
     * In AudioCacheMap only setStatus calls this, on the caller's thread.
     */
    interface CacheListener
    {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    CacheItem getItem(String fileName);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fileName, int progress);

    void setStatus(String fileName, int progress, CacheState state);

    void setStatus(String fileName, CacheState state);

    void setFilePath(String fileName, String filePath);

    void setDownloaded(String fileName, boolean downloaded);

    void setPlaybackPosition(String fileName, int playbackPosition);

    boolean hasItem(String fileName);

    boolean isCached(String fileName);

    CacheState getStatus(String fileName);

    String getFilePath(String fileName);

    String getTempPath(String fileName);

    String generateFileName(String fileName);
}
