package com.cyrobex.madani.sonlikaer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page "/7.html" of a live stream's server and reads the current song and the
 * listener counts from it. Failures are reported through onMessage with the stream URL, and then
 * TrackInfo.empty() is delivered.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackInfo> {

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final AudioShoutcastMetadataCallback callback;

    MetadataFetchTask(AudioShoutcastMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            // "http://host:8000/stream" gives "http://host:8000/7.html".
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // These servers send the stream itself instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() >= 400) {
                callback.onMessage(streamUrl, -3);
                return TrackInfo.empty();
            }
            TrackInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                callback.onMessage(streamUrl, -1);
                return TrackInfo.empty();
            }
            return info;
        } catch (IOException e) {
            callback.onMessage(streamUrl, -2);
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.audioShoutcastMetadataCallback(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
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
     * Reads a status page whose body is "current listeners,status,peak listeners,max listeners,
     * unique listeners,bitrate,song title" (the title may contain commas). Returns null for any other
     * page.
     */
    static TrackInfo parse(String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        String[] fields = matcher.group(1).replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackInfo info = new TrackInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
