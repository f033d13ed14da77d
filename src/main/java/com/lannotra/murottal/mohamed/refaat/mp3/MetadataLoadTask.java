package com.lannotra.murottal.mohamed.refaat.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background load of a track's information for the track info dialog. The result goes to the
 * LoadResultHandler. A task that reads a file's tags (setting trackInfo, or failed) hands them to
 * its trackInfoCallback when one is set, and a failure to its errorTask.
 */
abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, LoadResult> {
    final LoadResultHandler handler;
    TrackInfoCallback trackInfoCallback;
    Runnable errorTask;
    TrackInfo trackInfo;
    boolean failed;

    MetadataLoadTask(LoadResultHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (failed && (errorTask != null)) {
            errorTask.run();
        } else if (trackInfoCallback != null) {
            trackInfoCallback.onTrackInfo(trackInfo);
        } else {
            handler.onLoadResult(result);
        }
    }

    /** Reads the tags of the retriever's source: null when it has no artist, album or year. */
    final void readTags(MediaMetadataRetriever retriever) {
        String artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist.length() == 0) {
            artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        trackInfo = (artist.length() + album.length() + year.length() > 0) ? new TrackInfo(artist, album, year) : null;
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }
}
