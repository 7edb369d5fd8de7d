/*
 * Sends a POST with form-encoded parameters through HttpURLConnection and returns the status, a
 * capped body and any error in an HttpResponse. execute retries, pausing 1.5 s between tries, only
 * when an IOException matches the retryable network types; every other outcome ends the loop.
 * readStream limits the body length, and isRetryable matches exceptions by type, including
 * subclasses.
 */
package com.brarinex.connectsdk;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

final class HttpConnector {

    /**
     * Matching is by isInstance, so subclasses count: ConnectException is retried, but
     * SocketTimeoutException, which is not a SocketException, ends the loop.
     */
    private static final HashSet<Class<?>> retryableExceptions = new HashSet<>();

    static {
        retryableExceptions.add(UnknownHostException.class);
        retryableExceptions.add(SocketException.class);
    }

    public static HttpResponse execute(final URL url, final HashMap<String, String> params) throws IOException {

        final HttpResponse result = new HttpResponse();

        String outputString = null;

        HttpURLConnection connection = null;
        InputStream is = null;
        int attempt = 0;
        boolean completed = false;

        // attempt runs from 0 to 5, giving up to six tries. After the last retryable failure the
        // loop exits with error set and body null.
        while (!completed && attempt <= 5) {
            try {

                connection = (HttpURLConnection) url.openConnection();

                final String userAgent = System.getProperty("http.agent");
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);

                // add body
                if (params != null && params.size() > 0) {

                    connection.setDoOutput(true);

                    final OutputStream os = connection.getOutputStream();

                    final StringBuilder builder = new StringBuilder();
                    boolean firstTime = true;
                    // Builds a body such as a=x+y&b=1. A null key or value makes URLEncoder throw,
                    // and the generic catch turns that into a final error with no retry.
                    for (final Map.Entry<String, String> entry : params.entrySet()) {
                        if (firstTime) {
                            firstTime = false;
                        } else {
                            builder.append("&");
                        }
                        builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        builder.append("=");
                        builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    os.write(builder.toString().getBytes("UTF-8"));
                    os.flush();
                    os.close();

                } else {
                    // Without parameters no body is written, yet the method stays POST.
                    connection.connect();
                }
                final int statusCode = connection.getResponseCode();
                result.statusCode = statusCode;

                // Only 200 counts as success, and it clears the error of an earlier try. Any
                // other status sets error, but the error stream body is still read and no retry
                // happens.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    result.error = new Exception("HTTP error code: " + statusCode);
                    is = connection.getErrorStream();
                } else {
                    result.error = null;
                    is = connection.getInputStream();
                }

                if (is != null) {
                    // readStream caps the body text at 4048 characters.
                    outputString = readStream(is, 4048);
                }
                completed = true;
            } catch (final IOException e) {
                if (isRetryable(retryableExceptions, e)) {
                    SystemClock.sleep(1500);
                } else {
                    completed = true;
                }
                // The error is set on every IOException, so after the final retry the caller sees
                // the last failure.
                result.error = e;
            } catch (final Exception e) {
                result.error = e;
                completed = true;
            } finally {

                if (is != null) {
                    is.close();
                }

                if (connection != null) {
                    connection.disconnect();
                }

            }
            attempt++;
        }

        result.body = outputString;
        return result;
    }

    /**
     * Reads until the end of the stream or until maxLength characters are kept, trimming the last
     * chunk to fit: reads of 3000 and 2000 keep 3000 plus 1048. The limit is checked after each
     * read, so once it is reached one extra chunk is consumed and dropped.
     */
    private static String readStream(final InputStream is, final int maxLength) throws IOException {

        int i;
        int outputLength = maxLength;

        final Reader reader = new InputStreamReader(is, "UTF-8");
        final char[] rawBuffer = new char[4048];
        final StringBuffer output = new StringBuffer();

        while ((i = reader.read(rawBuffer)) != -1 && outputLength > 0) {

            if (i > outputLength) {
                i = outputLength;
            }

            output.append(rawBuffer, 0, i);
            outputLength = outputLength - i;
        }

        return output.toString();
    }

    /**
     * Returns true if the inspected throwable is one of retryable exceptions.
     */
    private static boolean isRetryable(final HashSet<Class<?>> retriables, final Throwable throwable) {
        for (final Class<?> retriable : retriables) {

            if (retriable.isInstance(throwable)) {
                return true;
            }
        }
        return false;
    }
}
