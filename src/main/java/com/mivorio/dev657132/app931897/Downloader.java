/*
 * Streams an HTTP response body to disk in 8 KB reads. Status and MIME type are checked before any
 * byte is written. The callback gets setTotalBytes once before the copy, then onProgress at most
 * once per read, whenever the running total reaches the next threshold. The body goes to a sibling
 * path and is renamed onto the target only when the copy ends without a cancel.
 */
package com.mivorio.dev657132.app931897;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI over HTTP into a file. The bytes go to a ".part" file first, which becomes the
 * target only once complete, so no partial file is ever left under the target name.
 */
final class Downloader {

    interface ProgressCallback {
        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        /**
         * Number of bytes between two progress calls.
         */
        int getChunkSize();
    }

    /**
     * A cancel from the callback deletes the part file and returns normally. Any other failure
     * (a non-2xx status, an unacceptable MIME type, I/O) deletes it and throws.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        // The part path is the target path plus a suffix, so it lies in the same directory as
        // toFile for the rename below.
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request, so the Accept header has to be set before this
            // line; request properties can't be changed once connected.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299)
                throw new IOException("HTTP " + status + " for " + fromUri);
            String contentType = connection.getContentType();
            // Only the media type before any parameters is compared, e.g. "text/html;
            // charset=utf-8" becomes "text/html"; a missing header yields null, which is looked up
            // as is.
            String mimeType = contentType == null ? null : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            // getContentLength is -1 when the length is unknown, so the callback gets 0 in that
            // case rather than a negative total.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // The first report comes once at least one chunk size has been read.
                long nextProgress = callback.getChunkSize();
                int count;
                // The cancel flag is tested before each read, so no further byte is read after the
                // callback asks to stop; try-with-resources closes both streams before the part
                // file is deleted.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextProgress) {
                        // The next threshold counts from the actual total, so overshooting reads
                        // don't cause bunched reports: with chunk size 100000 and full 8192-byte
                        // reads, the first report comes at 106496 bytes and the next at 206496 or
                        // later.
                        nextProgress = progressBytes + callback.getChunkSize();
                        cancelled = callback.onProgress(progressBytes);
                    }
                }
            }
            // The rename failure is thrown inside the try, so the catch below also removes the
            // part file.
            if (cancelled)
                partFile.delete();
            else if (!partFile.renameTo(toFile))
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
        } catch (IOException e) {
            // Every IOException, including the status and MIME checks above, removes any part file
            // and is rethrown unchanged.
            partFile.delete();
            throw e;
        } finally {
            // Runs on every path, including cancel and failure.
            connection.disconnect();
        }
    }

}
