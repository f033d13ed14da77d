package com.lannotra.murottal.mohamed.refaat.mp3;

/**
 * One track in the audio cache: whether its file is downloaded, the file's name in the cache
 * folder, its status and its download progress.
 */
public final class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean cached;
    String filename = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;

    /** A shared item for "not in the cache"; never changed. */
    static CacheItem empty() {
        return EMPTY;
    }
}
