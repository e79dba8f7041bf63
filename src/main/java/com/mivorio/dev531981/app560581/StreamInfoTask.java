package com.mivorio.dev531981.app560581;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status of a live stream from the SHOUTcast status page {@code /7.html} on the host and
 * port of the stream's URI. Run with the stream URI as the only parameter; the listener is called on
 * the main thread, and not at all once the task has been cancelled.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    /** The status page could not be read as the seven values (or the URI names no status page). */
    public static final int ERROR_BAD_HTML = -1;
    /** The page could not be fetched (connection failed or timed out); may work later. */
    public static final int ERROR_IO = -2;
    /** The server answered with an HTTP status other than 200. */
    public static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MS = 10000;
    /** The page is one short line; a server that sends audio instead must not keep the read going. */
    private static final int MAX_BYTES = 8192;

    /**
     * Receives the result. On failure {@link #onError} comes first, then {@link #onStreamInfo} with
     * {@code null}.
     */
    public interface DownloadListener2 {
        void onStreamInfo(StreamInfo info);

        /**
         * @param uri  the stream URI the task was run with
         * @param code {@link #ERROR_BAD_HTML}, {@link #ERROR_IO} or {@link #ERROR_HTTP}
         */
        default void onError(String uri, int code) {
        }
    }

    private final DownloadListener2 listener;
    private String uri;
    private int errorCode;

    public StreamInfoTask(DownloadListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        uri = uris.length > 0 ? uris[0] : null;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            // A SHOUTcast server sends the audio stream instead of the page to agents other than browsers.
            // A URI that is not http or https throws MalformedURLException.
            connection = HttpDownloader.openConnection(statusUrl.toString(), null, "Mozilla/5.0", TIMEOUT_MS, TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            StreamInfo info = StreamInfo.parse(read(connection));
            if (info == null)
                errorCode = ERROR_BAD_HTML;
            return info;
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_HTML;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reads at most {@link #MAX_BYTES} of the body, in the charset the server names (UTF-8 if none).
     */
    private static String read(HttpURLConnection connection) throws IOException {
        String charset = "UTF-8";
        String contentType = connection.getContentType();
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.regionMatches(true, 0, "charset=", 0, 8) && param.length() > 8)
                    charset = param.substring(8).replace("\"", "").trim();
            }
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (out.size() < MAX_BYTES
                    && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) != -1) {
                out.write(buffer, 0, n);
            }
            try {
                return out.toString(charset);
            } catch (java.io.UnsupportedEncodingException e) {
                return out.toString("UTF-8");
            }
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (listener == null)
            return;
        if (info == null)
            listener.onError(uri, errorCode);
        listener.onStreamInfo(info);
    }
}
