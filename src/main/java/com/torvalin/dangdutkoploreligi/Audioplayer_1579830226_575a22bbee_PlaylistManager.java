/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records a PlaylistStatus both in the
 * volatile field and in private shared preferences, so the static getters can report progress to
 * other components without a service instance. Results go out as local broadcasts. A loaded or
 * expanded playlist is also kept in the static currentPlaylist, which later expand and save
 * requests read. A cancel intent is caught in onStartCommand, before it is queued, so it can flag
 * and stop the loader or expander of work already running.
 */
package com.torvalin.dangdutkoploreligi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579830226_575a22bbee_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by static callers; it is set when a load or expand succeeds or
	 * through setCurrentPlaylist, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, so broadcasts can only be sent once the service has been created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Kept in step with the stored preference by setStatus; volatile because onDestroy reads it on
	 * the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader of the latest load or save; the main thread may mark it cancelled while the
	 * worker is using it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Built anew for each expand request and cancelled from onStartCommand or onDestroy on the
	 * main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent; expandPlaylist checks it before building, and the load branch checks
	 * it after loading.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1579830226_575a22bbee_PlaylistManager()
	{
		// IntentService uses this name to label its worker thread.
		super(Audioplayer_1579830226_575a22bbee_PlaylistManager.class.getSimpleName());
	}

	/**
	 * The max age of 0 is treated by loadPlaylist as no age limit, so any stored playlist that
	 * loads is accepted as fresh.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1579830226_575a22bbee_PlaylistManager.class);

		intent.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}
	
	/**
	 * Returns the playlist only if the load neither failed nor was cancelled and its timestamp is
	 * within maxAgeMillis of now. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with the status left at LOADING after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// Taken before loading, so the time the load itself takes does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load yields no playlist
				if(!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED)
				{
					long diff = (now - loader.timestamp);

					// A non-positive limit accepts any age; otherwise the age must lie between 0
					// and maxAgeMillis, so a timestamp in the future counts as stale. With the
					// default limit of 86,400,000 ms, a playlist saved two hours earlier gives
					// diff 7,200,000 and is FRESH.
					if((maxAgeMillis <= 0) || ((diff >= 0) && (diff <= maxAgeMillis)))
					{
						playlist = new Playlist(loader, this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.notifyPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it has to be caught first to get
				// its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Updates the field and the stored preference together, so getStatus called from other
	 * components matches what this service reports.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		saveStatusPref("STATUS", status);
	}

	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	
	/**
	 * Callers set the status before calling, since its name is what receivers get as the reason;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.STATUS", status.name());

		if(filename != null)
		{
			broadcast.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.FILENAME", filename);
		}

		if(playlistId != null)
		{
			broadcast.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Broadcasts sent through this manager stay within the app's own process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
		// takes queued intents in turn. A cancel is therefore acted on here at once instead of
		// waiting behind the running work.
		if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;

			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if(expander != null)
			{
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels any expander still pending or
			// running.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader is the one writing the file, so it is not marked cancelled;
		// otherwise a loader is cancelled only while pending or running.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if(loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if(expander != null)
		{
			if(expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			if((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.FILENAME");

				// A missing extra gives a one-day limit (24 × 60 × 60 × 1000 = 86,400,000 ms);
				// buildLoadIntent always sets 0 instead.
				long maxAgeMillis = intent.getLongExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked first, so a playlist that finished loading before
					// the cancel arrived is still reported as CANCELLED_LOADING.
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist);
					}
					else
					{
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a failed load.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist from the last successful load or expand, or from
				// setCurrentPlaylist.
				Playlist playlist = currentPlaylist;

				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
				else
				{
					String playlistId = playlist.id;

					// A missing resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.FILES_RES_ID", 0);

					int titlesResId = intent.getIntExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.TITLES_RES_ID", 0);

					int descriptionsResId = intent.getIntExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					int trackTypesResId = intent.getIntExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.FILENAME");

					// Needs the flag and a filename that is not empty; a null filename passes this
					// test and is then refused by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);

					if(status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// expandPlaylist has already reported a cancel that came before it began
					}
					else if((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.notifyPlaylistExpanded(expanded);

						broadcastPlaylistExpanded(expanded);

						if(saveAfterExpanding)
						{
							// Runs in the same worker pass, so the expanded broadcast is sent
							// before the save begins.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
			}
			else if((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves the shared current playlist; savePlaylist reports ERROR_SAVING if none is
				// set or the filename is null or empty.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.FILENAME"));
			}
			else if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Builds the full playlist from the track arrays in the given resources
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist expanded = null;

		// A cancel that arrived earlier skips building and is reported here; the caller sees
		// CANCELLED_EXPANDING and sends nothing more.
		if(cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			broadcastError(null, playlist.id);
		}
		else
		{
			Resources res = getResources();

			if(res != null)
			{
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

				if(expander != null)
				{
					String[] files = res.getStringArray(filesResId);

					String[] titles = res.getStringArray(titlesResId);

					String[] descriptions = res.getStringArray(descriptionsResId);

					String[] trackTypes = res.getStringArray(trackTypesResId);

					// Copies the metadata of the loaded playlist onto the expander, so the built
					// playlist keeps it.
					Playlist.PlaylistExpander currentExpander = expander;

					currentExpander.author = playlist.author;

					currentExpander.description = playlist.description;

					currentExpander.artwork = playlist.artwork;

					currentExpander.category = playlist.category;

					expanded = currentExpander.setTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}

		return expanded;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if(playlist != null)
		{
			Intent result = new Intent();

			result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");

			result.addCategory(Intent.CATEGORY_DEFAULT);

			// Storing it here makes the loaded playlist the one that later expand and save
			// requests use.
			currentPlaylist = playlist;

			result.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.FILENAME", filename);

			result.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(result);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent result = new Intent();

		result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

		result.addCategory(Intent.CATEGORY_DEFAULT);

		result.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.STATUS", status.name());

		result.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(result);
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent result = new Intent();

			result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

			result.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			result.putExtra("com.torvalin.dangdutkoploreligi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

			broadcastManager.sendBroadcast(result);
		}
	}

	/**
	 * Refuses a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a new loader, which replaces the field that onDestroy checks, writes the
	 * file and reports SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if(loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
			}
		}
	}

	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		// Expanding counts as loading as well.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status stored by setStatus, so it works from any component with a context; UNKNOWN
	 * until a status has been stored. valueOf throws IllegalArgumentException if the stored text
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.torvalin.dangdutkoploreligi.Audioplayer_1579830226_575a22bbee.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				status= PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Intent actions and broadcast actions are all built from this prefix, so senders and
	 * receivers must use it too.
	 */
	public static String getActionPrefix()
	{
		return "com.torvalin.dangdutkoploreligi.Audioplayer_1579830226_575a22bbee.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The preference file name must match the one read in getStatus. commit writes synchronously,
	 * so the status is stored before the worker moves on.
	 */
	private void saveStatusPref(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.torvalin.dangdutkoploreligi.Audioplayer_1579830226_575a22bbee.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if(prefsEditor != null)
			{
				prefsEditor.putString(name, status.name());

				prefsEditor.commit();
			}
		}
	}
}
