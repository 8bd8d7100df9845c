package app.boost;

/**
 * A request for HttpEngine: a GET when it has no body, a form POST when it has one.
 */
public class HttpRequest {

    private final String url;
    private final FormRequestBody body;

    private HttpRequest(String url, FormRequestBody body) {
        this.url = url;
        this.body = body;
    }

    public String url() {
        return url;
    }

    public FormRequestBody body() {
        return body;
    }

    public static class HttpRequestBuilder {
        private String url;
        private FormRequestBody body;

        public HttpRequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public HttpRequestBuilder body(FormRequestBody body) {
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(url, body);
        }
    }
}
