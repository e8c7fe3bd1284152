/*
 * Sends a POST request with headers and a byte body over HttpURLConnection, either at once on the
 * calling thread or after a delay on one background thread, and reports the outcome to a
 * ResultCallback. send opens the connection through prepareConnection, writes the body, reads the
 * status and the normal body, and for a non-2xx status falls back to the error body. Any exception
 * along the way becomes a single callback with STATUS_CODE_NETWORK_ERROR and that exception, and
 * the connection is disconnected on every path.
 */
package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class ApiExecutor {

    private static final int TIMEOUT_CONNECTION_MILLISECONDS = 5000;
    private static final int TIMEOUT_READ_MILLISECONDS = 30000;

    /**
     * A single thread runs all scheduled sends, so tasks run one after another rather than in
     * parallel.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    void schedule(int interval, Task task) {
        // The interval is read as seconds: a task scheduled with 3 is sent on the executor thread
        // about three seconds later, and its callback also runs on that thread.
        executorService.schedule(() -> send(task.headers, task.uri, task.body, task.callback), interval, TimeUnit.SECONDS);
    }

    void send(Map<String, String> headers, Uri uri, byte[] body, ResultCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = prepareConnection(new URL(uri.toString()), headers);
            connection.connect();

            // write body
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                // The body must be written and the stream closed before getResponseCode, which
                // completes the exchange; a null body throws here and reaches the catch as a
                // network error.
                out.write(body);
            }

            int status = connection.getResponseCode();
            // For a 4xx or 5xx status getInputStream throws, so readResponseBody returns null and
            // the error stream below supplies the text instead.
            String responseBody = ApiExecutor.readResponseBody(connection);
            if (status / 100 == 2) { // 2xx
                callback.onFinish(status, responseBody, null);
            } else {
                String errMessage = ApiExecutor.readErrorBody(connection);
                // The error body is used only when the normal body could not be read, and the
                // error argument stays null because the server did answer, leaving the status for
                // callers to judge.
                if (responseBody == null) {
                    responseBody = errMessage;
                }
                callback.onFinish(status, responseBody, null);
            }
        } catch (Exception err) {
            // Status 0 tells callers that no HTTP status was received; a connect that takes longer
            // than 5000 ms, for example, ends up here.
            callback.onFinish(ResultCallback.STATUS_CODE_NETWORK_ERROR, null, err);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns null instead of throwing on IOException, which is how an unavailable input stream
     * for a non-success status is passed back to send.
     */
    private static String readResponseBody(HttpURLConnection connection) {
        try (InputStream iStream = connection.getInputStream()) {
            return readStream(iStream);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Read HTTP error(4xx or 5xx) response body from connection
     * {@link HttpURLConnection#getErrorStream()} never throws IOException,
     * but checked because AutoCloseable
     *
     * @param connection HttpURLConnection
     * @return error response, or null
     */
    private static String readErrorBody(HttpURLConnection connection) {
        try (InputStream eStream = connection.getErrorStream()) {
            if (eStream != null) {
                return readStream(eStream);
            }
            return null;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Read String from InputStream
     *
     * @param iStream InputStream
     * @return read String
     */
    private static String readStream(InputStream iStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        try {
            try (BufferedReader reader = new BufferedReader(createInputStreamReader(iStream))) {
                String line;
                // readLine drops line terminators, so a two-line body "a\nb" comes back as "ab".
                while ((line = reader.readLine()) != null) { // read line 1 by 1
                    builder.append(line);
                }
            }
            return builder.toString();
        } catch (UnsupportedEncodingException ignored) {
            return "";
        }
    }

    private static InputStreamReader createInputStreamReader(InputStream iStream) {
        return new InputStreamReader(iStream, StandardCharsets.UTF_8);
    }

    private static HttpURLConnection prepareConnection(URL url, Map<String, String> headers)
            throws IOException {
        // Only configures the connection; the caller must connect and then write the output,
        // because the method, output flag and headers have to be set before the connection opens.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Set http request method
        connection.setRequestMethod("POST");

        // Set input/output flag
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // Set timeout
        connection.setConnectTimeout(TIMEOUT_CONNECTION_MILLISECONDS);
        connection.setReadTimeout(TIMEOUT_READ_MILLISECONDS);

        // Headers are copied in map iteration order; a null map would throw here and be reported
        // by send as a network error.
        for (Map.Entry<String, String> headerData : headers.entrySet()) {
            connection.setRequestProperty(headerData.getKey(), headerData.getValue());
        }
        return connection;
    }

    interface ResultCallback {
        /**
         * Zero lies outside the HTTP status range, so it cannot be mistaken for a real response
         * code.
         */
        int STATUS_CODE_NETWORK_ERROR = 0;

        void onFinish(int statusCode, String responseBody, Exception err);
    }

    /**
     * Request data and result callback to be sent by the executor.
     */
    static class Task {

        private final Map<String, String> headers;
        private final Uri uri;
        private final byte[] body;
        private final ResultCallback callback;

        /**
         * The references are stored as passed and only read when the scheduled delay expires, so
         * changes made to the map or array before then are what gets sent.
         */
        Task(Map<String, String> headers, Uri uri, byte[] body, ResultCallback callback) {
            this.headers = headers;
            this.uri = uri;
            this.body = body;
            this.callback = callback;
        }

    }


}
