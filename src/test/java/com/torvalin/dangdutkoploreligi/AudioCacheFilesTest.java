/*
 * Tests how AudioCacheService keeps its cache map in named files: opening a map under a file name,
 * writing it after downloads, saving and loading on request, merging an older file into the open
 * map, and sending a late download to the file it began under. Each test drives the service
 * through a ServiceHost that runs the services it starts and records the broadcasts listed in the
 * host field. Saving, loading and downloading finish in other started services, so every check
 * waits for a broadcast first. tearDown unregisters every map name the tests use, so a map from
 * one test is not found by the next.
 */
package com.torvalin.dangdutkoploreligi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * The same prefix as AudioCacheServiceTest, so both tests build identical action strings.
     */
    private static final String PREFIX = AudioCacheServiceTest.PREFIX;

    /**
     * ERROR actions are recorded too, so the awaits below can return on a failure instead of
     * timing out.
     */
    private final ServiceHost host = new ServiceHost(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.SAVED",
            PREFIX + "broadcast.LOADED", PREFIX + "broadcast.ERROR", AudioCacheUpdater.ACTION_ERROR);

    @After
    public void tearDown() {
        host.close();
        // Registering null under each name used below drops the registered map, so a later test
        // has to open or read its own.
        for (String name : new String[]{"songs", "old", "a", "b"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /**
     * Reads the raw text of an app-private file, so a test can check what a save actually wrote.
     */
    private String fileText(String name) throws Exception {
        return AudioCacheMap.readText(host.app.getFileStreamPath(name));
    }

    /**
     * A null file name is still put as an extra, with a null value.
     */
    private Intent cacheAction(String action, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME", fileName);
        return intent;
    }

    @Test
    public void opensSavesAndLoadsCacheFile() throws Exception {
        String one = host.serve("/one.mp3", "audio/mpeg", new byte[10]);
        String two = host.serve("/two.mp3", "audio/mpeg", new byte[20]);
        AudioCacheService service = host.create(AudioCacheService.class);
        service.openCache("songs", false);
        // No "songs" file exists yet, so the open ends in ERROR; waiting for it here means the
        // test goes on only once the map is open.
        host.await(PREFIX + "broadcast.ERROR");

        service.downloadFile(one);
        service.downloadFile(two);
        // Each finished download leads to a save of the open map, and SAVED names the file that
        // was written.
        assertEquals("songs", host.await(PREFIX + "broadcast.SAVED").getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME"));
        assertEquals(2, host.actions().stream().filter(a -> a.endsWith("DOWNLOADED")).count());
        assertTrue(fileText("songs").contains("one.mp3") && fileText("songs").contains("two.mp3"));

        // await returns any matching broadcast already recorded, so clearing the list makes the
        // next await wait for a new SAVED.
        host.broadcasts.clear();
        host.start(cacheAction("SAVE_CACHE", null));
        host.await(PREFIX + "broadcast.SAVED");

        // A new service finds the file, not the registered map.
        AudioCacheService.registerCacheMap("songs", null);
        // Closing destroys the first service and stops the server, so the reopened service has
        // only the saved file to read.
        host.close();
        ServiceHost next = new ServiceHost(PREFIX + "broadcast.LOADED");
        try {
            AudioCacheService reopened = next.create(AudioCacheService.class);
            reopened.openCache("songs", false);
            assertEquals("songs", next.await(PREFIX + "broadcast.LOADED").getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME"));
            // Both items come back from the file as cached, and each keeps its path.
            assertTrue(reopened.isFileCached(one) && reopened.isFileCached(two));
            assertTrue(reopened.getItemPath(two).endsWith("/two.mp3"));

            next.broadcasts.clear();
            // LOAD_CACHE with no file name is asked to reload the map the service already has
            // open.
            next.start(cacheAction("LOAD_CACHE", null));
            next.await(PREFIX + "broadcast.LOADED");
            assertTrue(reopened.isFileCached(one));
        } finally {
            next.close();
        }
    }

    @Test
    public void loadAskedForDuringSaveWaitsForIt() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        service.openCache("songs", false);
        host.await(PREFIX + "broadcast.ERROR");
        service.setItemFlag("http://localhost/queued.mp3", true);
        // SAVE_CACHE and LOAD_CACHE arrive back to back, before either has been run.
        host.start(cacheAction("SAVE_CACHE", "songs"));
        host.start(cacheAction("LOAD_CACHE", "songs"));

        // The loader is started only once the saver has answered.
        Intent next = shadowOf(host.app).getNextStartedService();
        // Only the saver has been started, and nothing else is queued, so the load is held back.
        assertEquals(AudioCacheSaver.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(host.app).peekNextStartedService());
        // Running the saver by hand lets it answer; await then runs whatever the service starts
        // next, which includes the loader.
        host.start(next);
        host.await(PREFIX + "broadcast.LOADED");
        // SAVED comes just before the last broadcast, LOADED, which shows that the load ran after
        // the save.
        assertEquals(PREFIX + "broadcast.SAVED", host.actions().get(host.actions().size() - 2));
    }

    @Test
    public void mergesOlderCacheFileAndDeletesIt() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        service.openCache("songs", false);
        host.await(PREFIX + "broadcast.ERROR");

        String key = "http://localhost/old.mp3";
        Intent update = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, host.app, AudioCacheUpdater.class);
        // A request with no extras names no item, and is answered with ERROR.
        host.start(new Intent(update));
        host.await(AudioCacheUpdater.ACTION_ERROR);
        // With the file name, key and path set, the updater records the item as downloaded in the
        // "old" file without fetching anything.
        update.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, "old");
        update.putExtra(AudioCacheUpdater.EXTRA_KEY, key);
        update.putExtra(AudioCacheUpdater.EXTRA_PATH, "/music/old.mp3");
        host.start(update);
        host.await(PREFIX + "broadcast.DOWNLOADED");
        assertTrue(fileText("old").contains("old.mp3"));

        Intent merge = new Intent(host.app, AudioCacheLoader.class);
        merge.putExtra(AudioCacheLoader.EXTRA_FILENAME, "old");
        // Asks the loader to merge "old" into the open map and then delete the file.
        merge.putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
        host.start(merge);
        assertEquals("old", host.await(PREFIX + "broadcast.LOADED").getStringExtra("com.torvalin.dangdutkoploreligi.extra.FILENAME"));
        assertTrue(service.isFileCached(key));
        // The merged item keeps the path that was stored in the old file.
        assertEquals("/music/old.mp3", service.getItemPath(key));
        // The deletion finishes after LOADED, so the loop polls up to 100 times, 10 ms apart
        // (about one second), running started services between polls.
        for (int i = 0; i < 100 && host.app.getFileStreamPath("old").exists(); i++) {
            Thread.sleep(10);
            host.runServices();
        }
        assertFalse(host.app.getFileStreamPath("old").exists());
    }

    @Test
    public void downloadFinishedAfterSwitchingFilesGoesToItsOwnFile() throws Exception {
        String url = host.serve("/first.mp3", "audio/mpeg", new byte[10]);
        AudioCacheService service = host.create(AudioCacheService.class);
        service.openCache("a", false);
        host.await(PREFIX + "broadcast.ERROR");
        service.downloadFile(url);
        // The download began while "a" was open; switching to "b" before it finishes is the case
        // under test.
        service.openCache("b", false);

        assertTrue(host.await(PREFIX + "broadcast.DOWNLOADED").getStringExtra("com.torvalin.dangdutkoploreligi.extra.TO_PATH").endsWith("/first.mp3"));
        // The finished item goes to file "a" and to the map registered as "a", not to "b", which
        // the service now has open.
        assertTrue(fileText("a").contains("first.mp3"));
        assertTrue(AudioCacheService.getCacheMap("a").isFileCached(url));
        assertFalse(service.containsItem(url));
    }
}
