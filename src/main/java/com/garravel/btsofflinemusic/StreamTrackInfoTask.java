package com.garravel.btsofflinemusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Asks the server of a live stream for its stats page, /7.html on the stream's scheme, host and
 * port. The result is the parsed ShoutcastMetadata, or null when the server cannot be reached or
 * the page is not such stats.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int READ_TIMEOUT_MILLIS = 5000;

    /**
     * The stats page is a single short line. A server that answers with its audio stream instead
     * would never end, so reading stops after this many bytes.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    /**
     * These servers send the stats page only to browsers and the stream to anything else.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    public StreamTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        String streamUrl = (params != null && params.length > 0) ? params[0] : null;
        URL statsUrl = statsUrl(streamUrl);
        if (statsUrl == null) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "text/html");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            String body = readBody(connection);
            if (body == null || isCancelled()) {
                return null;
            }
            return ShoutcastMetadata.parse(body);
        } catch (IOException | RuntimeException exception) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * "http://radio.example:8000/stream" gives "http://radio.example:8000/7.html". Returns null
     * for a missing or malformed URL and for schemes other than http and https.
     */
    static URL statsUrl(String streamUrl) {
        if (streamUrl == null) {
            return null;
        }
        try {
            URL url = new URL(streamUrl.trim());
            String protocol = url.getProtocol().toLowerCase(Locale.ROOT);
            if (!protocol.equals("http") && !protocol.equals("https")) {
                return null;
            }
            if (url.getHost() == null || url.getHost().length() == 0) {
                return null;
            }
            return new URL(protocol, url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException exception) {
            return null;
        }
    }

    /**
     * Returns null when the page is longer than MAX_PAGE_BYTES or the task was cancelled. The
     * charset named by the server is used, UTF-8 when it names none.
     */
    private String readBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[2048];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    return null;
                }
                bytes.write(buffer, 0, count);
                if (bytes.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
        } finally {
            in.close();
        }

        String charset = charsetOf(connection.getContentType());
        try {
            return bytes.toString(charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException exception) {
            // An unknown or malformed charset name.
            return bytes.toString("UTF-8");
        }
    }

    /**
     * "text/html; charset=ISO-8859-1" gives "ISO-8859-1"; no charset gives "UTF-8".
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String parameter = part.trim();
                if (parameter.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    String charset = parameter.substring("charset=".length()).trim().replace("\"", "");
                    if (charset.length() > 0) {
                        return charset;
                    }
                }
            }
        }
        return "UTF-8";
    }
}
