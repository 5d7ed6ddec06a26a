package com.torvalin.dangdutkoploreligi;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is no longer
 * the open one. Broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    /**
     * Action asking to mark the item KEY as downloaded to PATH in the cache file
     * AUDIO_CACHE_FILENAME.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.torvalin.dangdutkoploreligi.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * A broadcast action indicating that the cache file was written.
     */
    public static final String ACTION_SAVED = "com.torvalin.dangdutkoploreligi.AudioCacheUpdater.broadcast.SAVED";

    /**
     * A broadcast action indicating that the service was stopped before the update.
     */
    public static final String ACTION_CANCELLED = "com.torvalin.dangdutkoploreligi.AudioCacheUpdater.broadcast.CANCELLED";

    /**
     * A broadcast action indicating that the cache file could not be read or written.
     */
    public static final String ACTION_ERROR = "com.torvalin.dangdutkoploreligi.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Intent extras key used for the cache file name.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torvalin.dangdutkoploreligi.extra.AUDIO_CACHE_FILENAME";

    /**
     * Intent extras key used for the item's download URL.
     */
    public static final String EXTRA_KEY = "com.torvalin.dangdutkoploreligi.extra.KEY";

    /**
     * Intent extras key used for the downloaded file's path.
     */
    public static final String EXTRA_PATH = "com.torvalin.dangdutkoploreligi.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // Started with startForegroundService, so the service must go to the foreground.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = ACTION_ERROR;
        if (cancelled) {
            action = ACTION_CANCELLED;
        } else if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0) {
            try {
                // The registered map, else the one in the file, else a new one.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                File file = getFileStreamPath(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    if (file.exists()) {
                        map.load(file);
                    }
                }
                map.setItemPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(file);
                action = ACTION_SAVED;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        stopForeground(true);

        Intent result = result(action);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            result.putExtras(extras);
        }
        broadcastManager.sendBroadcast(result);
    }
}
