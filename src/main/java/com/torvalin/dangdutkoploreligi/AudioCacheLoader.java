package com.torvalin.dangdutkoploreligi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file of a given name into a new {@link AudioCacheMap}, registers
 * the map under that name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the name
 * and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    /**
     * A broadcast action indicating that the map was read and registered.
     */
    public static final String ACTION_LOADED = "com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.LOADED";

    /**
     * A broadcast action indicating that there is no file of that name.
     */
    public static final String ACTION_FILE_NOT_FOUND = "com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    /**
     * A broadcast action indicating that the service was stopped before the read.
     */
    public static final String ACTION_CANCELLED = "com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.CANCELLED";

    /**
     * A broadcast action indicating that the file could not be read.
     */
    public static final String ACTION_ERROR = "com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.ERROR";

    /**
     * Intent extras key used for the cache file name.
     */
    public static final String EXTRA_FILENAME = "com.torvalin.dangdutkoploreligi.extra.FILENAME";

    /**
     * Intent extras key used for a boolean telling the cache service to merge the loaded map into
     * the open one and delete the file.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.torvalin.dangdutkoploreligi.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action = ACTION_ERROR;
        if (cancelled) {
            action = ACTION_CANCELLED;
        } else if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                map.load(getFileStreamPath(fileName));
                AudioCacheService.registerCacheMap(fileName, map);
                action = ACTION_LOADED;
            } catch (FileNotFoundException ex) {
                action = ACTION_FILE_NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        Intent result = result(action);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(result);
    }
}
