package com.lannotra.murottal.mohamed.refaat.mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME, registers the map under that name
 * (AudioCacheService.putCache) and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. Each broadcast carries the request's extras (MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String prefix = "com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheLoader.broadcast.";
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.read(in));
            } finally {
                in.close();
            }
            AudioCacheSaver.broadcast(this, prefix + "LOADED", intent);
        } catch (FileNotFoundException e) {
            AudioCacheSaver.broadcast(this, prefix + "FILE_NOT_FOUND", intent);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, prefix + "ERROR", intent);
        }
    }
}
