/*
 * Opens the descriptor's byte range in a MediaMetadataRetriever and passes the retriever to
 * readTags. A RuntimeException from either step sets failed rather than escaping the background
 * thread. The retriever is released and the descriptor closed on every path.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset track through its opened descriptor, which it closes. */
final class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor> {
    AssetMetadataTask(LoadResultHandler handler) {
        super(handler);
    }

    @Override
    protected LoadResult doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            readTags(retriever);
        } catch (RuntimeException e) {
            failed = true;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Success and failure return the same empty result, so only failed tells them apart.
        return LoadResult.empty();
    }
}
