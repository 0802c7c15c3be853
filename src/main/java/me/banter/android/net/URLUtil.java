package me.banter.android.net;

import android.util.Patterns;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class URLUtil {

    private static final int TIMEOUT_MS = 15000;

    /**
     * @return whether the whole text is one http or https URL
     */
    public static boolean isValid(String url) {
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            return false;
        }
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equals(protocol) || "https".equals(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Asks the URL's server for its content type, with HEAD and then GET if HEAD fails. Blocks, so
     * it must run off the main thread.
     * @return the media type without parameters, e.g. "image/gif", or null on failure
     */
    public static String getMimeType(String url) {
        String type = getContentType(url, "HEAD");
        return type != null ? type : getContentType(url, "GET");
    }

    private static String getContentType(String url, String method) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String type = connection.getContentType();
            if (connection.getResponseCode() >= 400 || type == null) {
                return null;
            }
            return type.split(";")[0].trim().toLowerCase(Locale.US);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
