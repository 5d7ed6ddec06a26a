package com.torvalin.dangdutkoploreligi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. {@link PlaylistLoader} reads and writes it as JSON in the app's
 * private files, and {@link PlaylistExpander} builds it from the app's string-array resources.
 */
public class Playlist
{
	/**
	 * One track of a playlist.
	 */
	static final class Track
	{
		final String file;

		final String title;

		final String description;

		final String type;

		Track(String file, String title, String description, String type)
		{
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	final String id;

	final String name;

	final String author;

	final String description;

	final String artwork;

	final String category;

	final List<Track> tracks;

	/**
	 * Builds the playlist that the loader has read.
	 */
	Playlist(PlaylistLoader loader, Context context)
	{
		this(loader.id, loader.name, loader.author, loader.description, loader.artwork, loader.category, loader.tracks);
	}

	private Playlist(String id, String name, String author, String description, String artwork, String category, List<Track> tracks)
	{
		this.id = id;
		this.name = name;
		this.author = author;
		this.description = description;
		this.artwork = artwork;
		this.category = category;
		this.tracks = tracks;
	}

	/**
	 * Reads a playlist from a file, or writes the one it was made with.
	 */
	static final class PlaylistLoader
	{
		enum LoadState
		{
			PENDING, RUNNING, CANCELLED, FAILED, DONE
		}

		volatile LoadState state = LoadState.PENDING;

		/**
		 * The time the file was saved at, in milliseconds since the epoch.
		 */
		long timestamp;

		private String id;

		private String name;

		private String author;

		private String description;

		private String artwork;

		private String category;

		private List<Track> tracks = new ArrayList<Track>();

		PlaylistLoader()
		{
		}

		PlaylistLoader(Playlist playlist)
		{
			id = playlist.id;
			name = playlist.name;
			author = playlist.author;
			description = playlist.description;
			artwork = playlist.artwork;
			category = playlist.category;
			tracks = playlist.tracks;
		}

		boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads the app's private file. Content that can't be read as a playlist leaves the state
		 * FAILED.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void load(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;

			String text = AudioCacheMap.readText(context.getFileStreamPath(filename));

			if(isCancelled())
			{
				return;
			}

			try
			{
				JSONObject json = new JSONObject(text);

				timestamp = json.getLong("timestamp");
				id = json.getString("id");
				name = json.optString("name");
				author = json.optString("author");
				description = json.optString("description");
				artwork = json.optString("artwork");
				category = json.optString("category");

				JSONArray array = json.getJSONArray("tracks");

				for(int i = 0; i < array.length(); i++)
				{
					JSONObject track = array.getJSONObject(i);

					tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
				}

				if(!isCancelled())
				{
					state = LoadState.DONE;
				}
			}
			catch(JSONException e)
			{
				state = LoadState.FAILED;
			}
		}

		/**
		 * Writes the playlist to the app's private file, stamped with the current time.
		 */
		void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;

			timestamp = System.currentTimeMillis();

			JSONObject json = new JSONObject();

			try
			{
				JSONArray array = new JSONArray();

				for(Track track : tracks)
				{
					array.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
				}

				json.put("timestamp", timestamp).put("id", id).put("name", name).put("author", author).put("description", description).put("artwork", artwork).put("category", category).put("tracks", array);
			}
			catch(JSONException e)
			{
				throw new IOException(e);
			}

			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

			try
			{
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}

			state = LoadState.DONE;
		}
	}

	/**
	 * Builds a playlist from arrays of track files, titles, descriptions and types.
	 */
	static final class PlaylistExpander
	{
		enum ExpandState
		{
			PENDING, RUNNING, CANCELLED, DONE
		}

		volatile ExpandState state = ExpandState.PENDING;

		private final String id;

		private final String name;

		String author;

		String description;

		String artwork;

		String category;

		private final List<Track> tracks = new ArrayList<Track>();

		PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track a file. A missing title, description or type is empty.
		 */
		PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if(state == ExpandState.PENDING)
			{
				state = ExpandState.RUNNING;
			}

			for(int i = 0; i < files.length && !isCancelled(); i++)
			{
				tracks.add(new Track(files[i], valueAt(titles, i), valueAt(descriptions, i), valueAt(trackTypes, i)));
			}

			return this;
		}

		private static String valueAt(String[] values, int index)
		{
			return (index < values.length) ? values[index] : "";
		}

		/**
		 * @return the playlist, or <code>null</code> once cancelled
		 */
		Playlist build()
		{
			if(isCancelled())
			{
				return null;
			}

			state = ExpandState.DONE;

			return new Playlist(id, name, author, description, artwork, category, tracks);
		}

		void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}
	}
}
