/*
 * Runs HTTP downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras, download resolves the
 * destination, holds a Wi-Fi lock and streams the body through HttpDownloader, and
 * ProgressReporter turns its callbacks into PROGRESS broadcasts. Cancel intents are caught in
 * onStartCommand on the main thread, which sets the shared volatile cancel flags that the worker
 * thread reads; onDestroy sets them too. Each broadcast first copies the triggering intent's
 * extras, when there is one, and then adds its own keys, so callers can tag requests with extras
 * of their own.
 */
package com.mivorio.dev531981.app560581;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Actions of the local broadcasts sent to receivers registered with LocalBroadcastManager;
     * each one carries EXTRA_FROM_URI.
     */
    public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev531981.app560581.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev531981.app560581.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_PROGRESS = "com.mivorio.dev531981.app560581.FileDownloader.broadcast.PROGRESS";
    public final static String BROADCAST_CANCELLED = "com.mivorio.dev531981.app560581.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.FileDownloader.broadcast.ERROR";

    /**
     * Handled at once in onStartCommand rather than waiting in the queue behind the running
     * download.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.FileDownloader.action.CANCEL";

    /**
     * The same keys serve for request extras and broadcast extras; because the parent extras are
     * copied first, the values put afterwards replace the caller's, so EXTRA_TO_PATH in DOWNLOADED
     * is the resolved absolute path.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev531981.app560581.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev531981.app560581.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev531981.app560581.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev531981.app560581.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev531981.app560581.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev531981.app560581.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev531981.app560581.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev531981.app560581.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, which onStartCommand uses to match cancel
     * requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Reporter of the download in progress; cancelling sets its own flag so the download loop sees
     * it.
     */
    volatile ProgressReporter currentTask;

    /**
     * Assigned in onCreate; each broadcast helper depends on it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * The name given to super labels the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file
     *
     * @param fromUri            Http/http URI to download from
     * @param toPath             Local file path to save file to
     * @param acceptHeader       Value to put in "Accept" header
     * @param unacceptableTypes  If not {@code null}, mime type(s) that shouldn't be accepted (wildcards not supported)
     * @param overwrite          If set to {@code false} and the destination file exists, download will be skipped
     * @param parentIntent       If an intent is passed in, will have all its extras passed to any broadcasts
     * @return Resulting file, or {@code null} on error
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes,
                          boolean overwrite, Intent parentIntent) {
        // Returns null without broadcasting anything.
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // A directory destination gets a file name guessed from the URL; the exception thrown for
        // a null name is not an IOException, so the catch below does not handle it.
        if (toFile.isDirectory()) {
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, name);
        }

        // Skip if already exists and no overwrite
        //noinspection SimplifiableIfStatement
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");
        try {
            if (lock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // often it was acquired; a failed acquire is only logged and the download goes on.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toPathNormalized = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copying the parent extras before the two puts lets the URI and the absolute path
            // replace any caller values under the same keys.
            if (parentIntent != null)
                intent.putExtras(parentIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPathNormalized);
            broadcaster.sendBroadcast(intent);

            currentTask = new ProgressReporter(fromUri, new Intent(parentIntent));
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection c = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection is turned into an IOException so it also reaches the ERROR path.
            if (c != null) {
                // The content type is checked before any body is read; the FileNotFoundException
                // is an IOException, so it ends in an ERROR broadcast.
                if (unacceptableTypes != null && HttpDownloader.hasContentType(c, unacceptableTypes)) {
                    c.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.downloadToFile(c, toFile, currentTask);
            }
            else
                throw new IOException("Unable to open connection.");
            return toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), parentIntent);
        }
        finally {
            if (lock != null && lock.isHeld())
                lock.release();
        }

        return null;
    }

    /**
     * Listener handed to HttpDownloader.downloadToFile; it keeps a copy of the request intent so
     * each PROGRESS broadcast carries the caller's extras.
     */
    final class ProgressReporter implements HttpDownloader.DownloadListener {
        private long totalBytes;
        volatile boolean cancelled;
        private String url;
        private Intent intent;

        ProgressReporter(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        /**
         * Five percent of the total size, but never below 2 MiB: a 100,000,000-byte file gives
         * 5,000,000, a 10,000,000-byte file gives 500,000 and so 2,097,152, and before
         * setTotalBytes is called the total is 0, so the result is 2 MiB.
         */
        @Override
        public final int bufferSize() {
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            if (!cancelled)
                broadcastProgress(url, bytesDownloaded, totalBytes, intent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastCancelled(String fromUri, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
            intent.putExtras(parentIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
            intent.putExtras(parentIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
            intent.putExtras(parentIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still running on the worker thread notice that the
        // service is going away.
        cancelled = true;
        if (currentTask != null)
            currentTask.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand and only pass through the queue here.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // The flag is reset for each queued request so an earlier cancellation does not carry
        // over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, existing files are overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download file
        File file = download(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
        // Cancellation takes priority, so a file finished after a cancel is reported as CANCELLED,
        // not DOWNLOADED.
        if (cancelled)
            broadcastCancelled(fromUri, intent);
        else if (file != null) {
            String fromUriNormalized = fromUri;
            String toPathNormalized = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUriNormalized);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toPathNormalized);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side skips the check; otherwise a cancel stamped 90 does not
                // stop a request stamped 100.
                boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running regardless of timestamp; otherwise the
                // URI must be non-empty, equal the current one, and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri)) && timestampValid) {
                    cancelled = true;
                    if (currentTask != null)
                        currentTask.cancelled = true;
                    // The broadcast names the URI of the request being cancelled, not the one in
                    // the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // The intent is still passed on to IntentService, which queues it; onHandleIntent then
        // drops cancel actions.
        return super.onStartCommand(intent, flags, startId);
    }
}
