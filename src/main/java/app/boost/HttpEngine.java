package app.boost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs HttpRequests over HttpURLConnection. The system property "boost.server" (empty by default),
 * e.g. -Dboost.server=http://127.0.0.1:8080, sends every request to that server instead of the
 * URL's own host: scheme, host and port are replaced, path and query kept.
 */
public class HttpEngine {

    private static final String SERVER_PROPERTY = "boost.server";
    private static final int TIMEOUT_MILLIS = 10000;

    public Call newCall(HttpRequest request) {
        return new Call(request);
    }

    static URL resolve(String url) throws IOException {
        String server = System.getProperty(SERVER_PROPERTY, "");
        URL target = new URL(url);
        return server.isEmpty() ? target : new URL(server + target.getFile());
    }

    public static class Call {
        private final HttpRequest request;

        Call(HttpRequest request) {
            this.request = request;
        }

        public HttpResponse execute() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) resolve(request.url()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (request.body() != null) {
                byte[] content = request.body().content().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", FormRequestBody.CONTENT_TYPE);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(content);
                } finally {
                    out.close();
                }
            }
            return new HttpResponse(connection);
        }
    }
}
