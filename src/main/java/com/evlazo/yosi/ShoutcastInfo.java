package com.evlazo.yosi;

/**
 * Track info with a stream server's figures; for files only the description is filled in.
 */
public class ShoutcastInfo extends TrackInfo {

    // The activity compares against this instance by reference.
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /**
     * Always the same instance. Its fields are public, so writing to them changes every later
     * empty().
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
