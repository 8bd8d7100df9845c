package app.boost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An application/x-www-form-urlencoded body; names and values are URL-encoded as UTF-8 and kept
 * in the order they were added.
 */
public class FormRequestBody {

    static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    private final String content;

    private FormRequestBody(String content) {
        this.content = content;
    }

    String content() {
        return content;
    }

    public static class FormRequestBuilder {
        private final StringBuilder content = new StringBuilder();

        public FormRequestBuilder add(String name, String value) {
            try {
                if (content.length() > 0) {
                    content.append('&');
                }
                content.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
            return this;
        }

        public FormRequestBody build() {
            return new FormRequestBody(content.toString());
        }
    }
}
