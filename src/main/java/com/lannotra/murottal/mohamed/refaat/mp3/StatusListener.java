package com.lannotra.murottal.mohamed.refaat.mp3;

/** Told when a cache item's status changes; the first argument is the item's key (its URI). */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
