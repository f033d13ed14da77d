package com.lannotra.murottal.mohamed.refaat.mp3;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order, repeat mode and current track. The screen and AudioService
 * share one instance while it plays, so it is changed on the main thread only. Asset tracks live
 * in the playlist's folder, the first segment of its id.
 */
final class Playlist {
    enum OrderMode {AUTOMATIC}

    enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** MANUAL: the user moved on; AUTOMATIC: the track ended. */
    enum AdvanceMode {MANUAL, AUTOMATIC}

    String id;
    String name;
    String source;
    String folder = "";
    OrderMode orderMode = OrderMode.AUTOMATIC;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    long timestamp;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    String parentActivityClassName;
    String artist;
    String album;
    String year;
    String genre;
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist a PlaylistFile has loaded; its source is the file's name. */
    Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            folder = json.optString("folder", "");
            orderMode = OrderMode.valueOf(json.getString("orderMode"));
            playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            status = PlaylistStatus.valueOf(json.getString("status"));
            timestamp = json.getLong("timestamp");
            parentActivityClassName = json.optString("parentActivityClassName", null);
            artist = json.optString("artist", null);
            album = json.optString("album", null);
            year = json.optString("year", null);
            genre = json.optString("genre", null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = o.getString("uri");
                builder.title = o.optString("title", null);
                builder.description = o.optString("description", null);
                builder.type = AudioItem.TrackType.valueOf(o.getString("type"));
                builder.location = o.optString("location", null);
                builder.museum = o.optString("museum", null);
                builder.artifact = o.optString("artifact", null);
                items.add(builder.build());
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            int index = json.optInt("currentIndex", -1);
            currentIndex = isValidIndex(index) ? index : -1;
            source = file.filename;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file " + file.filename, e);
        }
    }

    private JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id).put("name", name).put("folder", folder)
                    .put("orderMode", orderMode.name()).put("playlistMode", playlistMode.name())
                    .put("repeatMode", repeatMode.name()).put("status", status.name())
                    .put("timestamp", timestamp).put("currentIndex", currentIndex)
                    .put("parentActivityClassName", parentActivityClassName)
                    .put("artist", artist).put("album", album).put("year", year).put("genre", genre);
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("location", item.location).put("museum", item.museum).put("artifact", item.artifact));
            }
            json.put("items", array);
            if (shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(shuffleOrder));
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decided by the app's resources: true when the playlist manager keeps the list in a file. */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio502790_playlist_expandable);
    }

    /** Playlists are shared between the screen and the player, so they change on the main thread. */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists change on the main thread only");
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** Same list: the same id. Items and modes may differ, as after a refresh. */
    boolean isSameAs(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** Draws a new random play order. */
    void shuffle() {
        List<Integer> order = listOrder();
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Track indexes in the list's own order. */
    private List<Integer> listOrder() {
        List<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Track indexes in play order: the shuffle order while shuffling, else the list's order. */
    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        return listOrder();
    }

    /**
     * Moves to the next track in play order and returns whether there is one. At a track's end,
     * ONE_TRACK keeps the same track; at the list's end the list starts again under ALL_TRACKS or
     * when the user moves on, and ends otherwise.
     */
    boolean moveNext(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        if ((repeatMode == RepeatMode.ALL_TRACKS) || (mode == AdvanceMode.MANUAL)) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    boolean movePrevious() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position > 0 ? position - 1 : order.size() - 1);
        return true;
    }

    /**
     * Builds a playlist from its settings and, through addTracks, from the four resource arrays
     * of files, titles, descriptions and track types.
     */
    static final class PlaylistExpander {
        enum Status {EXPANDING, EXPANDED, CANCELLED}

        enum ExpandState {PENDING, RUNNING, DONE, CANCELLED}

        String id;
        String name;
        List<AudioItem> items;
        long timestamp;
        volatile Status status = Status.EXPANDING;
        volatile ExpandState state = ExpandState.PENDING;
        OrderMode orderMode = OrderMode.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String parentActivityClassName;
        String artist;
        String album;
        String year;
        String genre;

        /** Named after the activity it is made in, which is also the list's parent screen. */
        PlaylistExpander(Context context) {
            this(null, (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
            parentActivityClassName = context.getClass().getName();
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes the items from the four arrays, which must be of one length (else items stays
         * null). Each type is an AudioItem.TrackType name.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
                    && (files.length == titles.length) && (files.length == descriptions.length)
                    && (files.length == types.length)) {
                List<AudioItem> list = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.TrackType.valueOf(types[i]);
                    list.add(builder.build());
                }
                items = list;
            }
            timestamp = System.currentTimeMillis();
            status = Status.EXPANDED;
            state = ExpandState.DONE;
            return this;
        }

        /** The expanded playlist, or null when cancelled or no items could be made. */
        Playlist toPlaylist() {
            return (isCancelled() || (items == null)) ? null : build();
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = ((id != null) && (id.indexOf('/') > 0)) ? id.substring(0, id.indexOf('/')) : "";
            if (items != null) {
                playlist.items = new ArrayList<>(items);
            }
            playlist.timestamp = timestamp;
            playlist.status = (status == Status.EXPANDED) ? PlaylistStatus.EXPANDED : PlaylistStatus.EXPANDING;
            playlist.orderMode = orderMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.parentActivityClassName = parentActivityClassName;
            playlist.artist = artist;
            playlist.album = album;
            playlist.year = year;
            playlist.genre = genre;
            return playlist;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
            status = Status.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /** A playlist's JSON file in the app's private files: loaded from, or saved to. */
    static final class PlaylistFile {
        enum FileState {LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED}

        volatile FileState state;
        long timestamp;
        String filename;
        JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            json = playlist.toJson();
            timestamp = playlist.timestamp;
            filename = playlist.source;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            this.filename = filename;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, read);
                }
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            if (!isCancelled()) {
                state = FileState.LOADED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
