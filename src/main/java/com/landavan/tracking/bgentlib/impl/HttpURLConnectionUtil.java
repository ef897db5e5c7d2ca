/*
 * Joins the map entries into one form body, writes it as UTF-8 to a new POST connection, then
 * reads the reply only if the status is OK. The output stream is opened before the status is read,
 * and both streams are closed in the finally block whichever branch returned. The result is an
 * Object, so callers must tell the outcomes apart by type.
 */
package com.landavan.tracking.bgentlib.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Returns the reply body on 200, null on any other code and the exception itself on failure.
 */
final class HttpURLConnectionUtil {

    /**
     * <p>post the params as a form body "key=value&amp;...", values as given</p>
     * @param url
     * @param params
     */
    static Object doPost(String url, Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The separator goes only between pairs, so {a=1, b=x} becomes "a=1&b=x" in the map's
            // iteration order, and an empty map posts an empty body.
            if (body.length() > 0)
                body.append('&');
            body.append(param.getKey()).append('=').append(param.getValue());
        }
        OutputStream out = null;
        InputStream in = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            out = conn.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            // getResponseCode completes the request and reads the status; on any other status the
            // method returns before the input stream is opened, so in is still null when the
            // finally block runs.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            in = conn.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, from a malformed URL to a refused connection or a read error, comes
            // back as the returned value instead of being thrown.
            return e;
        } finally {
            IOUtil.close(out);
            IOUtil.close(in);
        }
    }
}
