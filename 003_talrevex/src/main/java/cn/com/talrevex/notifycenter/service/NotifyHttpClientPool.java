/*
 * Wraps one shared Apache async HTTP client: 30-second connect, pool-wait and socket timeouts, at
 * most 1024 pooled connections in total and 128 per route, and a fallback keep-alive. Each submit
 * first replaces the client if it has stopped, then raises an in-flight counter for the request's
 * appId. It then executes the request through a wrapper callback that passes the outcome on and
 * lowers that counter however the exchange ends. The counters are written by submitting threads
 * and by the client's callback threads, which is why they are concurrent types; dumpDetail and
 * dumpSize read them.
 */
package cn.com.talrevex.notifycenter.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NotifyHttpClientPool {
    private final static Logger log = LoggerFactory.getLogger(NotifyHttpClientPool.class);
    public static final int CONNECT_TIMEOUT = 30000;
    /**
     * Used twice, in milliseconds: as the wait for a free pooled connection and as the keep-alive
     * fallback.
     */
    public static final int KEEPALIVE_TIMEOUT = 30000;
    public static final int SOCKET_TIMEOUT = 30000;

    public static final int MAX_CONNECT = 1024;
    public static final int MAX_ROUTE_CONNECT = 128;


    private CloseableHttpAsyncClient httpClient;

    /**
     * Entries are created on an app's first submit and never removed, so an idle app stays listed
     * with 0.
     */
    private Map<Long, AtomicInteger> runningStat = new ConcurrentHashMap<Long, AtomicInteger>();

    protected NotifyHttpClientPool() {
        httpClient = getAsyncHttpClient();
        httpClient.start();
    }


    /**
     * Builds a new client on every call without starting it; callers must call start() before
     * executing, as the constructor and submit do.
     */
    public CloseableHttpAsyncClient getAsyncHttpClient() {
        return HttpAsyncClients.custom()
                .setDefaultRequestConfig(getDefaultConfig())
                .setMaxConnTotal(MAX_CONNECT)
                .setMaxConnPerRoute(MAX_ROUTE_CONNECT)
                .setKeepAliveStrategy(getKeepAliveStrategy()).build();
    }

    protected RequestConfig getDefaultConfig() {
        return RequestConfig
                .custom().setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(KEEPALIVE_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
    }

    public DefaultConnectionKeepAliveStrategy getKeepAliveStrategy() {
        return new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // The default strategy returns -1 when the response has no Keep-Alive timeout,
                // meaning keep forever; this caps such connections at 30000 ms idle.
                long duration = super.getKeepAliveDuration(response, context);
                if (duration == -1) {
                    return KEEPALIVE_TIMEOUT;
                }
                return duration;
            }
        };
    }

    /**
     * Synchronized so two threads cannot both rebuild the client, or both create a counter for the
     * same new appId and lose one increment.
     */
    public synchronized void submit(Long appId, HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        if (!httpClient.isRunning()) {
            log.warn(this.getClass().getName() + " httpClient not running,restart it");
            CloseableHttpAsyncClient client = getAsyncHttpClient();
            client.start();
            httpClient = client;
        }

        // The counter is raised before execute so the wrapper's decrement always finds an entry; a
        // null appId makes ConcurrentHashMap throw NullPointerException here, before anything is
        // sent.
        AtomicInteger count = runningStat.get(appId);
        if (count == null) {
            count = new AtomicInteger(1);
            runningStat.put(appId, count);
        } else {
            count.incrementAndGet();
        }
        CallbackProcesser process = new CallbackProcesser(appId, request, callback);
        httpClient.execute(process.getRequest(), process);
    }
    
    /**
     * The live map is put, not a copy, so the counts are read when the JSON is serialized.
     */
    public JSONObject dumpDetail(){
    	JSONObject o = new JSONObject();
    	o.put("runningStat", runningStat);
    	return o;
    }
    
    /**
     * Example: app 1 with 3 running and app 2 with 0 gives 3; counters can move during the loop,
     * so the sum is not one atomic snapshot.
     */
    public int dumpSize(){
    	int total=0;
    	for(AtomicInteger stat : runningStat.values()){
    		total += stat.get();
    	}
    	return total;
    }

    class CallbackProcesser implements FutureCallback<HttpResponse> {

        private HttpUriRequest request;
        private FutureCallback<HttpResponse> callback;
        private Long appId;

        public CallbackProcesser(Long appId, HttpUriRequest request, FutureCallback<HttpResponse> callback) {
            this.request = request;
            this.callback = callback;
            this.appId = appId;
        }

        @Override
        public void completed(HttpResponse result) {
            // The finally block lowers the count even if the caller's callback throws.
            try {
                callback.completed(result);
            } finally {
                runningStat.get(appId).decrementAndGet();
            }
        }

        @Override
        public void failed(Exception ex) {
            try {
                callback.failed(ex);
            } finally {
                runningStat.get(appId).decrementAndGet();
            }
        }

        @Override
        public void cancelled() {
            try {
                callback.cancelled();
            } finally {
                runningStat.get(appId).decrementAndGet();
            }
        }

        public HttpUriRequest getRequest() {
            return request;
        }
    }
}
