package com.lannotra.murottal.mohamed.refaat.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the one the cache service has selected: the map
 * registered under that name, else the file's own, else a new one. It then saves that file and
 * broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.KEY");
        String path = intent.getStringExtra("com.lannotra.murottal.mohamed.refaat.mp3.extra.PATH");
        String prefix = "com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheUpdater.broadcast.";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = readFile(filename);
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            AudioCacheSaver.broadcast(this, prefix + "SAVED", intent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, prefix + "ERROR", intent);
        }
    }

    private AudioCacheMap readFile(String filename) throws IOException {
        DataInputStream in;
        try {
            in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}
