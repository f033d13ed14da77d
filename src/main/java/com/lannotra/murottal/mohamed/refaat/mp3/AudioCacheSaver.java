package com.lannotra.murottal.mohamed.refaat.mp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCache) to the app's
 * private file of that name, and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.lannotra.murottal.mohamed.refaat.mp3.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String prefix = "com.lannotra.murottal.mohamed.refaat.mp3.AudioCacheSaver.broadcast.";
        try {
            if (cache == null) {
                throw new IOException("No cache registered as " + filename);
            }
            write(this, filename, cache);
            broadcast(this, prefix + "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(this, prefix + "ERROR", intent);
        }
    }

    /** Writes through a temporary file, so a failed write leaves the old file whole. */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            cache.write(out);
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }

    /** Sends a local broadcast with the given action and the source intent's extras. */
    static void broadcast(Context context, String action, Intent source) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (source.getExtras() != null) {
            broadcast.putExtras(source.getExtras());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * The cache service starts its helpers as foreground services, which from Android 8 must show
     * a notification at once; it uses the cache service's channel.
     */
    static void runInForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build();
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }
}
