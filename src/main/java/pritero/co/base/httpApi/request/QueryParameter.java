/*
 * Builds query text from the optional filter and limit. A field left null adds nothing, so with
 * neither set toString returns an empty string.
 */
package pritero.co.base.httpApi.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Query of a list request. toString gives the set parameters as "key=value&" pairs (values
 * URL-encoded), each ending in "&", so that callers can append "d=..." directly.
 */
public class QueryParameter {
    private String filter_term;
    private String limit;

    public void setFilter_term(String filter_term) {
        this.filter_term = filter_term;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        append(builder, "filter_term", filter_term);
        append(builder, "limit", limit);
        return builder.toString();
    }

    /**
     * Shared with SessionMessage. Example: filter_term "a b" then limit "10" yields
     * "filter_term=a+b&limit=10&", since URLEncoder turns a space into "+".
     */
    static void append(StringBuilder builder, String key, String value) {
        if (value == null) {
            return;
        }
        try {
            builder.append(key).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
        } catch (UnsupportedEncodingException e) {
            builder.append(key).append('=').append(value).append('&');
        }
    }
}
