/*
 * Keeps an in-memory map of audio cache items keyed by source URL and drives separate services
 * that download files, save the map to a named file, load it back, and record finished downloads
 * into a different cache file. Requests come in as start-command actions or as direct calls on the
 * bound service. Each outcome comes back as a local broadcast to one of four inner receivers,
 * which update the current map and rebroadcast AudioCache events. currentMap and currentFileName
 * are shared by every path. The saving, loading and queued names make a load wait for a running
 * save. pendingUrls and activeDownloads decide when the foreground notification ends, and the
 * change and save timestamps decide whether a save is needed.
 */
package com.torvalin.dangdutkoploreligi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both started, through onStartCommand actions, and bound, with clients calling the
 * public methods directly. Every handler and receiver callback here runs on the main thread, so
 * the mutable fields need no locking among themselves.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Registry of maps by cache file name, shared by all instances. It stays null until the first
	 * registerCacheMap call, and getCacheMap treats null as empty. ConcurrentHashMap rejects null
	 * keys and values, which is why registerCacheMap removes the entry instead of storing a null
	 * map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	LocalBroadcastManager broadcastManager;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * The empty string means no save, load or queued load. Only queuedFileName starts as ""; the
	 * other two stay null until onCreate registers the matching receiver. Every check on these
	 * names tests for both null and empty.
	 */
	private String savingFileName,loadingFileName,queuedFileName = "";
	/**
	 * statusChangeListener stamps lastChangeTime on every item status change, and a successful
	 * load or merge stamps it too. lastSaveTime is stamped only when the saver reports SAVED for
	 * the file being saved. Both start at 0, so nothing counts as unsaved until the first change.
	 */
	private long lastChangeTime,lastSaveTime;
	/**
	 * An optional external listener that gets each status change after the STATUS_CHANGE broadcast
	 * has been sent. Null means no listener.
	 */
	private AudioCacheApi.StatusListener statusListener;

    /**
     * The capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() { return 1024; }

	/**
	 * Writes the boolean key "notfound_" plus the file name into the private "AudioCacheService"
	 * preferences. A null or empty name writes nothing. apply() returns at once and commits to
	 * disk in the background. This is called for a merged cache file that was absorbed or could
	 * not be found.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
		    SharedPreferences dataPreferences
		            = context.getSharedPreferences("AudioCacheService",
		            Context.MODE_PRIVATE);
		    if (dataPreferences != null)
		    {
		        SharedPreferences.Editor editor = dataPreferences.edit();
		        if (editor != null)
		        {
		            editor.putBoolean("notfound_"+fileName, true);
		            editor.apply();
		        }
		    }
		}
	}

    /**
     * Name of the cache file whose map is currentMap, with "" meaning none. Download requests
     * carry it, and the downloader receiver compares the reply's name with this field to decide
     * whether the reply belongs to the current cache.
     */
    String currentFileName = "";
	
	/**
	 * URLs whose download was started here or reported as DOWNLOADING. The set is created on first
	 * use and set back to null once it empties, so null and empty both mean nothing is pending.
	 * isPending handles both cases.
	 */
	private Set<String> pendingUrls;
	
	/**
	 * Creates the set lazily. Adding a URL that is already present changes nothing, so a
	 * DOWNLOADING report for a download this service started does not add it twice.
	 */
	private void addPendingUrl(final String url)
	{
		if (pendingUrls == null)
		{
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(url);
	}

    /**
     * Receives the map's delete outcome for an item. Success becomes a DELETED broadcast; failure
     * becomes an ERROR broadcast whose message is the localized text with the path filled in.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String downloadKey, final String path, final boolean success) {
            if (success)
            {
                broadcastDeleted(downloadKey, path);
            } else
            {
                broadcastErrorMessage(downloadKey,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
	/**
	 * mapListener is declared above, and field initializers run in text order, so the listener is
	 * already set when this map is built. The status listener is attached later, in onCreate,
	 * because statusChangeListener is initialized after this line.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), this.mapListener);
    /**
     * Stamping lastChangeTime first is what lets hasUnsavedChanges see this change. The broadcast
     * carries the enum constant's name() string rather than the enum itself.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String fileName, final CacheItem.Status status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.torvalin.dangdutkoploreligi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.torvalin.dangdutkoploreligi.extra.STATUS", status.name());
            intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FILE", fileName);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null)
            {
            	AudioCacheService.this.statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel id "audio_cache" must match
        // the one given to the builder in getNotificationBuilder, or the notification has no
        // channel on those versions. The channel is low importance and has no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //26
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

        // The map is replaced if it is missing or is the shared EMPTY_MAP, so that the updates
        // below never go to that shared instance. The status listener is attached here for both
        // the initializer's map and a replacement.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY_MAP)
        {
            this.currentMap = new AudioCacheMap(getDefaultCapacity(), this.mapListener);
        }
        this.currentMap.statusListener = this.statusChangeListener;
        // Every receiver here is registered with LocalBroadcastManager, so it only hears
        // broadcasts sent inside this app process. Each one is unregistered again in onDestroy.
        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
		// Setting savingFileName to "" marks that no save is in flight. startSaver and loadFile
		// rely on that value.
		if (this.saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.torvalin.dangdutkoploreligi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.torvalin.dangdutkoploreligi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.torvalin.dangdutkoploreligi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				this.savingFileName = "";
			}
		}
		// Setting loadingFileName to "" marks that no load is in flight, so the first loadFile
		// call for any name goes ahead.
		if (this.loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}
		// Handles replies from AudioCacheUpdater, which records downloads that finished for a
		// cache file other than the current one.
		if (this.updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.torvalin.dangdutkoploreligi.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.torvalin.dangdutkoploreligi.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.torvalin.dangdutkoploreligi.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
    }

    @Override
    public IBinder onBind(Intent intent) {
    	// Each bind returns a new LocalBinder built with this service. Clients reach the service
    	// object through it and call its methods on the same process.
    	return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	// Returning true asks the system to call onRebind, rather than onBind, when clients bind
    	// again after all of them have unbound.
    	return true;
    }

    @Override
    public void onDestroy()
    {
    	// The receivers are removed first, so no reply can change currentMap while it is saved and
    	// detached below.
    	if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This must run while currentMap is still set, because saveCache passes currentMap to the
		// saver. A pending change is therefore still written when the service is destroyed.
		saveCurrentIfChanged();
        // The map may still be held by the static registry after this service is gone. Clearing
        // its listeners stops it from calling back into this instance.
        if (this.currentMap != null) {
            this.currentMap.statusListener = null;
            this.currentMap.deleteListener = null;
        }
        this.currentMap = null;
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory()
    {
    	super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A null or empty name does nothing. A null map removes the entry for that name, and any other
     * map replaces the previous entry.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
    {
    	if (fileName != null && fileName.length() > 0)
    	{
	    	if (cacheMaps == null)
	    	{
	    		cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
	    	}
	    	if (cacheMaps != null)
	    	{
	    		if (cacheMap != null)
	    		{
	    			cacheMaps.put(fileName, cacheMap);
	    		} else {
	    			cacheMaps.remove(fileName);
	    		}
	    	}
    	}
    }

    /**
     * Returns null for a null or empty name, when no map has ever been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
    	AudioCacheMap cacheMap = null;
    	if (fileName != null && fileName.length() > 0 && cacheMaps != null)
    	{
    		cacheMap = cacheMaps.get(fileName);
    	}
    	return cacheMap;
    }

    
    /**
     * With no current file name, saveCache reaches startSaver with an empty name, and startSaver
     * ignores it.
     */
    private void saveCurrentIfChanged()
    {
    	if (hasUnsavedChanges())
    	{
			saveCache(currentFileName);
    	}
    }

    /**
     * The comparison is strict. For example, a change at 1000 followed by a save reply at 1200
     * gives false; a later change at 1300 makes it true again.
     */
    private boolean hasUnsavedChanges()
    {
    	return (lastChangeTime > lastSaveTime);
    }

    /**
     * The number of downloads counted against the foreground notification. Each reply handler that
     * removes a pending URL lowers it, clamps it at 0, and on reaching 0 saves if needed and
     * leaves the foreground state.
     */
    private int activeDownloads;
	/**
	 * Each call counts one more download. Reusing the same notification id means startForeground
	 * replaces the shown notification, so a single notification covers all running downloads.
	 */
	private void showForegroundNotification(final Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * The builder is created once and reused, so settings from earlier builds, such as the
	 * progress from PROGRESS updates, carry over. Each caller sets the content text it needs
	 * before building.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	private NotificationManager notificationManager;

    /**
     * Dispatches on the intent's action string. START and SET_ITEM do nothing. START_NOT_STICKY
     * means the system will not recreate the service just to redeliver commands after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (action.equals("com.torvalin.dangdutkoploreligi.AudioCache.action.START"))
        {
        } else
        if (action.equals("com.torvalin.dangdutkoploreligi.AudioCache.action.SAVE_CACHE"))
        {
			// An empty or missing FILENAME falls back to the current cache file, if there is one;
			// otherwise the empty name reaches startSaver, which ignores it.
			String fileName = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0)
			{
			    fileName = currentFileName;
            }
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE request saves even when
			// nothing has changed.
			boolean onlyIfChanged = intent.getBooleanExtra("com.torvalin.dangdutkoploreligi.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(fileName);
			}
        } else
        if (action.equals("com.torvalin.dangdutkoploreligi.AudioCache.action.LOAD_CACHE"))
        {
			// Uses the same fallback to the current file name. loadFile ignores a name that stays
			// null or empty.
			String fileName = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0)
			{
			    fileName = currentFileName;
            }
			loadFile(fileName);
        } else
        if (action.equals("com.torvalin.dangdutkoploreligi.AudioCache.action.SET_ITEM"))
        {
        } else
        if (action.equals("com.torvalin.dangdutkoploreligi.AudioCache.action.DOWNLOAD"))
        {
			// These extras are passed straight to startDownload. The pending intent is read as a
			// parcelable and may be null.
			final String fromUri = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.torvalin.dangdutkoploreligi.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.torvalin.dangdutkoploreligi.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.dangdutkoploreligi.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.torvalin.dangdutkoploreligi.AudioCache.action.DELETE"))
        {
			final String fromUri = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI");
			deleteFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * This and the following accessors delegate to currentMap. Once onDestroy has cleared the map,
     * the setters do nothing and the getters return "", false or CacheItem.empty().
     */
    public final void setItemSize(final String fromUri, final int length) {
        if (this.currentMap != null) {
            this.currentMap.setItemSize(fromUri, length);
        }
    }

    public final void setItemStatus(final String fromUri, final CacheItem.Status status) {
        if (this.currentMap != null) {
            this.currentMap.setItemStatus(fromUri, status);
        }
    }

    public final void setItemSizeAndStatus(final String fromUri, final int length, final CacheItem.Status status) {
        if (this.currentMap != null) {
            this.currentMap.setItemSizeAndStatus(fromUri, length, status);
        }
    }

    public final void setItemFlag(final String fromUri, final boolean cached) {
        if (this.currentMap != null) {
            this.currentMap.setItemFlag(fromUri, cached);
        }
    }

    public final String getItemPath(final String fromUri) {
        String path = "";
        if (this.currentMap != null) {
            path = this.currentMap.getItemPath(fromUri);
        }
        return path;
    }

    public final String getItemName(final String fromUri) {
        String name = "";
        if (this.currentMap != null) {
            name = this.currentMap.getItemName(fromUri);
        }
        return name;
    }

    public final boolean containsItem(final String fromUri) {
        boolean contains = false;
        if (this.currentMap != null) {
            contains = this.currentMap.containsItem(fromUri);
        }
        return contains;
    }

    public final boolean isFileCached(final String fromUri) {
        boolean cached = false;
        if (this.currentMap != null) {
            cached = this.currentMap.isFileCached(fromUri);
        }
        return cached;
    }

    public final CacheItem getItem(final String fromUri) {
        CacheItem item;
        if (this.currentMap != null) {
            item = this.currentMap.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Starts a plain download: no overwrite, no autoplay and no completion intent.
     */
    public final boolean downloadFile(final String fromUri) {
        return this.startDownload(fromUri, false, false, null);
    }

    /**
     * Returns false for an empty URI, an uncached item or a null map. With no local path it
     * returns true and changes nothing. With a missing file it resets the flag and sets READY at
     * once. With an existing file, true only means the delete started; the outcome arrives later
     * as DELETED or ERROR.
     */
    public final boolean deleteFile(final String fromUri) {
        boolean result = false;
        // A URL that is not marked as cached is never deleted here, even if a file exists at its
        // path.
        if (this.currentMap != null && fromUri != null && fromUri.length() > 0 && this.currentMap.isFileCached(fromUri)) {
            final String itemPath = this.currentMap.getItemPath(fromUri);
            if (itemPath == null || itemPath.length() <= 0) { // if !hasLocalPath
                result = true;
            } else {
                // The file's existence decides between an asynchronous delete with a later
                // broadcast and an immediate reset with no broadcast at all.
                if (new File(itemPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteFinished(final boolean deleted) {
							if (deleted) {
								// The callback runs after the delete task finishes and uses
								// whatever map is current at that moment.
								AudioCacheService.this.currentMap.setItemFlag(fromUri, false);
								AudioCacheService.this.currentMap.setItemStatus(fromUri, CacheItem.Status.READY);
								AudioCacheService.this.broadcastDeleted(fromUri, itemPath);
							} else {
								AudioCacheService.this.broadcastErrorMessage(fromUri,
										AudioCacheService.this.getString(R.string.unable_to_delete_file, itemPath));
							}
						}
					}).execute(new String[] { itemPath, });
                } else {
                    // The file is already gone, so only the map is reset: the cached flag is
                    // cleared and the status becomes READY.
                    this.currentMap.setItemFlag(fromUri, false);
                    this.currentMap.setItemStatus(fromUri, CacheItem.Status.READY);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * overwrite allows replacing a cached copy, and pendingIntent is sent on completion when
     * autoplay is set. Returns true if the URL is already pending, already cached with its file
     * present, or if a download was started. Returns false for a null map, an empty URL or no
     * network.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        boolean result;
        // The pending check comes first, so a second request for a URL already downloading starts
        // no new downloader and does not count the download twice.
        if (this.isPending(fromUri)) {  // if in pendingUrls
            result = true;
        } else {
            if ((this.currentMap == null) || (fromUri == null) || fromUri.length() <= 0) {
                result = false;
            } else {
                // A cached entry whose file has disappeared falls through to a fresh download,
                // while overwrite skips this reuse check entirely.
                if (!overwrite && this.currentMap.isFileCached(fromUri)) { // and if cached
                    final String itemPath = this.currentMap.getItemPath(fromUri);
                    if (new File(itemPath).exists()) {
                        this.currentMap.setItemStatus(fromUri, CacheItem.Status.READY);
                        this.broadcastAlreadyInCache(fromUri, itemPath);
                        return true;
                    }
                }
                // The network check happens before any change to the map, so a refused download
                // leaves the item's status as it was.
                if (!NetworkChecker.isAvailable()) {
                    result = false;
                } else {
                    // Setting QUEUED goes through statusChangeListener, which stamps
                    // lastChangeTime and broadcasts the status change.
                    this.currentMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                    // The cache directory is created if it is missing before the item path inside
                    // it is assigned. The result of mkdirs is not checked.
                    new File(this.currentMap.getDirectory()).mkdirs();
                    final String itemPath = this.currentMap.createItemPath(fromUri);
                    this.currentMap.setItemPath(fromUri, itemPath);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI",fromUri);
                    intent.putExtra("com.torvalin.dangdutkoploreligi.extra.TO_PATH", this.currentMap.getItemPath(fromUri));
                    intent.putExtra("com.torvalin.dangdutkoploreligi.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.torvalin.dangdutkoploreligi.extra.AUTOPLAY", autoplay);
                    // The receivers compare this name with currentFileName. If another cache has
                    // been opened by the time the download finishes, the DOWNLOADED reply is
                    // forwarded to AudioCacheUpdater so the result lands in this file.
                    intent.putExtra("com.torvalin.dangdutkoploreligi.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.torvalin.dangdutkoploreligi.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    intent.putExtra("com.torvalin.dangdutkoploreligi.extra.OVERWRITE", false);

                    final ArrayList<String> list = new ArrayList<String>();
                    list.add("text/html");
                    intent.putStringArrayListExtra("com.torvalin.dangdutkoploreligi.extra.UNACCEPTABLE_MIME_TYPES", list);

                    // Only a started download raises activeDownloads and the foreground state.
                    this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                    // The URL is added to pendingUrls right after the downloader is started, so
                    // the reply handlers can match it and count it off activeDownloads.
                    this.startService(intent);
                    this.addPendingUrl(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Always saves currentMap, under whichever file name is given.
     */
    final void saveCache(final String fileName) {
        this.startSaver(fileName, this.currentMap);
    }

    /**
     * A null or empty name is ignored, and so is a name that is already loading. For example,
     * asking for "b" while a save of "a" is running stores "b" in queuedFileName, and the saver
     * receiver loads it once that save replies.
     */
    final void loadFile(final String fileName) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                if (!fileName.equals(loadingFileName)) {
                    // A load asked for while a save is in flight waits for the saver's reply.
                    if (savingFileName != null && savingFileName.length() > 0) {
                        queuedFileName = fileName;
                        return;
                    }
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME", fileName);
                    // loadingFileName is set before the loader starts, because the loader's
                    // CANCELLED, FILE_NOT_FOUND and ERROR replies only count when they match it.
                    loadingFileName = fileName;
                    this.startService(intent);
                    // A load that was started from the queue clears the queue, so the same name is
                    // not loaded twice.
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * False for a null URL or while no download is pending.
     */
    final boolean isPending(final String url) {
        boolean pending = false;
        if (this.pendingUrls != null && url != null && this.pendingUrls.contains(url)) {
            pending = true;
        }
        return pending;
    }

    /**
     * If a map is already registered under the name, it is reused and this service's listeners are
     * attached to it. With merge set, the entries of the map open until now are merged into it.
     * Otherwise an empty map is created, registered and made current at once, and a load is
     * started. The loader's LOADED reply for this name comes back here with merge true.
     */
    final void openCache(final String currentFileName, final boolean merge) {
        final AudioCacheMap cacheMap = getCacheMap(currentFileName);
        if (cacheMap == null) {
            this.currentMap = new AudioCacheMap(getDefaultCapacity(), this.mapListener);
            this.currentMap.statusListener = this.statusChangeListener;
            registerCacheMap(currentFileName, this.currentMap);
            // With a save in flight, this load only goes into the queue. The empty map is current
            // until the LOADED reply comes back.
            this.loadFile(currentFileName);
        } else {
            cacheMap.deleteListener = this.mapListener;
            cacheMap.statusListener = this.statusChangeListener;
            if (merge && this.currentMap != null && cacheMap != this.currentMap) {
                cacheMap.mergeFrom(this.currentMap);
            }
            this.currentMap = cacheMap;
        }
        // This is set on both branches, and the LOADED handler only accepts a reply whose name
        // equals this field.
        this.currentFileName = currentFileName;
    }

    /**
     * Returns "" when there is no map, for example after onDestroy.
     */
    public final String getCurrentDirectory() {
        String directory;
        if (this.currentMap != null) {
            directory = this.currentMap.getDirectory();
        } else {
            directory = "";
        }
        return directory;
    }

    /**
     * Sent in place of a download when the cached file is already present. The intent carries the
     * URL and the existing path.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutkoploreligi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutkoploreligi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutkoploreligi.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * This error broadcast carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tell
     * which item or file it refers to.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutkoploreligi.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fileName, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutkoploreligi.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FILE", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutkoploreligi.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.torvalin.dangdutkoploreligi.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null or empty name or a null map does nothing, and so does a request for the file already
     * being saved. The map is registered under the name before the saver starts. ContextCompat
     * starts the saver as a foreground service on API 26 and later, and as a plain service before
     * that.
     */
    private void startSaver(final String savingFileName, final AudioCacheMap map) {
        if (savingFileName != null && savingFileName.length() > 0 && map != null && !savingFileName.equals(this.savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(savingFileName, map);
            intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME", savingFileName);
            this.savingFileName = savingFileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles every FileDownloader reply. Replies count only when they are for the current cache
     * file or for a URL the current map holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.AUDIO_CACHE_FILENAME");
			// isCurrent is true only when the reply names the same cache file as currentFileName.
			// A reply with no cache file name is never current.
			boolean isCurrent = false;
			if (cacheFileName != null) {
				if (cacheFileName.equals(currentFileName)) {
					isCurrent = true;
				}
			}
			if ("com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String downloadingFromUri = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI");
				if (downloadingFromUri != null && downloadingFromUri.length() > 0) {
					// A download reported here becomes pending even if this service did not start
					// it. It does not raise activeDownloads, because no foreground notification
					// was shown for it.
					if (isCurrent || currentMap.containsItem(downloadingFromUri)) {
						final String path = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.TO_PATH");
						currentMap.setItemStatus(downloadingFromUri, CacheItem.Status.DOWNLOADING);
						addPendingUrl(downloadingFromUri);
						final Intent broadcast = new Intent();
						broadcast.setAction("com.torvalin.dangdutkoploreligi.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory("android.intent.category.DEFAULT");
						broadcast.putExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI", downloadingFromUri);
						broadcast.putExtra("com.torvalin.dangdutkoploreligi.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				// For a non-current reply whose URL is also in the current map, both this block
				// and the forwarding block below run.
				if (isCurrent || currentMap.containsItem(fromUri)) {
					final String toPath = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.TO_PATH");
					// The cached flag is set before the status, so listeners told about DOWNLOADED
					// already see the item as cached.
					currentMap.setItemFlag(fromUri, true);
					currentMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

					final boolean autoplay = intent.getBooleanExtra("com.torvalin.dangdutkoploreligi.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.torvalin.dangdutkoploreligi.extra.AUTOPLAY_INTENT");
						if (autoPlayPendingIntent != null) {
							// A pending intent that was cancelled is skipped, and the rest of the
							// handling still runs.
							try {
								autoPlayPendingIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					// This is decided before the URL leaves pendingUrls; after the removal,
					// isPending would always return false.
					boolean hasDownloadingNotification = false;
					if (isCurrent || isPending(fromUri)) { hasDownloadingNotification = true; }

					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) { pendingUrls = null; }
					}
					broadcastDownloaded(fromUri, toPath);
					// For example, two started downloads give 2. The first DOWNLOADED brings the
					// count to 1 and keeps the notification; the second brings it to 0, saves if
					// there are changes, and removes the notification with stopForeground(true).
					if (hasDownloadingNotification) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
				// downloads started for another cache file are recorded in that file by AudioCacheUpdater
				if (!isCurrent) {
					// Forwarding needs a cache file name, a URL and a path, all non-empty. A reply
					// with no cache file name is therefore never forwarded.
					final String toPath = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.TO_PATH");
					if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty()
							&& toPath != null && !toPath.isEmpty()) {
						final Intent update = new Intent("com.torvalin.dangdutkoploreligi.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// The update request carries all of the downloader's extras, AUTOPLAY
							// and AUTOPLAY_INTENT included. The three extras put below override
							// any copied values with the same keys.
							update.putExtras(intent.getExtras());
						}
						update.putExtra("com.torvalin.dangdutkoploreligi.extra.AUDIO_CACHE_FILENAME", cacheFileName);
						update.putExtra("com.torvalin.dangdutkoploreligi.extra.KEY", fromUri);
						update.putExtra("com.torvalin.dangdutkoploreligi.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, update);
					}
				}
			} else
				if ("com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.PROGRESS".equals(action)) {
					// PROGRESS updates only the notification. They change neither the map nor the
					// pending set.
					final String downloadingFromUri = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI");
					if (downloadingFromUri == null || downloadingFromUri.length() <= 0) {
						return;
					}
					if (isCurrent || currentMap.containsItem(downloadingFromUri)) {
						final long progressBytes = intent.getLongExtra("com.torvalin.dangdutkoploreligi.extra.PROGRESS_BYTES", 0L);
						final long totalBytes = intent.getLongExtra("com.torvalin.dangdutkoploreligi.extra.TOTAL_BYTES", 0L);
						final String path = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.TO_PATH");
						String fileName = "";
						if (path != null) {
							// The notification shows the last path segment, using '/' first and
							// then '\\'. For example, "/music/track.mp3" shows "track.mp3", and a
							// path with no separator is shown whole.
							int i = path.lastIndexOf('/');
							if (i < 0) {
								i = path.lastIndexOf('\\');
							}
							fileName = i >= 0 ? path.substring(i + 1) : path;
						}

						// The byte counts are cast to int for setProgress. Posting with the
						// foreground id replaces the notification started in startDownload.
						final Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				} else
					if ("com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.CANCELLED".equals(action)) {
						final String cancelledFromUri = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI");
						if (cancelledFromUri == null || cancelledFromUri.length() <= 0) {
							return;
						}
						// A cancelled item stays in the map with status CANCELLED. Its cached flag
						// and path are left as they were.
						if (isCurrent || currentMap.containsItem(cancelledFromUri)) {
							currentMap.setItemStatus(cancelledFromUri, CacheItem.Status.CANCELLED);
							// Only a current-file or pending download is counted off, which keeps
							// activeDownloads matched to the downloads that raised it.
							if (isCurrent || isPending(cancelledFromUri)) {
								if (pendingUrls != null) {
									pendingUrls.remove(cancelledFromUri);
									if (pendingUrls.isEmpty()) { pendingUrls = null; }
								}
								--activeDownloads;
								if (activeDownloads <= 0) {
									activeDownloads = 0;
									saveCurrentIfChanged();
									stopForeground(true);
								}
							}
						}
					} else
						if ("com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.ERROR".equals(action)) {
							final String errorFromUri = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI");
							if (errorFromUri == null || errorFromUri.length() <= 0) {
								return;
							}
							// An error for a URL the current cache does not know, from another
							// cache file, is dropped without a broadcast.
							if (!isCurrent && !currentMap.containsItem(errorFromUri)) {
								return;
							}
							currentMap.setItemStatus(errorFromUri, CacheItem.Status.ERROR);
							final String errorMessage = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.ERROR_MESSAGE");
							// The downloader's own message is used when one is present; otherwise
							// the generic error broadcast with empty fields is sent.
							if (errorMessage != null && errorMessage.length() > 0) {
								broadcastErrorMessage(errorFromUri, errorMessage);
							} else {
								broadcastError();
							}
							if (isCurrent || isPending(errorFromUri)) {
								if (pendingUrls != null) {
									pendingUrls.remove(errorFromUri);
									if (pendingUrls.isEmpty()) { pendingUrls = null; }
								}
								--activeDownloads;
								if (activeDownloads <= 0) {
									activeDownloads = 0;
									saveCurrentIfChanged();
									stopForeground(true);
								}
							}
						}
		}
	}

    /**
     * Replies count only when they name the file now being saved. The saver's reply is what ends
     * the wait of any load that was queued behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.torvalin.dangdutkoploreligi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
					// Only a successful save stamps lastSaveTime. After CANCELLED or ERROR, the
					// changes stay unsaved, and the next saveCurrentIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.torvalin.dangdutkoploreligi.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    // savingFileName must be cleared before loadFile runs, or loadFile would see a
                    // save in flight and put the name back in the queue.
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("com.torvalin.dangdutkoploreligi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if ("com.torvalin.dangdutkoploreligi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that were forwarded because they
     * finished for another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent)
        {
			final String action = intent.getAction();
			if ("com.torvalin.dangdutkoploreligi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.torvalin.dangdutkoploreligi.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.torvalin.dangdutkoploreligi.extra.AUTOPLAY_INTENT");
						if (autoPlayPendingIntent != null) {
							try {
								autoPlayPendingIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}
					boolean hasDownloadingNotification = false;
					// Only a URL this instance still has pending affects the pending set and the
					// download count. The DOWNLOADED broadcast below is sent either way.
					if (isPending(key)) { hasDownloadingNotification = true; }

					if (hasDownloadingNotification) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) { pendingUrls = null; }
						}
					}
					broadcastDownloaded(key, path);
					if (hasDownloadingNotification) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			} else
				if ("com.torvalin.dangdutkoploreligi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
					String key = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.KEY");
					// A cancelled or failed update only settles a pending URL's count. No
					// broadcast is sent and the item's status is not changed.
					if (key != null && key.length() > 0 && isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) { pendingUrls = null; }
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				} else
					if ("com.torvalin.dangdutkoploreligi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
						String key = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.KEY");
						if (key != null && key.length() > 0 && isPending(key)) {
							if (pendingUrls != null) {
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty()) { pendingUrls = null; }
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
		}
	}

	/**
	 * Handles replies from AudioCacheLoader, both for loading the current cache file and for
	 * merging another cache file into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					// MERGE_AND_DELETE marks a reply about another cache file to absorb. It
					// defaults to false, which means an ordinary load.
					boolean mergeAndRemove = intent.getBooleanExtra("com.torvalin.dangdutkoploreligi.extra.MERGE_AND_DELETE", false);
					if (mergeAndRemove)
					{
						boolean success = false;
						// A merge of the current file into itself is refused, and a merge only
						// proceeds when a map is registered under the other name.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
							final AudioCacheMap cacheMap = getCacheMap(fileName);
							if (cacheMap != null) {
								cacheMap.deleteListener = mapListener;
								cacheMap.statusListener = statusChangeListener;
								// The current map's entries are merged into the loaded map. That
								// map then becomes current and is registered under
								// currentFileName, so the current name now points at the merged
								// result.
								if (cacheMap != currentMap && currentMap != null) {
									cacheMap.mergeFrom(currentMap);
								}
								currentMap = cacheMap;
								registerCacheMap(currentFileName, currentMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The stored copy is deleted in the background
								// and the result is ignored.
								final File file = AudioCacheService.this.getFileStreamPath(fileName);
								final String cachePath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onDeleteFinished(final boolean deleted) {
											// Deleting the saved AudioCacheMap
										}
									}).execute(new String[]{cachePath,});
								}
								// The absorbed name is flagged in preferences and dropped from the
								// registry, so the merged map stays reachable only under the
								// current name.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								success = true;
							}
						}
						if (success) {
							// Stamping the change time makes the next saveCurrentIfChanged write
							// the merged result. A failed merge sends no reply broadcast at all.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else
						if (fileName.equals(currentFileName)) {
							openCache(fileName, true);
							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// loadingFileName is cleared last, so another load of the same name
							// started before this point is still ignored.
							loadingFileName = "";
						}
					}
			} else
            if ("com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else
            if ("com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME");
                boolean mergeAndRemove = intent.getBooleanExtra("com.torvalin.dangdutkoploreligi.extra.MERGE_AND_DELETE", false);
                if (mergeAndRemove) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else
            if ("com.torvalin.dangdutkoploreligi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME");
                boolean mergeAndRemove = intent.getBooleanExtra("com.torvalin.dangdutkoploreligi.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. For a normal load, only an error about the
                // file being loaded is reported, and the load is ended.
                if (!mergeAndRemove) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
