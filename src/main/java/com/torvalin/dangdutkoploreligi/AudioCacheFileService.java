package com.torvalin.dangdutkoploreligi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What {@link AudioCacheSaver}, {@link AudioCacheLoader} and {@link AudioCacheUpdater} share: they
 * answer through the local broadcast manager, and report CANCELLED once stopped.
 */
abstract class AudioCacheFileService extends IntentService {
    LocalBroadcastManager broadcastManager;

    /**
     * Indicates whether the service was stopped.
     */
    volatile boolean cancelled;

    AudioCacheFileService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The notification that the saver and the updater show while they work, on the channel that
     * {@link AudioCacheService} creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * @return a new broadcast intent of the action, in the DEFAULT category
     */
    static Intent result(String action) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result;
    }
}
