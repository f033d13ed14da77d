package com.lannotra.murottal.mohamed.refaat.mp3;

/** What the screen asks of the audio cache for a track, by its URI. */
public interface AudioCacheCallbacks {
    boolean startDownload(String uri, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent);

    boolean queueDownload(String uri);

    boolean deleteCachedFile(String uri);

    boolean hasItem(String uri);

    CacheItem getCacheItem(String uri);

    String getCachePath(String uri);

    void setCacheFlag(String uri, boolean in);

    void setStatus(String uri, CacheItem.CacheStatus status);
}
