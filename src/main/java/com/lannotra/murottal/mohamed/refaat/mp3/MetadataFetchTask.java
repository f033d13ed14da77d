package com.lannotra.murottal.mohamed.refaat.mp3;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's SHOUTcast status page (/7.html on the stream's server) and reads it into
 * a LoadResult. A page that loads goes to the listener's onLoaded (to the handler when there is no
 * listener). A failure goes to the listener's onError with the stream URL the task was given and
 * a code: -1 the page could not be fetched, -3 it could not be read, else the HTTP status; the
 * handler then gets LoadResult.empty().
 */
final class MetadataFetchTask extends MetadataLoadTask<String> {
    interface Listener {
        void onLoaded(LoadResult loadResult);

        void onError(String url, int statusCode);
    }

    Listener listener;
    private String url;
    private int errorCode;

    MetadataFetchTask(LoadResultHandler handler) {
        super(handler);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusPageUrl(url)).openConnection();
            // SHOUTcast servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    errorCode = code;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        page.write(buffer, 0, read);
                    }
                }
                LoadResult result = parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
                if (result == null) {
                    errorCode = -3;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result != null) {
            if (listener != null) {
                listener.onLoaded(result);
            } else {
                handler.onLoadResult(result);
            }
        } else {
            if (listener != null) {
                listener.onError(url, errorCode);
            }
            handler.onLoadResult(LoadResult.empty());
        }
    }

    /** "http://host:8000/;stream.mp3" gives "http://host:8000/7.html". */
    static String statusPageUrl(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        if ((uri.getScheme() == null) || (uri.getAuthority() == null)) {
            throw new IllegalArgumentException("Not a stream address: " + streamUrl);
        }
        return uri.getScheme() + "://" + uri.getAuthority() + "/7.html";
    }

    /**
     * Reads the page's one line "current,status,peak,max,unique,bitrate,title" (the title may hold
     * commas, or be missing); null when it is not of that form.
     */
    static LoadResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.title = (fields.length > 6) ? fields[6].trim() : "";
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
