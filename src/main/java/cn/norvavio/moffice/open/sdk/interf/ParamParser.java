/*
 * Static helpers that turn a string map into URL-encoded key=value pairs joined by '&', either
 * appended to a URL as a query string or returned alone as a form body. Both builders encode only
 * the values through encode, write keys as given, turn null values into empty text, and follow the
 * map's own iteration order.
 */
package cn.norvavio.moffice.open.sdk.interf;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 用于开放SDK参数解析
 *
 */

public final class ParamParser {

    /**
     * The private constructor throws, so the class cannot be instantiated even through reflection.
     */
    private ParamParser() {
        throw new RuntimeException("cannot invoke");
    }

    public static String encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the checked exception is rethrown
            // unchecked rather than passed on to callers.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String buildGetUrl(String url, Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append(url);
            // A '?' is added only when the URL has none yet; an existing query is extended
            // instead.
            if (!(url.contains("?") || url.endsWith("?"))) {
                builder.append("?");
            }
            // The first pair is written without '&' only when the text ends in '?'. For example,
            // 'a?x=1' with {y: 2} gives 'a?x=1&y=2', and 'a' gives 'a?y=2'.
            boolean firstParam = false;
            if (builder.toString().endsWith("?")) {
                firstParam = true;
            }
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (value == null) {
                    value = "";
                }
                if (firstParam) {
                    firstParam = false;
                    builder.append(key);
                } else {
                    builder.append("&")
                            .append(key);
                }
                builder.append("=")
                        .append(encode(value));
            }
            url = builder.toString();
        }
        // With a null or empty map, the URL comes back unchanged.
        return url;
    }

    public static String buildParamForm(Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            // Joins the pairs as buildGetUrl does, but with no URL or '?'. For example, {a: 'x y'}
            // gives 'a=x+y'.
            boolean firstTag = true;
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (value == null) {
                    value = "";
                }
                if (firstTag) {
                    builder.append(key);
                    firstTag = false;
                } else {
                    builder.append("&")
                            .append(key);
                }
                builder.append("=")
                        .append(encode(value));
            }
            return builder.toString();
        } else {
            // A null or empty map yields an empty string, not null.
            return "";
        }
    }

}
