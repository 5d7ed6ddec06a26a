package com.torvalin.dangdutkoploreligi;

/**
 * Stand-in for the app's playback service, which is not part of these files: it only keeps the
 * playlist that the playlist manager last told it of.
 */
class AudioService
{
	private static volatile Playlist playlist;

	static void notifyPlaylistLoaded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}

	static void notifyPlaylistExpanded(Playlist playlist)
	{
		AudioService.playlist = playlist;
	}
}
