package com.lannotra.murottal.mohamed.refaat.mp3;

/** Receives what a MetadataLoadTask loaded, on the main thread. */
interface LoadResultHandler {
    void onLoadResult(LoadResult result);
}
