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
        // Dialog 3 is removed and the retrieval timeout cancelled before dialog 2 is shown.
        audio.removeDialog(3);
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
        audio.showDialog(2);
    }

}
