/*
 * Counts queued requests per URL and records cancels on the main thread in onStartCommand, then
 * handles each request on the IntentService worker thread in onHandleIntent. There it takes the
 * request off the count, skips it if a cancel covers its TIMESTAMP, and otherwise marks it as the
 * current download and calls download. download uses connect to follow redirects, checks the
 * status and MIME type, streams the body into a ".part" file and renames it into place. The map
 * state is shared under lock, while currentCancelled and destroyed are volatile flags that
 * isCancelled polls between buffer reads.
 */
package com.garravel.btsofflinemusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads one URL per request to a file, one request at a time. Broadcasts DOWNLOADING, then
 * PROGRESS at most every 250 ms, then DOWNLOADED, CANCELLED or ERROR; every broadcast carries
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of the request. A CANCEL
 * request for a URL stops its running download or skips its queued ones.
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL request must carry FROM_URI; without it onStartCommand records nothing.
     */
    private static final String ACTION_CANCEL = "com.garravel.btsofflinemusic.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.garravel.btsofflinemusic.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.garravel.btsofflinemusic.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * For example, a download lasting 600 ms sends PROGRESS at about 250 and 500 ms, then one
     * final PROGRESS after the copy.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    /**
     * A stalled read throws an IOException after 30 s, which download reports as an ERROR
     * broadcast.
     */
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * After five followed redirects, the sixth response is returned even if it is a redirect, and
     * download then reports its 3xx code as an HTTP error.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Guards queued, cancelledAt and currentUri, which onStartCommand changes on the main thread
     * and onHandleIntent on the worker thread.
     */
    private final Object lock = new Object();
    /**
     * How many download requests for each URL are waiting in the queue.
     */
    private final Map<String, Integer> queued = new HashMap<String, Integer>();
    /**
     * When a queued URL was cancelled; its requests with an older or equal TIMESTAMP are skipped.
     */
    private final Map<String, Long> cancelledAt = new HashMap<String, Long>();
    /**
     * The URL the worker thread is downloading, or null between requests; onStartCommand compares
     * a CANCEL against it.
     */
    private String currentUri;
    /**
     * Volatile so the copy loop sees a cancel set on the main thread without taking the lock.
     */
    private volatile boolean currentCancelled;
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the request is queued, so a CANCEL reaches a running
     * download at once. The CANCEL request is still queued; onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                synchronized (lock) {
                    if (ACTION_CANCEL.equals(intent.getAction())) {
                        if (uri.equals(currentUri)) {
                            currentCancelled = true;
                        }
                        if (queued.containsKey(uri)) {
                            cancelledAt.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                        }
                    } else {
                        Integer count = queued.get(uri);
                        queued.put(uri, count == null ? 1 : count + 1);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Never cleared, so isCancelled stays true for the rest of this instance and a running
        // copy stops at its next read.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL requests reach the queue too, because onStartCommand passes them to super; they
        // end here without a broadcast.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);

        boolean skip = false;
        synchronized (lock) {
            if (from != null) {
                Integer count = queued.get(from);
                if (count != null) {
                    if (count <= 1) {
                        queued.remove(from);
                    } else {
                        queued.put(from, count - 1);
                    }
                }
                Long cancelTime = cancelledAt.get(from);
                // A request without TIMESTAMP reads 0, so any recorded cancel skips it. Example: a
                // cancel stored at 1000 skips a request stamped 900 but not one stamped 1200.
                skip = cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime;
                // Once the last queued request for the URL is taken, its cancel time is dropped so
                // later requests are not affected.
                if (!queued.containsKey(from)) {
                    cancelledAt.remove(from);
                }
            }
            // Setting currentUri in the same locked block as the skip check means a CANCEL
            // arriving afterwards finds it and sets currentCancelled; the reset clears a flag left
            // by an earlier download.
            if (!skip) {
                currentUri = from;
                currentCancelled = false;
            }
        }

        // A skipped request gets CANCELLED without a preceding DOWNLOADING.
        if (skip) {
            send(createBroadcast(BROADCAST_CANCELLED, intent));
            return;
        }

        // The finally block clears the current URL even if download throws, so a later CANCEL for
        // that URL cannot flag the next download.
        try {
            download(intent, from);
        } finally {
            synchronized (lock) {
                currentUri = null;
                currentCancelled = false;
            }
        }
    }

    private boolean isCancelled() {
        return currentCancelled || destroyed || Thread.currentThread().isInterrupted();
    }

    /**
     * Copies the response body to a temporary file beside TO_PATH and renames it to TO_PATH once
     * complete, so TO_PATH never holds a partial download. Without OVERWRITE an existing file at
     * TO_PATH is reported as downloaded.
     */
    private void download(Intent request, String from) {
        // A request missing FROM_URI or TO_PATH gets ERROR before any DOWNLOADING broadcast.
        String to = request.getStringExtra(EXTRA_TO_PATH);
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            sendError(request, getString(R.string.download_error_request));
            return;
        }

        send(createBroadcast(BROADCAST_DOWNLOADING, request));

        File target = new File(to);
        boolean overwrite = request.getBooleanExtra(EXTRA_OVERWRITE, false);
        // An existing target without OVERWRITE needs no network access, yet listeners still see
        // DOWNLOADING first.
        if (!overwrite && target.exists()) {
            send(createBroadcast(BROADCAST_DOWNLOADED, request));
            return;
        }

        File directory = target.getParentFile();
        if (directory != null) {
            // The mkdirs result is ignored; a directory that cannot be made shows up as an
            // IOException when the ".part" file is opened.
            directory.mkdirs();
        }
        // For example, TO_PATH "/cache/a.mp3" downloads into "/cache/a.mp3.part".
        File temp = new File(to + ".part");

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean renamed = false;
        try {
            // Checks once before opening any connection, so a cancel already set costs no request.
            if (isCancelled()) {
                send(createBroadcast(BROADCAST_CANCELLED, request));
                return;
            }
            connection = connect(from, request.getStringExtra(EXTRA_ACCEPT_HEADER));
            // connect has already sent the request and followed redirects, so this is the final
            // response's code.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                sendError(request, getString(R.string.download_error_http, code));
                return;
            }

            // For example, "Text/HTML; charset=utf-8" becomes "text/html" and matches a listed
            // "text/html".
            String mimeType = baseType(connection.getContentType());
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // A response without Content-Type gives "" and passes the check.
            if (unacceptable != null && mimeType.length() > 0) {
                for (String type : unacceptable) {
                    if (type != null && mimeType.equals(baseType(type))) {
                        sendError(request, getString(R.string.download_error_content_type, mimeType));
                        return;
                    }
                }
            }

            long total = contentLength(connection);
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[16384];
            long bytes = 0;
            long lastProgress = SystemClock.elapsedRealtime();
            int count;
            // The cancel check runs before each read, so a cancel takes effect after at most one
            // 16384-byte buffer or one read blocked up to READ_TIMEOUT_MILLIS.
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                long now = SystemClock.elapsedRealtime();
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    sendProgress(request, bytes, total);
                }
            }
            // Closed before the rename, and set to null so the finally block does not close it
            // again.
            out.close();
            out = null;

            if (isCancelled()) {
                send(createBroadcast(BROADCAST_CANCELLED, request));
                return;
            }
            // For example, Content-Length 5000 with 4096 bytes read gives an error; with unknown
            // length (-1) any byte count is accepted.
            if (total >= 0 && bytes != total) {
                sendError(request, getString(R.string.download_error_incomplete, bytes, total));
                return;
            }
            sendProgress(request, bytes, total);

            if (!temp.renameTo(target)) {
                // some file systems do not rename over an existing file
                if (!target.delete() || !temp.renameTo(target)) {
                    throw new IOException("Unable to rename " + temp + " to " + target);
                }
            }
            // Marks success so the finally block leaves the renamed file alone.
            renamed = true;
            send(createBroadcast(BROADCAST_DOWNLOADED, request));
        } catch (IOException e) {
            String message = e.getMessage();
            // Falls back to the exception's class name, such as SocketTimeoutException, when there
            // is no message.
            sendError(request, getString(R.string.download_error_io,
                    message != null ? message : e.getClass().getSimpleName()));
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
            // Every early return, cancel and error path removes the ".part" file, including paths
            // where it was never created.
            if (!renamed) {
                temp.delete();
            }
        }
    }

    /**
     * Opens the URL with the Accept header, following up to MAX_REDIRECTS redirects, including
     * those between http and https that HttpURLConnection does not follow itself.
     */
    static HttpURLConnection connect(String from, String accept) throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, so download reports it as
        // an I/O error.
        URL url = new URL(from);
        for (int redirects = 0; ; ++redirects) {
            URLConnection opened = url.openConnection();
            // For example, a file: URL opens a non-HTTP connection and is rejected here.
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an http or https URL: " + from);
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // Reading the response code sends the request.
            int code = connection.getResponseCode();
            // 307 and 308 have no named constants in HttpURLConnection, hence the literals.
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
            String location = redirect ? connection.getHeaderField("Location") : null;
            if (location == null || redirects >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
    }

    /**
     * The Content-Length header, or -1 when it is missing or not a number.
     */
    private static long contentLength(HttpURLConnection connection) {
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                return Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                // unknown length
            }
        }
        return -1;
    }

    /**
     * The MIME type without parameters, trimmed and in lower case; "" for null.
     */
    private static String baseType(String contentType) {
        if (contentType == null) {
            return "";
        }
        // Drops parameters such as charset after the first semicolon.
        int semicolon = contentType.indexOf(';');
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.US);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    /**
     * Only these five extras are copied; request-only extras such as ACCEPT_HEADER and OVERWRITE
     * are not echoed back.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // Absent from the request, this is null and the broadcast carries a null extra.
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        return intent;
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
