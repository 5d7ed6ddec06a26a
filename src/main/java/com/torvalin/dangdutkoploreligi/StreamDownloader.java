package com.torvalin.dangdutkoploreligi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Streams the body of an HTTP GET into a file and reports the progress to a {@link Listener}.
 */
final class StreamDownloader {
    /**
     * Told of the size and the progress of a transfer, and asked whether to stop it.
     */
    interface Listener {
        void onTotalBytes(long totalBytes);

        /**
         * @return <code>true</code> if the transfer should stop
         */
        boolean onProgress(long progressBytes);

        /**
         * @return the number of bytes between two progress reports
         */
        int getReportInterval();
    }

    private StreamDownloader() {
    }

    /**
     * Downloads the URL into the target file. The body goes to a ".part" file beside the target
     * that replaces it only once the transfer is complete, so a failed or stopped transfer leaves
     * no partial file behind.
     *
     * @param acceptHeader          optionally, the 'Accept' header of the request
     * @param unacceptableMimeTypes optionally, MIME types that make the download fail
     * @throws IOException on a reply that is not a success, a refused MIME type or a failed transfer
     */
    static void download(String fromUri, File targetFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            long totalBytes = connection.getContentLengthLong();
            if (totalBytes >= 0) {
                listener.onTotalBytes(totalBytes);
            }

            File partFile = new File(targetFile.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= listener.getReportInterval()) {
                        reportedBytes = progressBytes;
                        stopped = listener.onProgress(progressBytes);
                    }
                }
                if (!stopped && reportedBytes != progressBytes) {
                    stopped = listener.onProgress(progressBytes);
                }
                out.close();
                complete = !stopped && partFile.renameTo(targetFile);
                if (!stopped && !complete) {
                    throw new IOException("Unable to write " + targetFile);
                }
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    partFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
