/*
 * Request gathers the method, URL, headers, body and log flag through chained calls. execute then
 * runs send on the executor: send opens an HttpURLConnection, writes the body, and reads the
 * status and response text. For a status of 400 and up it reads the error stream, and it unzips
 * gzip content. The result is wrapped in a Response. An exception thrown inside send goes to
 * onFailure; every completed exchange goes to onResponse, whatever its status.
 */
package is.leap.android.core.networking;

import is.leap.android.core.LeapLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small HTTP client: a request is built, then run on an executor; the callback hears the
 * response (any status) or the exception that stopped it, on the executor's thread.
 */
public class Http {

    public interface HttpCb {
        void onResponse(Request request, Response response);

        /**
         * When called from execute, response is always null.
         */
        void onFailure(Request request, Response response, Exception error);
    }

    public static class Response {
        public final int status;
        public final Map<String, List<String>> respHeaders;
        public final String body;

        public Response(int status, Map<String, List<String>> respHeaders, String body) {
            this.status = status;
            this.respHeaders = respHeaders;
            this.body = body;
        }

        /**
         * body is "" when the server sent no stream, and new JSONObject("") throws JSONException.
         */
        public JSONObject asJSONObject() throws JSONException {
            return new JSONObject(body);
        }
    }

    public static class Request {
        private final String method;
        private final Map<String, String> headers = new HashMap<>();
        private String url;
        private String body;
        private boolean log;

        public Request(String method) {
            this.method = method;
        }

        public Request url(String url) {
            this.url = url;
            return this;
        }

        public Request enableLog(boolean log) {
            this.log = log;
            return this;
        }

        public Request header(Map<String, String> headers) {
            // A later call adds its headers to earlier ones and overwrites any header with the
            // same name.
            if (headers != null) this.headers.putAll(headers);
            return this;
        }

        /**
         * A JSONObject or JSONArray, sent as its text; null sends no body.
         */
        public Request body(Object json) {
            this.body = json == null ? null : json.toString();
            return this;
        }

        public void execute(Executor executor, final HttpCb callback) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Response response;
                    try {
                        response = send();
                    } catch (Exception e) {
                        LeapLogger.warn(method + " " + url + " failed: " + e);
                        // The return keeps onResponse from also running after a failure.
                        callback.onFailure(Request.this, null, e);
                        return;
                    }
                    callback.onResponse(Request.this, response);
                }
            });
        }

        private Response send() throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod(method);
                // Both timeouts are 15000 ms: one for connecting and one for each wait on a read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (body != null) {
                    // HttpURLConnection requires doOutput before getOutputStream can be used to
                    // write a request body.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // getResponseCode sends the request if it has not been sent yet, then blocks until
                // the status line arrives.
                int status = connection.getResponseCode();
                if (log) LeapLogger.debug(method + " " + url + " -> " + status);
                // For a status of 400 and up, getInputStream throws, so the error stream is read
                // instead; it can be null, which read turns into "".
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                return new Response(status, connection.getHeaderFields(), read(in));
            } finally {
                // In finally, so the connection is released even when writing or reading throws.
                connection.disconnect();
            }
        }

        private static String read(InputStream in) throws Exception {
            if (in == null) return "";
            // try-with-resources closes the stream, including any GZIP wrapper around it.
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = stream.read(buffer)) != -1) out.write(buffer, 0, count);
                // Decoding once, after every chunk is collected, keeps a multi-byte UTF-8
                // character split across two 8192-byte reads intact.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}
