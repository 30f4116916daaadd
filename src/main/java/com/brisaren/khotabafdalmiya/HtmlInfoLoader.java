/*
 * Fetches the status page in doInBackground, keeping the requested url and a failure code in
 * fields, and parses it with parse. Read failures and parse failures both return null, so the
 * error field is what tells them apart in onPostExecute. onPostExecute turns a null result into
 * onError followed by empty info.
 */
package com.brisaren.khotabafdalmiya;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the Shoutcast status page 7.html on the stream's host. The
 * page's body is "current,status,peak,max,unique,bitrate,song title". When it fails, the callback
 * gets onError(url, -1) (page not read) or onError(url, -3) (not a status page), then
 * onInfoLoaded(ShoutcastInfo.empty()), so the caller always hears the end of the lookup.
 */
public class HtmlInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {
    private final LoadCallback callback;
    private String url;
    /**
     * Stays 0 until a failure sets -1 or -3; it is read only for a null result, which occurs only
     * after one of those is set.
     */
    private int error;

    public HtmlInfoLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // Resolving "/7.html" against the stream URL keeps the scheme, host and port and
            // replaces the path: a stream at port 8000 with path /live becomes the same host and
            // port with path /7.html.
            URLConnection connection = new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast gives the status page, not the stream, to a browser's agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Allows 15 s each to connect and to read, so a dead host fails with an IOException
            // instead of hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads to the end of the stream and decodes once at the end, so multi-byte UTF-8
                // characters split across buffers come through intact.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                page = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            error = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        callback.onInfoLoaded(info);
    }

    /**
     * The text of the page's body (the whole page when it has none) without tags as the seven
     * fields; null if it does not have them.
     */
    private static ShoutcastInfo parse(String page) {
        // The song title is the rest of the text, commas included.
        String[] fields = page.replaceAll("(?is)^.*?<body[^>]*>|</body>.*", "").replaceAll("<[^>]*>", "").trim()
                .split(",", 7);
        // Example: "5,1,9,32,4,128,Song, live" gives seven fields, the last being "Song, live".
        // Fewer than six commas gives fewer than seven fields, so the result is null.
        if (fields.length < 7) {
            return null;
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                // The six counts must be integers; any other text marks the page as not a status
                // page.
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(counts, fields[6].trim());
    }

    /** Result of an {@link HtmlInfoLoader}, on the main thread. */
    public interface LoadCallback {
        /** The stream's status, or {@link ShoutcastInfo#empty()} after {@link #onError}. */
        void onInfoLoaded(ShoutcastInfo info);

        /** The lookup of the stream at url failed: -1 page not read, -3 not a status page. */
        void onError(String url, int reason);
    }
}
