/*
 * Fills the activity's track info fields with only the item's title and description, blanks the
 * tag fields, then shows the info dialog.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

/**
 * Shows the track info dialog without retrieved tags.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio502790 audio;  // Outer class instance

    final AudioItem item;

    TrackInfoFallbackTask(Audio502790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removes the progress dialog and cancels the retrieval timeout first.
        audio.removeDialog(Audio502790.DIALOG_GETTING_TRACK_INFO);
        audio.cancelTrackInfoRetrievalTimeout();
        audio.setShowTrackInfoRetrievalError();
        audio.trackInfoTitle = item.title;
        // Empty strings stand in for tags here, as with a null TrackInfo in the ready callback.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.retrieveTags();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio502790.DIALOG_TRACK_INFO);
    }

}
