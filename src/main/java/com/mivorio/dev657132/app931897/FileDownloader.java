/*
 * Downloads a URI to a local file for each queued intent on the IntentService worker thread, and
 * reports every stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * Each broadcast carries the extras of the request, so receivers can match it to what they asked
 * for. Cancel intents are acted on at once in onStartCommand on the main thread, which may run
 * while a download is in progress. The two threads share sourceUri and requestTimestamp, which
 * decide whether a cancel applies, and the cancelled flags, which decide how the download is
 * reported.
 */
package com.mivorio.dev657132.app931897;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Callback of the latest download; onStartCommand and onDestroy set its flag from the main
     * thread, and onProgress hands that flag back to Downloader.
     */
    FileDownloader.BroadcastProgressCallback progressCallback;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by
     * onStartCommand; volatile makes the newest value visible there.
     */
    private volatile String sourceUri;
    private volatile long requestTimestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after the download to choose the
     * CANCELLED broadcast over DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every send method uses it, and onCreate runs before any intent
        // arrives.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set before super.onDestroy, so a download still running reports
        // cancellation at its next progress step.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev657132.app931897.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.FROM_URI");
                // A missing timestamp reads as 0, and timestampOK accepts 0 on either side.
                long timestamp = intent.getLongExtra("com.mivorio.dev657132.app931897.extra.TIMESTAMP", 0);
                // a cancel request older than the running download is ignored
                boolean timestampOK = (timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp);
                // A null URI cancels whatever is running, and an empty one cancels nothing.
                // Otherwise the URI must equal the running one: for a download started with
                // timestamp 1000, a cancel stamped 900 is ignored, while 1000, 1200 or 0 is
                // accepted.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampOK)) {
                    cancelled = true;
                    if (progressCallback != null)
                        progressCallback.cancelled = true;
                    // Reports the running download's URI, since fromUri may be null for a cancel
                    // that applies to any download.
                    sendCancelledBroadcast(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on to the queue, like any other, so the service stops
        // only after it; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already handled in onStartCommand.
        if ("com.mivorio.dev657132.app931897.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // Stored before the download starts, so a cancel that arrives during it can be matched.
        sourceUri = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.mivorio.dev657132.app931897.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev657132.app931897.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev657132.app931897.extra.UNACCEPTABLE_MIME_TYPES");
        // With overwrite false and an existing target, downloadFile returns that file untouched
        // and it is reported as DOWNLOADED.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev657132.app931897.extra.OVERWRITE", true);

        if (sourceUri == null || toPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {

            File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation wins even when a file came back. A null result means an error broadcast
            // was already sent.
            if (cancelled)
                sendCancelledBroadcast(sourceUri, intent);
            else if (downloadedFile != null)
                sendDownloadedBroadcast(sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file, or null after an IOException. An IllegalArgumentException for an
     * unnamed target is not caught and leaves onHandleIntent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            // For example, a directory "/sdcard/Download" and a URI ending in "/a/report.pdf" give
            // the target "/sdcard/Download/report.pdf".
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            if (!overwrite && toFile.exists())
                return toFile;
            Context context = getApplicationContext();
            WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
            // A full Wi-Fi lock keeps the Wi-Fi radio active while the transfer runs.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release below undoes the acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // Without the lock the download still goes ahead.
                        e.printStackTrace();
                    }
                }
                String toAbsolutePath = toFile.getAbsolutePath();
                sendDownloadingBroadcast(fromUri, toAbsolutePath, originalIntent);
                // The callback gets its own copy of the request intent for its progress
                // broadcasts.
                FileDownloader.BroadcastProgressCallback callback = new FileDownloader.BroadcastProgressCallback(fromUri, new Intent(originalIntent));
                // Published before the download starts, so a cancel can reach this callback.
                progressCallback = callback;
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, callback);
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
                return null;
            } finally {
                // Runs after success, an IOException or any other exception; isHeld avoids
                // releasing a lock that was never acquired.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return toFile;
    }

    /**
     * Turns Downloader's progress reports into PROGRESS broadcasts and gives back the cancelled
     * flag, which the service sets from the main thread.
     */
    final class BroadcastProgressCallback implements Downloader.ProgressCallback {

        boolean cancelled;
        private String sourceUri;
        private Intent originalIntent;
        private long totalBytes;

        BroadcastProgressCallback(String fromUri, Intent intent) {
            sourceUri = fromUri;
            originalIntent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancellation no more PROGRESS broadcasts go out, and true is returned.
            if (!cancelled)
                sendProgressBroadcast(sourceUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // report progress every 5% of the total, but at least every 2 MiB
        @Override
        public final int getChunkSize() {
            // A total of 100 MiB gives 5 MiB chunks. With 10 MiB, 5% is only 512 KiB, so 2 MiB is
            // used. An unset total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev657132.app931897.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so the FROM_URI and TO_PATH put after them replace any
        // values of the same name.
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev657132.app931897.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev657132.app931897.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        // The URI is set after the copied extras, so a cancel-all broadcast still names the
        // download that ran.
        intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev657132.app931897.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev657132.app931897.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev657132.app931897.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev657132.app931897.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev657132.app931897.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel request may carry no extras at all.
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev657132.app931897.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev657132.app931897.extra.FROM_URI", fromUri);
        // Either the invalid-parameters string resource or the IOException's message, which may be
        // null.
        intent.putExtra("com.mivorio.dev657132.app931897.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

}
