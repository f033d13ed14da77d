package com.lannotra.murottal.mohamed.refaat.mp3;

/** Receives a file's tags, or null when it has none, on the main thread. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
