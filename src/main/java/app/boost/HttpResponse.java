package app.boost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The status of an executed request; its body is read from the open connection on demand.
 */
public class HttpResponse {

    private final int code;
    private final ResponseBody body;

    HttpResponse(HttpURLConnection connection) throws IOException {
        code = connection.getResponseCode();
        body = new ResponseBody(connection, isSuccessful());
    }

    public int code() {
        return code;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public ResponseBody body() {
        return body;
    }

    public static class ResponseBody {
        private final HttpURLConnection connection;
        private final boolean successful;

        ResponseBody(HttpURLConnection connection, boolean successful) {
            this.connection = connection;
            this.successful = successful;
        }

        /**
         * The body of a failed status comes from the error stream, which may be empty.
         */
        public InputStream byteStream() throws IOException {
            InputStream in = successful ? connection.getInputStream() : connection.getErrorStream();
            return in != null ? in : new ByteArrayInputStream(new byte[0]);
        }

        /**
         * -1 when the server sent no length.
         */
        public long contentLength() {
            return connection.getContentLength();
        }

        /**
         * Reads the whole body as UTF-8 and closes it.
         */
        public String string() throws IOException {
            InputStream in = byteStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
