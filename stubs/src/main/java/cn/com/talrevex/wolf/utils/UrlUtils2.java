// Stand-in for the maker's URL utility (wolf utils, not served by any registry): the members its
// callers use.
package cn.com.talrevex.wolf.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class UrlUtils2 {

    private UrlUtils2() {
    }

    /** The URL without its query string. */
    public static String extractUrl(String url) {
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /** The query parameters of url, names and values URL-decoded (UTF-8); a name without '=' maps to "". */
    public static Map<String, String> extractUrlParamsFromUrl(String url) {
        Map<String, String> params = new HashMap<>();
        int query = url.indexOf('?');
        if (query < 0) {
            return params;
        }
        for (String pair : url.substring(query + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** name=value pairs joined by '&' in the map's order, values as they are (e.g. a string to sign). */
    public static String buildUrlParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return sb.toString();
    }
}
