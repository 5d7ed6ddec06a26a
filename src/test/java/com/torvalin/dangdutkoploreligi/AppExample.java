package com.torvalin.dangdutkoploreligi;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would, outside the default test run:
 * <code>mvn -q test -Dtest=AppExample -Durl=http://127.0.0.1:8000/song.mp3</code>.
 * AudioCacheService gets a DOWNLOAD intent for the URL; the services that it starts are run, each
 * AudioCache broadcast is printed, and at the end the item's status and path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void cacheSong() throws Exception {
        String url = System.getProperty("url");
        String prefix = "com.torvalin.dangdutkoploreligi.AudioCache.";
        ServiceHost host = new ServiceHost(prefix + "broadcast.STATUS_CHANGE", prefix + "broadcast.DOWNLOADING",
                prefix + "broadcast.DOWNLOADED", prefix + "broadcast.ALREADY_IN_CACHE", prefix + "broadcast.ERROR");
        Intent download = new Intent(prefix + "action.DOWNLOAD", null, host.app, AudioCacheService.class);
        download.putExtra("com.torvalin.dangdutkoploreligi.extra.FROM_URI", url);
        AudioCacheService service = (AudioCacheService) host.start(download);
        try {
            host.await(prefix + "broadcast.DOWNLOADED", prefix + "broadcast.ALREADY_IN_CACHE", prefix + "broadcast.ERROR");
        } finally {
            for (Intent broadcast : host.broadcasts) {
                System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
            }
            System.out.println("item " + url + ": " + service.getItem(url).status + " at " + service.getItemPath(url));
            host.close();
        }
    }
}
