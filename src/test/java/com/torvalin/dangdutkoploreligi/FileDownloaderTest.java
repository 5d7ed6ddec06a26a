/*
 * Tests FileDownloader on its own: downloading into a folder with progress broadcasts, skipping
 * the transfer when the target exists and OVERWRITE is false, refusing bad parameters, refused
 * MIME types and HTTP errors, and cancelling a running transfer while a queued one still
 * completes. Each test serves content from ServiceHost's server, starts the downloader with an
 * intent built by download(), and waits for its broadcasts. The cancel tests also call
 * onStartCommand on the running instance, so the extra commands reach the same service while it is
 * busy transferring.
 */
package com.torvalin.dangdutkoploreligi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final int MIB = 1024 * 1024;

    private final ServiceHost host = new ServiceHost(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
            FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED);
    /**
     * The downloads are written into the app's external files folder, and the tests assert on what
     * that folder contains.
     */
    private final File folder = host.app.getExternalFilesDir(null);

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Every request lists text/html as unacceptable, which the refused-type test depends on.
     */
    private Intent download(String url, String toPath) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        intent.putExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<String>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsIntoFolderReportingProgress() throws Exception {
        // 3 MiB of the byte 7, compared byte for byte with the written file after the download.
        byte[] body = new byte[3 * MIB];
        Arrays.fill(body, (byte) 7);
        // A one-element array lets the handler lambda record the Accept header it received.
        final String[] accept = new String[1];
        String url = host.serve("/song.mp3", exchange -> {
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            // The length is declared up front, so the downloader knows the total and TOTAL_BYTES
            // can be checked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A folder is given instead of a file path, and the downloader names the file from the
        // URL, here song.mp3.
        Intent intent = download(url, folder.getPath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        host.start(intent);

        Intent downloaded = host.await(FileDownloader.ACTION_DOWNLOADED);
        String path = new File(folder, "song.mp3").getAbsolutePath();
        assertEquals(path, downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(path, host.await(FileDownloader.ACTION_DOWNLOADING).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // await returns the last PROGRESS broadcast, which reports all 3 MiB of the 3 MiB total.
        Intent progress = host.await(FileDownloader.ACTION_PROGRESS);
        assertEquals(3 * MIB, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(3 * MIB, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // The 3 MiB body yields exactly two PROGRESS broadcasts between DOWNLOADING and
        // DOWNLOADED.
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
                FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED), host.actions());
        assertEquals("audio/*", accept[0]);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));

        // An existing file without OVERWRITE counts as downloaded, with no transfer.
        host.broadcasts.clear();
        // Cleared so that the check below shows whether a second request reached the server.
        accept[0] = null;
        intent.putExtra("com.torvalin.dangdutkoploreligi.extra.OVERWRITE", false);
        host.start(intent);
        assertEquals(path, host.await(FileDownloader.ACTION_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADED), host.actions());
        // The Accept header stays null, which shows the server was never asked again.
        assertEquals(null, accept[0]);
    }

    @Test
    public void missingPathIsAnError() throws Exception {
        // A null target path is refused with the invalid-parameters message.
        host.start(download("http://localhost/a.mp3", null));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        // A request with no extras at all is refused the same way.
        host.broadcasts.clear();
        host.start(new Intent(host.app, FileDownloader.class));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void refusedTypeAndHttpErrorWriteNothing() throws Exception {
        // The type carries a charset parameter, yet the page is still refused as text/html, and
        // the error message names the type.
        String page = host.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        File target = new File(folder, "page.mp3");
        host.start(download(page, target.getPath()));
        assertTrue(host.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));

        host.broadcasts.clear();
        // No context is registered for the "missing" path, so the server answers 404, and the
        // message reports that code.
        host.start(download(page.replace("page", "missing"), target.getPath()));
        assertTrue(host.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        assertFalse(host.actions().contains(FileDownloader.ACTION_DOWNLOADED));
        // Neither failure leaves a file, not even a partial one, in the folder.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void cancelStopsTransferAndLeavesNoFile() throws Exception {
        cancelDuringTransfer(true);
    }

    @Test
    public void bareCancelStopsRunningTransfer() throws Exception {
        cancelDuringTransfer(false);
    }

    /**
     * Cancels a transfer with a CANCEL that names its URL, or with one that has no extras; the
     * download queued behind it still runs.
     */
    private void cancelDuringTransfer(boolean namingUrl) throws Exception {
        // The latch holds the server in the middle of the body until the test has sent its
        // commands.
        CountDownLatch cancelled = new CountDownLatch(1);
        String url = host.serve("/long.mp3", exchange -> {
            // The server announces 5 MiB, writes 2 MiB and then waits, so the transfer is still
            // running when it is cancelled.
            exchange.sendResponseHeaders(200, 5 * MIB);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 * MIB]);
                out.flush();
                cancelled.await(20, TimeUnit.SECONDS);
                out.write(new byte[3 * MIB]);
            } catch (Exception ex) {
                // the client went away
            }
        });
        String next = host.serve("/next.mp3", "audio/mpeg", new byte[10]);
        FileDownloader downloader = (FileDownloader) host.start(download(url, new File(folder, "long.mp3").getPath()));
        // Waiting for PROGRESS makes sure bytes are already flowing before any command arrives.
        host.await(FileDownloader.ACTION_PROGRESS);

        // A download queued behind the running one, and a cancel for it while it is not running
        downloader.onStartCommand(download(next, folder.getPath()), 0, 97);
        downloader.onStartCommand(cancel(next), 0, 98);
        downloader.onStartCommand(cancel(namingUrl ? url : null), 0, 99);
        // Android would destroy a service that stops itself, and drop the queued download.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        // Releasing the server lets the cancelled transfer fail; the handler's catch swallows the
        // resulting write error.
        cancelled.countDown();

        // CANCELLED names the transfer that was running.
        assertEquals(url, host.await(FileDownloader.ACTION_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // The queued download still completes, so the cancel aimed at it while it was not running
        // did not drop it.
        assertEquals(new File(folder, "next.mp3").getAbsolutePath(),
                host.await(FileDownloader.ACTION_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // Waiting briefly and running services again lets a late DOWNLOADED or ERROR appear before
        // the counts are checked.
        Thread.sleep(200);
        host.runServices();
        assertEquals(1, Collections.frequency(host.actions(), FileDownloader.ACTION_DOWNLOADED));
        assertFalse(host.actions().contains(FileDownloader.ACTION_ERROR));
        // Only next.mp3 is left in the folder; nothing of long.mp3 remains.
        assertEquals(Arrays.asList("next.mp3"), Arrays.asList(folder.list()));
    }

    private Intent cancel(String url) {
        Intent cancel = new Intent("com.torvalin.dangdutkoploreligi.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        if (url != null) {
            cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        }
        return cancel;
    }
}
