/*
 * Derives a status page URL from the stream URL and fetches it on the task's background thread.
 * The body is reduced to a single line and parsed into a ShoutcastInfo. Every failure path returns
 * null instead of throwing: a non-200 reply, an I/O or runtime error, too few fields, or a
 * non-numeric figure.
 */
package com.evlazo.yosi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page /7.html, whose body is the line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class RemoteTrackInfoTask extends BaseTrackInfoTask<String> {

    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 5000;

    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the status page, not the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 reply returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            return parse(readPage(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream, decodes as UTF-8, and closes the input even when a read fails.
     */
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Returns null when the page is not a status line.
     */
    private static ShoutcastInfo parse(String page) {
        // Tags are stripped first. "<body>5,1,9,100,42,128,A - B, Live</body>" gives
        // "5,1,9,100,42,128,A - B, Live", whose last field is "A - B, Live".
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The song title may itself contain commas, so it takes everything after the sixth.
        String[] fields = line.split(",", 7);
        // A line with fewer than six commas is not a status line.
        if (fields.length < 7) {
            return null;
        }

        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, STREAMSTATUS, is stored as online.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            // UNIQUELISTENERS is stored as totalListeners.
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
