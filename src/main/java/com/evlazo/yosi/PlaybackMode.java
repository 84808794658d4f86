package com.evlazo.yosi;

/** Whether remote tracks play straight from the network or from the download cache. */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
