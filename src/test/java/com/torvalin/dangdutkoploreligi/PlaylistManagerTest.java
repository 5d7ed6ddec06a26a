/*
 * Tests the playlist manager service's EXPAND, SAVE, LOAD and CANCEL actions and the status it
 * reports. setUp installs a current playlist with id "pl1", title "Religi", an author and no
 * tracks. The current playlist is static, so tearDown clears it to keep it from reaching the next
 * test. run() clears the recorded broadcasts, starts an intent and waits for one named broadcast,
 * so each step sees only its own answers.
 */
package com.torvalin.dangdutkoploreligi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix comes from the manager class itself, so the action and broadcast strings match
     * the ones it uses.
     */
    private static final String PREFIX = Audioplayer_1579830226_575a22bbee_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.torvalin.dangdutkoploreligi.PlaylistManager.extra.";

    private final ServiceHost host = new ServiceHost(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    @Before
    public void setUp() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl1", "Religi");
        expander.author = "Torvalin";
        // Built with empty track arrays, so the playlist starts out with no tracks.
        Audioplayer_1579830226_575a22bbee_PlaylistManager.setCurrentPlaylist(expander.setTracks(new String[0], null, null, null).build());
    }

    @After
    public void tearDown() {
        Audioplayer_1579830226_575a22bbee_PlaylistManager.setCurrentPlaylist(null);
        host.close();
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1579830226_575a22bbee_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent run(Intent intent, String broadcast) throws Exception {
        host.broadcasts.clear();
        host.start(intent);
        return host.await(PREFIX + "broadcast." + broadcast);
    }

    /**
     * Reads the status the manager reports for the app context.
     */
    private PlaylistStatus status() {
        return Audioplayer_1579830226_575a22bbee_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void expandsSavesAndLoadsPlaylist() throws Exception {
        Intent expand = intent("EXPAND", "religi.json");
        // The four array resources supply the files, titles, descriptions and track types that the
        // expansion fills in.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes one EXPAND end with PLAYLIST_SAVED, which names the file;
        // PLAYLIST_EXPANDED is also recorded and carries the playlist id.
        assertEquals("religi.json", run(expand, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("pl1", host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        // The resources yield two tracks, which replace the empty list.
        assertEquals(2, Audioplayer_1579830226_575a22bbee_PlaylistManager.getCurrentPlaylist().tracks.size());
        // The audio service is told of the expanded playlist.
        Field told = AudioService.class.getDeclaredField("playlist");
        told.setAccessible(true);
        assertSame(Audioplayer_1579830226_575a22bbee_PlaylistManager.getCurrentPlaylist(), told.get(null));

        // Clearing the current playlist means any playlist present afterwards has to come from the
        // saved file.
        Audioplayer_1579830226_575a22bbee_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(Audioplayer_1579830226_575a22bbee_PlaylistManager.buildLoadIntent(host.app, "religi.json"), "PLAYLIST_LOADED");
        assertEquals("religi.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("pl1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A playlist that has just been loaded reports FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audioplayer_1579830226_575a22bbee_PlaylistManager.getCurrentPlaylist();
        assertEquals("Torvalin", playlist.author);
        assertEquals("Track 2", playlist.tracks.get(1).title);
        assertEquals("track_2.mp3", playlist.tracks.get(1).file);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        run(intent("SAVE", "old.json"), "PLAYLIST_SAVED");
        // Sleeps 20 ms, so the file is older than the 5 ms maximum age in the load below; 20 > 5
        // gives STALE.
        Thread.sleep(20);
        Intent stale = intent("LOAD", "old.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        assertEquals("STALE", run(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty name is an ERROR
        // with status ERROR_LOADING.
        assertEquals("NOT_FOUND", run(intent("LOAD", "none.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", run(intent("LOAD", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveWithoutNameAndExpandWithoutPlaylistFail() throws Exception {
        // Saving without a file name fails, and the status becomes ERROR_SAVING.
        run(intent("SAVE", null), "ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        Audioplayer_1579830226_575a22bbee_PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist fails, and the status becomes ERROR_EXPANDING.
        run(intent("EXPAND", null), "ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelledManagerLoadsNothing() throws Exception {
        run(intent("SAVE", "list.json"), "PLAYLIST_SAVED");
        // The file exists and the current playlist is null, so a load that succeeded would show up
        // here.
        Audioplayer_1579830226_575a22bbee_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1579830226_575a22bbee_PlaylistManager manager = host.create(Audioplayer_1579830226_575a22bbee_PlaylistManager.class);
        // Both commands go straight to one instance, in this order. CANCEL first makes the later
        // LOAD end with CANCELLED_LOADING, and the current playlist stays null.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onStartCommand(intent("LOAD", "list.json"), 0, 2);
        assertEquals("CANCELLED_LOADING", host.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audioplayer_1579830226_575a22bbee_PlaylistManager.getCurrentPlaylist());
    }
}
