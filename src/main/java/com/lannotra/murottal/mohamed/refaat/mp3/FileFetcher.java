/*
 * Downloads a URL into a file, so a partial download never sits under the target's name. fetch
 * checks the HTTP status and content type, reports the content length, then streams the body into
 * a ".part" file beside the target. It renames that file to the target only if the listener did
 * not stop the transfer. The connection is disconnected in a finally block on every path after it
 * opens.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL over HTTP into a file, through a temporary file beside it, so that the file is
 * only there once it is whole.
 */
final class FileFetcher {
    interface TransferListener {
        /** Bytes between two progress reports. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher() {
    }

    /**
     * Throws IOException on an HTTP error status, an unacceptable content type or a failed
     * transfer. A transfer the listener stops leaves no file.
     */
    static void fetch(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                      TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            if ((type != null) && (unacceptableMimeTypes != null)) {
                // Drops parameters such as a charset before the lookup, so "audio/mpeg; charset=x"
                // is checked as "audio/mpeg".
                String mimeType = type.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                }
            }
            // HttpURLConnection gives -1 when the server sends no length, and the listener
            // receives that value as it is.
            listener.setTotalBytes(connection.getContentLength());
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File temp = new File(file.getPath() + ".part");
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    // With a chunk size of 65536 and full 8192-byte reads, the first report comes
                    // at 65536 bytes.
                    long nextReport = listener.getChunkSize();
                    int read;
                    while (!stopped && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        total += read;
                        if (total >= nextReport) {
                            stopped = listener.onProgress(total);
                            // The next threshold counts from the actual total, so short reads that
                            // overshoot a threshold do not make reports pile up.
                            nextReport = total + listener.getChunkSize();
                        }
                    }
                    // Gives one last report with the final total, even below a threshold. The
                    // listener can still stop here, which deletes the temp file.
                    if (!stopped) {
                        stopped = listener.onProgress(total);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (stopped) {
                temp.delete();
            } else if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
