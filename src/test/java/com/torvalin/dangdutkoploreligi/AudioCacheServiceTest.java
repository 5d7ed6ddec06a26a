/*
 * Tests AudioCacheService's download, delete and query paths through start intents and its local
 * binder. It checks the order of status broadcasts, the foreground notification while a download
 * is pending, the autoplay pending intent, target paths in the public Music directory, and
 * eviction once the map passes its capacity. Songs come from ServiceHost's local server, and the
 * FileDownloader that the service starts is run by the host. For that reason the tests wait for
 * broadcasts instead of calling the downloader.
 */
package com.torvalin.dangdutkoploreligi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared with AudioCacheFilesTest, which reads PREFIX from here.
     */
    static final String PREFIX = "com.torvalin.dangdutkoploreligi.AudioCache.";
    static final String FROM_URI = "com.torvalin.dangdutkoploreligi.extra.FROM_URI";
    static final String TO_PATH = "com.torvalin.dangdutkoploreligi.extra.TO_PATH";

    /**
     * STATUS_CHANGE is recorded so that statuses() can list the status sequence.
     */
    private final ServiceHost host = new ServiceHost(PREFIX + "broadcast.STATUS_CHANGE", PREFIX + "broadcast.DOWNLOADING",
            PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE", PREFIX + "broadcast.DELETED",
            PREFIX + "broadcast.ERROR");

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds an explicit intent to the service, with the song URL in FROM_URI.
     */
    private Intent action(String action, String url) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(FROM_URI, url);
        return intent;
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE broadcast, in the order the broadcasts
     * arrived.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra("com.torvalin.dangdutkoploreligi.extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void cachesSongThroughDownloadIntentAndDeletesIt() throws Exception {
        String url = host.serve("/song.mp3", "audio/mpeg", new byte[1000]);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The expected target joins the last part of the URL path to the Music directory; for
        // example, "/song.mp3" becomes <Music>/song.mp3.
        String path = new File(music, "song.mp3").getAbsolutePath();
        Intent download = action("DOWNLOAD", url);
        download.putExtra("com.torvalin.dangdutkoploreligi.extra.AUTOPLAY", true);
        // The pending intent sends a "play" broadcast, and the test expects it to be sent once the
        // download is done.
        download.putExtra("com.torvalin.dangdutkoploreligi.extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        AudioCacheService service = (AudioCacheService) host.start(download);
        ShadowService shadow = shadowOf(service);
        // While the download is pending, the service runs in the foreground under the download
        // notification id.
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertFalse(shadow.isForegroundStopped());
        // peek leaves the downloader intent queued, so the await below still starts it.
        Intent downloader = shadowOf(host.app).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), downloader.getComponent().getClassName());
        assertEquals(path, downloader.getStringExtra(TO_PATH));

        // DOWNLOADED is awaited first because await returns only the latest match; DOWNLOADING is
        // still in the list afterwards.
        assertEquals(path, host.await(PREFIX + "broadcast.DOWNLOADED").getStringExtra(TO_PATH));
        assertEquals(path, host.await(PREFIX + "broadcast.DOWNLOADING").getStringExtra(TO_PATH));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(1000, new File(path).length());
        // The service leaves the foreground once the download has ended.
        assertTrue(shadow.isForegroundStopped());
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // A second DOWNLOAD of the same URL is answered with ALREADY_IN_CACHE, and no downloader
        // is started.
        host.start(download);
        assertEquals(path, host.await(PREFIX + "broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadow.isForegroundStopped());
        assertNull(shadowOf(host.app).getNextStartedService());

        // DELETE removes the file and its cached state, but the item stays in the map with status
        // READY.
        host.start(action("DELETE", url));
        assertEquals(path, host.await(PREFIX + "broadcast.DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void emptyUrlStartsNothing() throws Exception {
        // An empty URL starts no downloader and posts no foreground notification.
        AudioCacheService service = (AudioCacheService) host.start(action("DOWNLOAD", ""));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void binderAnswersFromTheMap() throws Exception {
        String url = host.serve("/bound.mp3", "audio/mpeg", new byte[10]);
        AudioCacheService service = host.create(AudioCacheService.class);
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent());
        AudioCacheService bound = binder.getService();
        assertTrue(bound.downloadFile(url));
        host.await(PREFIX + "broadcast.DOWNLOADED");

        String music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        assertEquals(music, bound.getCurrentDirectory());
        assertEquals(new File(music, "bound.mp3").getAbsolutePath(), bound.getItemPath(url));
        assertEquals("bound.mp3", bound.getItemName(url));
        assertTrue(bound.containsItem(url));
        assertTrue(bound.isFileCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(url).status);
        // A key with another query string is a different item, and its path comes back as an empty
        // string.
        assertFalse(bound.containsItem(url + "?other"));
        assertEquals("", bound.getItemPath(url + "?other"));
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws Exception {
        String url = host.serve("/old.mp3", "audio/mpeg", new byte[10]);
        AudioCacheService service = host.create(AudioCacheService.class);
        // Starts the download directly instead of through an intent.
        service.startDownload(url, false, false, null);
        String path = host.await(PREFIX + "broadcast.DOWNLOADED").getStringExtra(TO_PATH);

        // After one downloaded item, each of these distinct URLs adds one more entry; with
        // capacity N, that makes N + 1 entries, which pushes the map past its capacity.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemStatus(url + "?" + i, CacheItem.Status.READY);
        }
        // Runs the services that eviction started before the DELETED broadcast is awaited.
        host.runServices();
        Intent deleted = host.await(PREFIX + "broadcast.DELETED");
        // The evicted entry is the first one, the downloaded URL, and its file is deleted.
        assertEquals(url, deleted.getStringExtra(FROM_URI));
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(url));
    }
}
