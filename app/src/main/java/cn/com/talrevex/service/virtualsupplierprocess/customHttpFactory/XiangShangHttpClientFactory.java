/*
 * Defines a Spring bean named xiangShangHttpAsyncClient: a non-blocking HTTP client that Spring
 * starts after creation and closes on shutdown. It combines fixed timeouts, a pooled connection
 * manager that serves plain http and https with the JVM's default TLS setup, and a keep-alive rule
 * with a five-second default. The pool allows 100 connections in total and 20 per route.
 */
package cn.com.talrevex.service.virtualsupplierprocess.customHttpFactory;

import cn.com.talrevex.boot.exception.BizException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 象上游http配置
 */
@Configuration
public class XiangShangHttpClientFactory {

    private final static Logger LOGGER = LoggerFactory.getLogger(XiangShangHttpClientFactory.class);

    /**
     * 连接超时时间
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * 连接请求超时时间
     */
    private static final int DEFAULT_REQUEST_TIMEOUT = 3000;
    /**
     * 长连接默认保持时间
     */
    private static final int KEEPALIVE_TIMEOUT = 5000;
    /**
     * 读取数据超时时间
     */
    private static final int SOCKET_TIMEOUT = 10000;

    /**
     * 最大连接数
     */
    private static final int MAX_CONNECT = 100;
    /**
     * 每个路由基础的连接
     */
    private static final int MAX_ROUTE_CONNECT = 20;


    /**
     * Spring calls start after building the client, which the async client needs before it runs
     * requests, and calls close on shutdown to release the reactor and its pooled connections.
     */
    @Bean(initMethod = "start", destroyMethod = "close", name = "xiangShangHttpAsyncClient")
    public CloseableHttpAsyncClient xiangShangHttpAsyncClient() {
        // Times are in milliseconds: 10 s to connect, 3 s to wait for a pooled connection, and 10
        // s without data on a socket.
        RequestConfig config = RequestConfig.custom()
                //设置连接超时时间
                .setConnectTimeout(CONNECT_TIMEOUT)
                //设置从连接池获取连接的等待超时时间
                .setConnectionRequestTimeout(DEFAULT_REQUEST_TIMEOUT)
                //设置通过连接（网络socket或者管道）读取数据的timeout超时时间
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();

        return HttpAsyncClients.custom()
                //设置连接管理器
                .setConnectionManager(getConnectionManager())
                //设置连接参数
                .setDefaultRequestConfig(config)
                //最大连接数
                .setMaxConnTotal(MAX_CONNECT)
                //设置到某个路由的最大连接数，即每台主机的最大并行链接数
                .setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                //设置复用连接策略
                .setKeepAliveStrategy(getKeepAliveStrategy())
                .build();
    }

    /**
     * 获取连接管理器
     */
    private PoolingNHttpClientConnectionManager getConnectionManager() {
        // Any exception here, including the BizException thrown for a null context or a failure to
        // create the I/O reactor, is logged and turns into a null return.
        try {
            SSLContext sslContext = getSSLContext();
            if (sslContext == null) {
                throw new BizException("getConnectionManager failed, sslContext is null!!!");
            }
            // Requests with the http scheme go through without TLS, while https ones are wrapped
            // using the SSLContext.
            PoolingNHttpClientConnectionManager connectionManager = new PoolingNHttpClientConnectionManager(new DefaultConnectingIOReactor(),
                    RegistryBuilder.<SchemeIOSessionStrategy>create().register("http", NoopIOSessionStrategy.INSTANCE)
                            .register("https", new SSLIOSessionStrategy(sslContext)).build());
            // 连接池大小设在连接管理器上：builder的setMaxConnTotal/setMaxConnPerRoute只在没有连接管理器时生效
            connectionManager.setMaxTotal(MAX_CONNECT);
            connectionManager.setDefaultMaxPerRoute(MAX_ROUTE_CONNECT);
            return connectionManager;
        } catch (Exception e) {
            LOGGER.warn("", e);
        }
        return null;
    }

    private SSLContext getSSLContext() {
        SSLContext sslContext = null;
        try {
            // 使用JVM默认的信任库校验服务端证书
            sslContext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make TLS use the JVM defaults; a
            // failure here leaves sslContext null, which getConnectionManager rejects.
            sslContext.init(null, null, null);
        } catch (Exception e) {
            LOGGER.error("获取SSLContext异常", e);
        }
        return sslContext;
    }

    /**
     * 复用连接策略
     */
    private static DefaultConnectionKeepAliveStrategy getKeepAliveStrategy() {
        return new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                long duration = super.getKeepAliveDuration(response, context);
                // -1 means the response gave no Keep-Alive timeout. For example, Keep-Alive:
                // timeout=30 yields 30000 and is kept as is, while a missing header yields 5000.
                if (duration == -1) {
                    //默认设置，长连接保持时间五秒
                    return KEEPALIVE_TIMEOUT;
                }
                return duration;
            }
        };
    }

}
