package com.lannotra.murottal.mohamed.refaat.mp3;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by track URI. Item files live in one cache folder; an item keeps its
 * file's name there. Status changes go to statusListener, files dropped by a merge to
 * deleteListener. The map may be read by the saver's worker thread while the main thread changes
 * it.
 */
public final class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /** Shared placeholder for "no cache"; the service replaces it with a map of its own. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;
    private static volatile String directory = "";

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    StatusListener statusListener;
    DeleteResultListener deleteListener;

    AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Sets the cache folder: the app's music folder on external storage, else its files folder. */
    static void setDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        directory = new File(dir != null ? dir : context.getFilesDir(), "audio_cache").getPath();
    }

    String getDirectory() {
        return directory;
    }

    boolean contains(String uri) {
        return (uri != null) && items.containsKey(uri);
    }

    /** The item for the URI, or CacheItem.empty() when the map does not hold it. */
    CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = obtain(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).cached = downloaded;
    }

    /**
     * The file path of a URI's item, or of a file name in the cache folder when no item has that
     * key. An item without a file gives "".
     */
    String getPath(String uriOrFilename) {
        if (uriOrFilename == null) {
            return "";
        }
        CacheItem item = items.get(uriOrFilename);
        String name = (item != null) ? item.filename : uriOrFilename;
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        return new File(name).isAbsolute() ? name : new File(directory, name).getPath();
    }

    /** Keeps a path in the cache folder as the file's name, any other path whole. */
    void setPath(String uri, String path) {
        File file = new File(path);
        obtain(uri).filename = directory.equals(file.getParent()) ? file.getName() : path;
    }

    /** A path in the cache folder named after the URI, not used by another item. */
    String createPath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().filename)) {
                name = Integer.toHexString(uri.hashCode()) + "_" + name;
                break;
            }
        }
        return new File(directory, name).getPath();
    }

    void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Folds the other map's items into this one. An item this map lacks is taken; a downloaded
     * one replaces one that is not. When both have downloaded the same URI to different files,
     * this map's copy stays and the other file is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            if ((mine == null) || (theirs.cached && !mine.cached)) {
                items.put(uri, theirs);
            } else if (theirs.cached) {
                String theirPath = other.getPath(uri);
                if (!theirPath.equals(getPath(uri))) {
                    boolean deleted = new File(theirPath).delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(uri, theirPath, deleted);
                    }
                }
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        Map<String, CacheItem> snapshot = new java.util.HashMap<String, CacheItem>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.filename != null ? item.filename : "");
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            item.filename = in.readUTF();
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
