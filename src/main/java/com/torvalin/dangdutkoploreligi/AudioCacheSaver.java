package com.torvalin.dangdutkoploreligi;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the {@link AudioCacheMap} registered under a cache file name to the app's private file of
 * that name, and broadcasts SAVED, CANCELLED or ERROR with the name.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    /**
     * A broadcast action indicating that the map was written.
     */
    public static final String ACTION_SAVED = "com.torvalin.dangdutkoploreligi.AudioCacheSaver.broadcast.SAVED";

    /**
     * A broadcast action indicating that the service was stopped before the write.
     */
    public static final String ACTION_CANCELLED = "com.torvalin.dangdutkoploreligi.AudioCacheSaver.broadcast.CANCELLED";

    /**
     * A broadcast action indicating that no map is registered under the name or the write failed.
     */
    public static final String ACTION_ERROR = "com.torvalin.dangdutkoploreligi.AudioCacheSaver.broadcast.ERROR";

    /**
     * Intent extras key used for the cache file name.
     */
    public static final String EXTRA_FILENAME = "com.torvalin.dangdutkoploreligi.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so the service must go to the foreground.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = ACTION_ERROR;
        if (cancelled) {
            action = ACTION_CANCELLED;
        } else if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                action = ACTION_SAVED;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        stopForeground(true);

        Intent result = result(action);
        result.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(result);
    }
}
