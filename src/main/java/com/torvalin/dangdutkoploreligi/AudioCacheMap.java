package com.torvalin.dangdutkoploreligi;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached songs, keyed by download URL, least recently used first. Past its capacity the map
 * drops its least recently used item and deletes that item's file. It is saved to and loaded from
 * a cache file as a JSON array of items.
 */
public class AudioCacheMap {
    /**
     * Told of the file deleted for an item dropped past the capacity.
     */
    public interface DeleteListener {
        void onDeleted(String downloadKey, String path, boolean success);
    }

    /**
     * A shared map that holds nothing.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Told of every status set.
     */
    AudioCacheApi.StatusListener statusListener;

    /**
     * Told of the files deleted for dropped items.
     */
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().path;
                File file = new File(path);
                if (path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * @return the item under the key, created if there is none
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * Sets the status and passes it to the status listener.
     */
    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /**
     * Sets whether the item's file is cached.
     */
    public synchronized void setItemFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * @return the item's path, "" for an unknown key
     */
    public synchronized String getItemPath(String key) {
        return getItem(key).path;
    }

    /**
     * @return the file name of the item's path, "" for an unknown key
     */
    public synchronized String getItemName(String key) {
        return new File(getItemPath(key)).getName();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the item's cached flag, false for an unknown key
     */
    public synchronized boolean isFileCached(String key) {
        return getItem(key).cached;
    }

    /**
     * @return the item under the key, or {@link CacheItem#empty()}
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return the public Music folder that cached songs go to
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * @return a path in {@link #getDirectory()} named after the URL's file
     */
    public String createItemPath(String url) {
        return new File(getDirectory(), URLUtil.guessFileName(url, null, null)).getAbsolutePath();
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the items to the file, least recently used first.
     */
    synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("size", item.size).put("status", item.status.name()).put("cached", item.cached));
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the items written by {@link #save(File)}.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when the file can't be read as a cache file
     */
    synchronized void load(File file) throws IOException {
        try {
            JSONArray array = new JSONArray(readText(file));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = item(object.getString("key"));
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.cached = object.getBoolean("cached");
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * @return the whole file as UTF-8 text
     */
    static String readText(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            in.close();
        }
    }
}
