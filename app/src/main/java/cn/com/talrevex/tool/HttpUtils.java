/*
 * Holds one shared timeout configuration for Apache HttpClient requests and applies it on demand.
 */
package cn.com.talrevex.tool;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * http 请求的公共设置
 */
public class HttpUtils {

    /**
     * Built once and shared by every request; values are milliseconds, so 5000 means 5 seconds.
     */
    private static final RequestConfig TIME_OUT_CONFIG = RequestConfig.custom()
            .setConnectTimeout(5000)
            .setSocketTimeout(5000)
            .setConnectionRequestTimeout(1000)
            .build();

    private HttpUtils() {
    }

    /**
     * 给请求设置超时：连接 5s、读 5s、从连接池取连接 1s
     */
    public static void resetTimeOut(HttpRequestBase request) {
        // Replaces whatever config the request carried before.
        request.setConfig(TIME_OUT_CONFIG);
    }
}
