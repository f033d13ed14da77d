package com.lannotra.murottal.mohamed.refaat.mp3;

/**
 * Listener that handles cases when metadata failed to load or load successfully.
 */
final class MetadataListener implements MetadataFetchTask.Listener {
    final Audio502790 audio;  // Outer class instance

    final AudioItem item;

    /**
     * Create a MetadataListener instance.
     *
     * @param audio The outer class instance.
     * @param item  The AudioItem.
     */
    MetadataListener(Audio502790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Handle successfully loaded metadata.
     * Passes it on to the activity.
     *
     * @param loadResult Holds the loaded metadata.
     */
    @Override
    public final void onLoaded(LoadResult loadResult) {
        // Passes the item fixed at construction, not whichever item is current when loading ends.
        audio.displayMetadata(item, loadResult);
    }

    /**
     * Handle failed metadata load.
     * Set audio.lastBadHtml for status codes -3 and -1.
     */
    @Override
    public final void onError(String url, int statusCode) {
        // Other codes leave lastBadHtml unchanged, so it keeps the URL from an earlier failure.
        if (statusCode == -3 || statusCode == -1) {
            audio.lastBadHtml = url;
        }
    }
}
