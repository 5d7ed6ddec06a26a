package com.torvalin.dangdutkoploreligi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file given the URL and a destination path, and provides feedback at download time.
 * <p>If the destination path is an existing directory, a filename will be created
 * using {@link URLUtil#guessFileName(String, String, String)}.
 * This service broadcasts actions indicating the progress of the download, and allows cancelling
 * an ongoing download.</p>
 */
public class FileDownloader extends IntentService {
    private static final String KEY_PREFIX = "com.torvalin.dangdutkoploreligi.extra.";

    /**
     * Action indicating that the {@link FileDownloader} should cancel any ongoing download.
     */
    private static final String ACTION_CANCEL = "com.torvalin.dangdutkoploreligi.FileDownloader.action.CANCEL";

    /**
     * A broadcast action indicating periodic download progress.
     */
    public static final String ACTION_PROGRESS = "com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.PROGRESS";

    /**
     * A broadcast action indicating download completion.
     */
    public static final String ACTION_DOWNLOADED = "com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.DOWNLOADED";

    /**
     * A broadcast action indicating download cancellation.
     */
    public static final String ACTION_CANCELLED = "com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.CANCELLED";

    /**
     * A broadcast action indicating an error during download.
     */
    public static final String ACTION_ERROR = "com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.ERROR";

    /**
     * A broadcast action indicating download in progress.
     */
    public static final String ACTION_DOWNLOADING = "com.torvalin.dangdutkoploreligi.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Intent extras key used for the source URL.
     */
    public static final String EXTRA_FROM_URI = KEY_PREFIX + "FROM_URI";

    /**
     * Intent extras key used for a timestamp value that serves as an identifier for this download.
     */
    private static final String EXTRA_TIMESTAMP = KEY_PREFIX + "TIMESTAMP";

    /**
     * Intent extras key used for the target destination path.
     */
    public static final String EXTRA_TO_PATH = KEY_PREFIX + "TO_PATH";

    /**
     * Intent extras key used for the optional 'Accept' header
     */
    public static final String EXTRA_ACCEPT_HEADER = KEY_PREFIX + "ACCEPT_HEADER";

    /**
     * Intent extras key used for an optional {@link ArrayList} of {@link String}s, each
     * representing a MIME-type that should cause the download to abort if encountered
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = KEY_PREFIX + "UNACCEPTABLE_MIME_TYPES";

    /**
     * Intent extras key used for a boolean indicating whether an existing file should be overwritten
     */
    private static final String EXTRA_OVERWRITE = KEY_PREFIX + "OVERWRITE";

    /**
     * Intent extras key used for the current progress.
     */
    public static final String EXTRA_PROGRESS_BYTES = KEY_PREFIX + "PROGRESS_BYTES";

    /**
     * Intent extras key used for the total byte 'size' of the download.
     */
    public static final String EXTRA_TOTAL_BYTES = KEY_PREFIX + "TOTAL_BYTES";

    /**
     * Intent extras key used for an error message.
     */
    public static final String EXTRA_ERROR_MESSAGE = KEY_PREFIX + "ERROR_MESSAGE";

    /**
     * {@link android.support.v4.content.LocalBroadcastManager} used for interactions with other components
     * within this application.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Source URI of the current download.
     */
    private volatile String fromUri;

    /**
     * Timestamp for the last download.
     */
    private volatile long timestamp;

    /**
     * Indicates whether the current download was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Reports download progress between the worker thread and the broadcast manager.
     */
    ProgressReporter progressReporter;

    /**
     * The name given to super labels the worker thread that runs onHandleIntent, one intent at a
     * time.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file identified by a source URL to a given path.
     *
     * @param fromUri               a {@link String}, identifying the source of the file to download.
     * @param toPath                a {@link String}, indicating the local file path for the target of this download.
     * @param acceptHeader          optionally, a {@link String} to use as an 'Accept' header for the download request.
     * @param unacceptableMimeTypes optionally, a {@link Collection} of {@link String}s, indicating MIME types
     *                              that should cause the download to abort.
     * @param overwrite             a boolean to indicate whether an existing file should be overwritten.
     * @param originalIntent        the originating intent for this download.
     * @return the resulting downloaded {@link File} if successful, <code>null</code> otherwise.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;
        // A missing source or destination yields null without any broadcast.
        if (fromUri == null || toPath == null)
            return result;

        // Check if the destination is a file, or a folder
        File targetFile = new File(toPath);

        // Destination path is a directory
        if (targetFile.isDirectory()) {
            // Try to guess a localFileName from the url
            String localFileName = URLUtil.guessFileName(fromUri, null, null);
            // Only IOException is caught below, so this exception leaves both downloadFile and
            // onHandleIntent.
            if (localFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            // Example: an existing directory "/sdcard/Music" and a URL ending in "song.mp3" give
            // "/sdcard/Music/song.mp3" when guessFileName keeps that name.
            targetFile = new File(targetFile, localFileName);
        }

        // If file exists and we are not overwriting, bail now
        if (!overwrite && targetFile.exists()) {
            // An existing file counts as success. No DOWNLOADING broadcast is sent, but
            // onHandleIntent still announces DOWNLOADED for it.
            return targetFile;
        }

        // Keep the Wi-Fi radio awake for the duration of the download
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wifiLock != null) {
            // The lock is not reference-counted, so the single release in finally frees it however
            // often acquire ran.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException ex) {
                // Without the lock the download still proceeds. The finally checks isHeld before
                // releasing.
                ex.printStackTrace();
            }
        }

        try {
            String absoluteResultPath = targetFile.getAbsolutePath();

            // Announce start of download
            {
                Intent action = new Intent();
                action.setAction(ACTION_DOWNLOADING);
                action.addCategory(Intent.CATEGORY_DEFAULT);

                // Add extras from originating action
                if (originalIntent != null) {
                    Bundle originalExtras = originalIntent.getExtras();
                    // The copied extras go in first, so the fields set below override any FROM_URI
                    // or TO_PATH from the request. TO_PATH then carries the resolved file path.
                    action.putExtras(originalExtras);
                }

                action.putExtra(EXTRA_FROM_URI, fromUri);
                action.putExtra(EXTRA_TO_PATH, absoluteResultPath);
                broadcastManager.sendBroadcast(action);
            }

            // Stream-download the file
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            StreamDownloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            result = targetFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failed download broadcasts ERROR and returns null, so no DOWNLOADED follows.
            broadcastError(fromUri, ex.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return result;
    }

    /**
     * Broadcasts download cancellation through the broadcast manager.
     *
     * @param fromUri        a {@link String}, representing the source URL for the file
     * @param originalIntent the intent for the initial download request
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent action = new Intent();
        action.setAction(ACTION_CANCELLED);
        action.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extras from originating action
        if (originalIntent != null) {
            Bundle originalExtras = originalIntent.getExtras();
            if (originalExtras != null)
                action.putExtras(originalExtras);
        }

        action.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(action);
    }

    /**
     * Broadcasts download error through the broadcast manager.
     *
     * @param fromUri        a {@link String}, representing the source URL for the file
     * @param error          a {@link String}, the message describing the error
     * @param originalIntent the intent for the initial download request
     */
    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent action = new Intent();
        action.setAction(ACTION_ERROR);
        action.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extras from originating action
        if (originalIntent != null) {
            Bundle originalExtras = originalIntent.getExtras();
            if (originalExtras != null)
                action.putExtras(originalExtras);
        }

        action.putExtra(EXTRA_FROM_URI, fromUri);
        action.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(action);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This is set before any intent reaches onStartCommand or onHandleIntent, both of which
        // broadcast through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Both flags are set. The reporter's flag stops the running transfer through onProgress,
        // while this one decides the final broadcast.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Cancelling is handled in onStartCommand
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        // These are stored in volatile fields so that a cancel request handled on the main thread
        // can compare its URI and timestamp with the running download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp was supplied, and the cancel check treats it as matching any
        // request.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A cancel applies to the download that was running when it came.
        cancelled = false;

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // This is checked before the success branch, so a cancelled download reports CANCELLED
        // even if a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Announce download completion
        if (file != null) {

            String absoluteResultPath = file.getAbsolutePath();

            Intent action = new Intent();
            action.setAction(ACTION_DOWNLOADED);
            action.addCategory(Intent.CATEGORY_DEFAULT);

            // Add extras from originating action
            if (intent != null) {
                Bundle originalExtras = intent.getExtras();
                action.putExtras(originalExtras);
            }

            action.putExtra(EXTRA_FROM_URI, fromUri);
            action.putExtra(EXTRA_TO_PATH, absoluteResultPath);
            broadcastManager.sendBroadcast(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel matches when either side has no timestamp or the cancel is not older
                // than the download. Example: a download stamped 1000 is cancelled by 1000 or
                // 1200, but not by 999.
                boolean conditionMet = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // A cancel without a URI extra stops whatever is running. An empty or different
                // URI, or a stale timestamp, leaves the download alone. Either way the intent goes
                // to super, and onHandleIntent passes it over, so the service stops once its queue
                // is done.
                if (fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(this.fromUri) || !conditionMet))
                    return super.onStartCommand(intent, flags, startId);

                cancelled = true;
                if (progressReporter != null)
                    progressReporter.cancelled = true;
                // onHandleIntent announces CANCELLED, with the running download's URI and
                // extras, once the transfer has stopped.
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Implements {@link StreamDownloader.Listener} and bridges download progress to the
     * broadcast manager.
     */
    final class ProgressReporter implements StreamDownloader.Listener {
        /**
         * A copy of the originating intent.
         */
        private Intent originalIntent;

        /**
         * The key uniquely identifying the download resource.
         */
        private String fromUri;

        /**
         * The total number of bytes to download.
         */
        private long totalBytes;

        /**
         * A flag indicating whether the download process was cancelled.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {

            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Called when the total byte size for the download has been detected.
         *
         * @param totalBytes the total size in bytes of the file to download
         */
        @Override
        public final void onTotalBytes(long totalBytes) {
            // The total stays 0 until the size is known, which makes getReportInterval use its 2
            // MiB floor.
            this.totalBytes = totalBytes;
        }

        /**
         * Called periodically to report progress about download progress.
         *
         * @param progressBytes the total progress in bytes
         * @return <code>true</code> if the download was cancelled
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            // Report progress
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);

            return cancelled;
        }

        /**
         * @return the minimum number of bytes downloaded before reporting progress
         */
        @Override
        public final int getReportInterval() {
            // The interval is 5% of the total or 2 MiB, whichever is larger. Example: 100 MiB
            // gives 5 MiB, while 10 MiB gives the 2 MiB floor. Above about 40 GiB the
            // double-to-int cast saturates at Integer.MAX_VALUE.
            return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }
    }

    /**
     * Broadcasts download progress through the broadcast manager.
     *
     * @param fromUri        a {@link String}, representing the source URL for the file
     * @param progressBytes  current progress, in bytes
     * @param totalBytes     final download size in bytes
     * @param originalIntent the intent for the initial download request
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent action = new Intent();
        action.setAction(ACTION_PROGRESS);
        action.addCategory(Intent.CATEGORY_DEFAULT);

        // Add extras from originating action
        if (originalIntent != null) {
            Bundle originalExtras = originalIntent.getExtras();
            // This intent's own extras are put after the copied ones, so they take precedence over
            // keys with the same name.
            action.putExtras(originalExtras);
        }

        action.putExtra(EXTRA_FROM_URI, fromUri);
        action.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        action.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(action);
    }
}
