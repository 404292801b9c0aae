package otr.ontrack_parents.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import otr.ontrack_parents.params.OnTrackWebService;

/**
 * Calls the OnTrack web services. params = {service path, key, value, key, value, ...}; the path
 * is relative to the base address (the ontrack.url system property, else URL_BASE) and the values
 * are URL-encoded as UTF-8 (null is sent as empty text). Each method returns the response body
 * and throws IOException on any failure, including an HTTP status of 400 or more.
 */
public class WebRequestManager {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** Form POST (application/x-www-form-urlencoded). */
    public static String executeTask(String... params) throws IOException {
        return request("POST", serviceUrl(params[0]), formatParams(params));
    }

    /** GET with the pairs in the query string. */
    public static String executeTaskGet(String... params) throws IOException {
        String query = formatParams(params);
        return request("GET", serviceUrl(params[0]) + (query.isEmpty() ? "" : "?" + query), null);
    }

    /** GET of params[0], a complete URL, as it is. */
    public static String executeTaskGetWithoutFormatting(String... params) throws IOException {
        return request("GET", params[0], null);
    }

    private static String serviceUrl(String path) {
        return System.getProperty("ontrack.url", OnTrackWebService.URL_BASE) + path;
    }

    private static String formatParams(String... params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i + 1 < params.length; i += 2) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(URLEncoder.encode(params[i], "UTF-8")).append('=');
            sb.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    private static String request(String method, String url, String formBody) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (formBody != null) {
                byte[] body = formBody.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            int status = connection.getResponseCode();
            if (status >= 400)
                throw new IOException("HTTP " + status + " from " + url);

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
            in.close();
            return bytes.toString("UTF-8");
        } catch (RuntimeException e) {
            // A malformed address (for example a null URL or a non-HTTP scheme) fails like a
            // network error.
            throw new IOException("Bad request to " + url, e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
