package com.lannotra.murottal.mohamed.refaat.mp3;

/**
 * A live stream's status as its SHOUTcast status page gives it. empty() is one shared instance
 * that callers compare by reference for "no status".
 */
final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";

    static LoadResult empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}
