package com.lannotra.murottal.mohamed.refaat.mp3;

/**
 * Handles track info successfully loaded.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio502790 audio;

    final AudioItem item;

    TrackInfoReadyCallback(Audio502790 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Called when track info has been found.
     * Display it in the dedicated dialog.
     *
     * @param trackInfo The <code>TrackInfo</code> instance holding the found tags.
     *                  <code>null</code> if no real tags could be found.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and the retrieval timeout cancelled before the info dialog
        // is shown.
        audio.removeDialog(Audio502790.DIALOG_GETTING_TRACK_INFO);
        audio.cancelTrackInfoRetrievalTimeout();
        audio.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year to empty strings rather than null, so the
        // dialog fields always hold strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast info is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.retrieveTags();
        audio.showingTrackInfo = true;
        audio.setShowTrackInfoRetrievalError();
        audio.showDialog(Audio502790.DIALOG_TRACK_INFO);
    }

}
