package com.evlazo.yosi;

/**
 * The cache's record of one remote file, kept by URI in an AudioCacheStore.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    public int progress;
    /**
     * Empty, not null, until a file path is known.
     */
    public String filePath = "";
    public int playbackPosition;

    /**
     * Returns a new instance on each call, so callers may change it freely.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
