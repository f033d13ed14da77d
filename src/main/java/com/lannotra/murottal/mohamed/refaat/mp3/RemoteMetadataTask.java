/*
 * Fetches a remote file's tags on the background thread with MediaMetadataRetriever. It passes the
 * retriever to the inherited readTags and sets the inherited failed flag when the source cannot be
 * read.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file by its address. */
final class RemoteMetadataTask extends MetadataLoadTask<String> {
    RemoteMetadataTask(LoadResultHandler handler) {
        super(handler);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            readTags(retriever);
        } catch (RuntimeException e) {
            failed = true;
        } finally {
            // Released in finally, so the retriever is freed whether reading succeeded or threw.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return LoadResult.empty();
    }
}
