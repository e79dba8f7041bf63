package com.mivorio.dev531981.app560581;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HttpURLConnection helpers for FileDownloader and the app's other HTTP reads: open a
 * connection (following redirects, also between http and https), check its content type, and
 * copy its body to a file while reporting progress.
 */
final class HttpDownloader {

    /**
     * Redirects followed before giving up.
     */
    private static final int MAX_REDIRECTS = 5;

    interface DownloadListener {
        /**
         * Bytes between two onProgress calls.
         */
        int bufferSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long bytesDownloaded);

        /**
         * Content length of the response, -1 when unknown. Called before any onProgress.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection to url and reads the response status, following up to five
     * redirects. The connection returned is the final one, already connected; one whose status
     * cannot be read is disconnected before the IOException is thrown.
     *
     * @param accept    value of the "Accept" header, or null for none
     * @param userAgent value of the "User-Agent" header, or null for the default
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection connection = target.openConnection();
            if (!(connection instanceof HttpURLConnection)) {
                throw new MalformedURLException("Not an http or https URL: " + url);
            }
            HttpURLConnection c = (HttpURLConnection) connection;
            c.setConnectTimeout(connectTimeoutMs);
            c.setReadTimeout(readTimeoutMs);
            // Redirects are followed here, so that a switch between http and https is followed too.
            c.setInstanceFollowRedirects(false);
            if (accept != null) {
                c.setRequestProperty("Accept", accept);
            }
            if (userAgent != null) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            int code;
            try {
                code = c.getResponseCode();
            } catch (IOException e) {
                c.disconnect();
                throw e;
            }
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = c.getHeaderField("Location");
                if (location == null) {
                    return c;
                }
                c.disconnect();
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + url);
                }
                target = new URL(target, location);
                continue;
            }
            return c;
        }
    }

    /**
     * True when the media type of the response (the Content-Type up to any ';') equals one of the
     * given types, ignoring case. Wildcards are not supported.
     */
    static boolean hasContentType(HttpURLConnection c, Collection<String> types) {
        String contentType = c.getContentType();
        if (contentType == null || types == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String type : types) {
            if (type != null && type.trim().equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to the file. An HTTP error status throws an IOException whose
     * message names the status. A transfer that fails or that the listener stops leaves no file
     * behind.
     */
    static void downloadToFile(HttpURLConnection c, File to, DownloadListener listener) throws IOException {
        try {
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + (c.getResponseMessage() != null ? " " + c.getResponseMessage() : ""));
            }

            // Parsed from the header, since getContentLengthLong needs API 24.
            long totalBytes = -1;
            String length = c.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }

            File parent = to.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            boolean stopped = false;
            boolean complete = false;
            InputStream in = c.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(to);
                byte[] buffer = new byte[8192];
                long done = 0;
                long nextReport = listener != null ? Math.max(1, listener.bufferSize()) : Long.MAX_VALUE;
                long reported = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (listener != null && done >= nextReport) {
                        reported = done;
                        if (listener.onProgress(done)) {
                            stopped = true;
                            break;
                        }
                        nextReport = done + Math.max(1, listener.bufferSize());
                    }
                }
                // The last report gives the final size.
                if (!stopped && listener != null && done != reported) {
                    stopped = listener.onProgress(done);
                }
                out.close();
                out = null;
                complete = !stopped;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            c.disconnect();
        }
    }
}
