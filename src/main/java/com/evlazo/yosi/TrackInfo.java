package com.evlazo.yosi;

/**
 * What a track info task found out about a track.
 */
public class TrackInfo {

    /**
     * Tasks set this directly. Null is allowed; getDescription turns it into "".
     */
    String description;

    /**
     * Returns "" when there is no description.
     */
    public String getDescription() {
        return description != null ? description : "";
    }
}
