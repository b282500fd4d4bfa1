/*
 * Rebuilds a URI without its query and fragment, keeping the scheme, raw authority and raw path.
 */
package cn.com.talrevex.tool;

import java.net.URI;

/**
 * url 工具
 */
public class UrlUtils {

    private UrlUtils() {
    }

    /**
     * 去掉查询串和锚点的请求地址：scheme://host[:port]/path，例如 http://a.com:8080/x?y=1 得到 http://a.com:8080/x。
     * uri 为 null 时返回空串。
     */
    public static String buildUrl(URI uri) {
        if (uri == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (uri.getScheme() != null) {
            sb.append(uri.getScheme()).append("://");
        }
        if (uri.getRawAuthority() != null) {
            sb.append(uri.getRawAuthority());
        }
        if (uri.getRawPath() != null) {
            sb.append(uri.getRawPath());
        }
        return sb.toString();
    }
}
