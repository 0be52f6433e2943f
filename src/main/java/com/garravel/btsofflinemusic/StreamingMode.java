package com.garravel.btsofflinemusic;

/**
 * How remote tracks are played: streamed while they load, or downloaded to the cache first.
 */
public enum StreamingMode {
    STREAM,
    DOWNLOAD_FIRST
}
