/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast that carries a copy of the request's extras. A request goes from onHandleIntent to
 * downloadFile, which resolves the target path, holds a Wi-Fi lock, opens the connection through
 * HttpDownloader and streams the body through a DownloadProgressListener. Cancel intents are
 * matched in onStartCommand on the main thread before they are queued, so they can reach the
 * download already running. The two threads share the volatile request fields, the cancelled flag
 * and the current listener.
 */
package com.mivorio.dev603083.app839623;

import android.app.IntentService;
import android.content.Context;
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

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The URI and timestamp of the request being handled, written on the worker thread and read by
     * onStartCommand to decide whether a cancel applies to it.
     */
    private volatile long           timestamp;
    private volatile String         sourceUri;
    /**
     * Set by a matching cancel or by onDestroy and cleared at the start of each request;
     * onHandleIntent reads it after the download to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean        cancelled;
    /**
     * Kept as a field so onStartCommand and onDestroy can flag the running download; null until
     * the first download starts.
     */
    DownloadProgressListener        listener;
    LocalBroadcastManager           broadcastManager;

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts; onProgress hands its cancelled flag
     * back to HttpDownloader.
     */
    final class DownloadProgressListener implements HttpDownloader.TransferListener {
        private String             sourceUri;
        /**
         * A copy of the request; its extras go into every progress broadcast.
         */
        private Intent             requestIntent;
        private long               totalBytes;
        boolean cancelled;

        DownloadProgressListener(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        /**
         * For 100 MiB, 5% gives 5242880 bytes; for 10 MiB, 5% is 524288, so the 2097152 floor
         * wins. Before setTotalBytes the total is 0 and the floor applies, and the cast to int
         * clamps very large totals at Integer.MAX_VALUE.
         */
        @Override
        public final int getBufferSize() {
            // 5% of total, at least 2 MiB
            return Math.max((int) (0.05d * totalBytes), 2 * 1048576);
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no more progress is broadcast and true is returned to the caller.
            if (!cancelled) {
                sendProgress(sourceUri, progress, totalBytes, requestIntent);
            }
            return cancelled;
        }

        /**
         * Until this is called, progress broadcasts report a total of 0.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A null requestUri cancels whatever is running. Otherwise the URI must equal the current
     * sourceUri and the cancel must not be older than the request. Every intent, cancels included,
     * is still queued by super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String requestUri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean validRequestTime = true;
                // The age check applies only when both times are non-zero. With a running request
                // stamped 2000, a cancel stamped 1500 is ignored, while one stamped 2000, 2500 or
                // 0 goes through.
                if (requestTime != 0 && timestamp != 0 && requestTime < timestamp) {
                    validRequestTime = false;
                }
                // An empty URI never matches. If a cancel lands after a download has finished, the
                // flag it sets is harmless because onHandleIntent clears it for the next request.
                if (requestUri == null || (requestUri.length() > 0 && requestUri.equals(sourceUri) && validRequestTime)) {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; the download it cancels reports CANCELLED.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Cleared so that a cancel aimed at an earlier request does not carry over into this one.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptContentType = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is missing, overwrite defaults to true.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The ERROR broadcast here may carry a null URI.
        if (sourceUri == null || toPath == null) {
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(sourceUri, toPath, acceptContentType, unacceptableTypes,
                overwrite, intent);
        // The cancel flag is checked first, so a cancelled download reports CANCELLED even though
        // a file came back. A null file here means downloadFile has already sent ERROR.
        if (cancelled) {
            sendCancelled(sourceUri, intent);
        } else if (file != null) {
            sendCompleted(sourceUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the target file, or null after an IOException. If toPath is a directory, a name is
     * guessed from the URL, so "/sdcard/dl" with ".../a.pdf" becomes "/sdcard/dl/a.pdf".
     */
    private File downloadFile(String fromUri, String toPath, String acceptContentType,
                              Collection<String> unacceptableTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            String fromFilename = URLUtil.guessFileName(fromUri, null, null);
            if (fromFilename == null)
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            file = new File(file, fromFilename);
        }

        // An existing file is returned untouched, with no network access and no DOWNLOADING
        // broadcast, and onHandleIntent then reports DOWNLOADED.
        if (!overwrite && file.exists()) return file;

        // Keep Wi-Fi awake while downloading.
        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        WifiManager.WifiLock lock = wm.createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            // Don't muck with reference counting. This system will ensure
            // all locks obtained by us will be released.
            if (lock != null) {
                // Without reference counting, a single release frees the lock however many times
                // it was acquired.
                lock.setReferenceCounted(false);
                try {
                    // If acquire fails, the error is logged and the download goes on without the
                    // lock.
                    lock.acquire();
                } catch (final UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            final String toFile = file.getAbsolutePath();
            // Sent before connecting; it carries the resolved absolute path rather than the
            // requested one.
            sendDownloading(fromUri, toFile, intent);

            // The listener is stored before connecting so that a cancel arriving during the
            // transfer can flag it. The local reference keeps this download tied to its own
            // listener.
            listener = new DownloadProgressListener(fromUri, new Intent(intent));
            DownloadProgressListener progressListener = listener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri,
                    acceptContentType, null, 30000, 60000);
            if (connection != null) {
                // The check runs only when a list was given. A rejection is raised as
                // FileNotFoundException, an IOException, so the catch below turns it into an ERROR
                // broadcast.
                if (unacceptableTypes != null
                        && HttpDownloader.hasUnacceptableContentType(connection, unacceptableTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.downloadToFile(connection, file, progressListener);
            }
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);

        } finally {
            // Release lock
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }

        return null;
    }

    /**
     * Each send helper copies the request's extras first and then sets its own extras over them,
     * so receivers can match broadcasts to requests using any extra the caller supplied.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes,
                              Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String error, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message may be null, since it comes from Exception.getMessage.
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String path, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendCompleted(String fromUri, String path, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A cancel carries EXTRA_FROM_URI and, optionally, EXTRA_TIMESTAMP, and is matched in
     * onStartCommand.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev603083.app839623.FileDownloader.action.CANCEL";

    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev603083.app839623.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev603083.app839623.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev603083.app839623.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev603083.app839623.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev603083.app839623.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev603083.app839623.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev603083.app839623.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev603083.app839623.extra.TOTAL_BYTES";
    /**
     * A timestamp of 0 or a missing value turns off the age check for cancels.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev603083.app839623.extra.TIMESTAMP";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev603083.app839623.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev603083.app839623.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS =
            "com.mivorio.dev603083.app839623.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev603083.app839623.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev603083.app839623.FileDownloader.broadcast.CANCELLED";
}
