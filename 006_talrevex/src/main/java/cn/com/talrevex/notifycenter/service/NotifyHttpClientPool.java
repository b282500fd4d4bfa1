/*
 * Sends asynchronous HTTP notification requests and counts the requests in flight for each appId.
 * submit either hands execute to threadPoolService, when the pool says it can take work, or parks
 * the request in a bounded queue. A single background thread, started in afterPropertiesSet,
 * drains that queue whenever the pool frees up and sends those requests through the slow client.
 * execute sets a fixed User-Agent, applies slowRequestHandler's black-host and slow-URL checks,
 * and wraps the caller's callback in CallbackProcesser. That wrapper runs each outcome in a Cat
 * transaction and lowers the counter. destroy stops the drain loop.
 */
package cn.com.talrevex.notifycenter.service;

import cn.com.talrevex.service.SlowRequestHandler;
import cn.com.talrevex.service.ThreadPoolService;
import cn.com.talrevex.tool.UrlUtils;
import cn.com.duibaboot.ext.autoconfigure.core.utils.CatUtils;
import cn.com.duibaboot.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotifyHttpClientPool implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(NotifyHttpClientPool.class);


    /**
     * Client for requests dispatched straight from submit; deferred requests use
     * slowHttpAsyncNotifyClient instead.
     */
    @Resource(name = "httpAsyncNotifyClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient httpClient;
    @Resource(name = "slowHttpAsyncNotifyClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient slowHttpAsyncNotifyClient;

    /**
     * In-flight count per appId: raised in execute, lowered by each CallbackProcesser outcome.
     * Nothing here removes entries, so an idle app keeps a zero counter.
     */
    private Map<Long, AtomicInteger> runningStat = new ConcurrentHashMap<>();

    @Autowired
    private ThreadPoolService threadPoolService;
    @Autowired
    private SlowRequestHandler slowRequestHandler;

    /**
     * Holds requests that arrived while threadPoolService could not accept work; at 50000 entries
     * submit cancels the callback instead.
     */
    private final BlockingQueue<CallbackProcesser> latterNotifyQueue = new LinkedBlockingQueue<>(50000);
    /**
     * One thread runs the drain loop; the TtlExecutors wrapper carries TransmittableThreadLocal
     * values from the thread that submits the loop.
     */
    private final ExecutorService executorService = TtlExecutors.getTtlExecutorService(Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "LatterNotifyQueueProcess");
        }
    }));
    /**
     * The drain loop checks this on every pass; volatile so the loop thread sees the write made in
     * destroy.
     */
    private volatile boolean started = true;

    /**
     * A black host is cancelled. A slow URL goes to slowRequestHandler's queue. Any exception is
     * passed to failed, through the processor once it exists.
     */
    private void execute(Long appId, HttpUriRequest request, FutureCallback<HttpResponse> callback,
                         CloseableHttpAsyncClient httpClient) {
        CallbackProcesser process = null;
        try {
            // The counter is raised before any check, and the processor's completed, failed and
            // cancelled each lower it. This is why the black-host branch goes through
            // process.cancelled rather than the raw callback.
            long start = System.currentTimeMillis();
            runningStat.computeIfAbsent(appId, k -> new AtomicInteger()).incrementAndGet();
            //设置固定的ua
            request.setHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) " +
                    "AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
            process = new CallbackProcesser(appId, request, callback);

            // The URL rebuilt from the request URI is the key for the black-host and slow checks
            // and for addSlow below.
            String reqUrl = UrlUtils.buildUrl(request.getURI());
            if (slowRequestHandler.isBlackHost(reqUrl)) {
                log.info("{} is black host", reqUrl);
                process.cancelled();
                return;
            }
            //慢请求放入队列处理
            if (slowRequestHandler.isSlow(reqUrl)) {
                log.info("url [{}], add to queue, appId={}", reqUrl, appId);
                // The processor, with its callback and pending counter, now belongs to
                // slowRequestHandler; nothing is sent here.
                slowRequestHandler.addQueue(process);
                return;
            }

            // The async client returns once the request is handed off; the response reaches
            // process later on the client's threads.
            httpClient.execute(process.getRequest(), process);
            long end = System.currentTimeMillis();
            // cost covers only the hand-off, not the response. Example: 2500 ms logs a warning and
            // records the URL as slow with 2500 / 1000 = 2; 1500 ms only logs.
            long cost = (end - start);
            if (cost > 1000L) { //发起请求超过1s的记录日志
                log.warn("notify httpClent.execute > {}ms, url={}, appId={}", cost, reqUrl, appId);
                if (cost > 2000L) {
                    //已超过2s判定为慢请求
                    slowRequestHandler.addSlow(reqUrl, (int) (cost / 1000));
                }
            }
        } catch (Exception e) {
            // Once the processor exists, failing through it also lowers the appId counter; before
            // that only the caller's callback is told.
            if (process != null) {
                process.failed(e);
            } else {
                callback.failed(e);
            }
            log.error("execute:", e);
        }
    }

    /**
     * Dispatches at once on threadPoolService with the regular client, or defers to
     * latterNotifyQueue when the pool reports it is full.
     */
    public void submit(final Long appId, final HttpUriRequest request, final FutureCallback<HttpResponse> callback) {
        if (threadPoolService.canSubmit()) {
            threadPoolService.submit(new Runnable() {
                @Override
                public void run() {
                    NotifyHttpClientPool.this.execute(appId, request, callback, NotifyHttpClientPool.this.httpClient);
                }
            });
        } else {
            try {
                // add throws IllegalStateException when all 50000 slots are taken. The callback is
                // then cancelled directly, and runningStat is not touched.
                latterNotifyQueue.add(new CallbackProcesser(appId, request, callback));
            } catch (IllegalStateException e) {
                log.warn("latterNotifyQueue is temporarily full", e);
                callback.cancelled();
            }
        }

    }

    /**
     * Lists only appIds with requests in flight; zero counters kept in runningStat are skipped.
     */
    public JSONObject dumpDetail() {
        Map<Long, Object> map = new HashMap<>();
        for (Map.Entry<Long, AtomicInteger> entry : runningStat.entrySet()) {
            if (entry.getValue().intValue() > 0) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        JSONObject result = new JSONObject();
        result.put("runningStat", map);
        return result;
    }

    /**
     * Sums every counter, giving the total number of requests in flight across all apps.
     */
    public int dumpSize() {
        int total = 0;
        for (AtomicInteger count : runningStat.values()) {
            total += count.get();
        }
        return total;
    }

    /**
     * Outcome methods call runningStat.get(appId) and so need the entry that execute creates.
     * Processors built in submit only carry the appId, request and callback to the drain loop.
     */
    public class CallbackProcesser implements FutureCallback<HttpResponse> {

        private HttpUriRequest request;
        private FutureCallback<HttpResponse> callback;
        private Long appId;

        public CallbackProcesser(Long appId, HttpUriRequest request, FutureCallback<HttpResponse> callback) {
            this.request = request;
            this.callback = callback;
            this.appId = appId;
        }

        @Override
        public void completed(final HttpResponse result) {
            // Exceptions from the callback are logged and swallowed, so the finally block still
            // lowers the counter. failed and cancelled follow the same shape.
            try {
                CatUtils.executeInCatTransaction(() -> {
                    callback.completed(result);
                    return null;
                }, "AsyncHttp", "completed");
            } catch (Throwable te) {
                log.error("completed;", te);
            } finally {
                runningStat.get(appId).decrementAndGet();
            }

        }

        @Override
        public void failed(final Exception ex) {
            try {
                CatUtils.executeInCatTransaction(() -> {
                    callback.failed(ex);
                    return null;
                }, "AsyncHttp", "failed");
            } catch (Throwable te) {
                log.error("failed;", te);
            } finally {
                runningStat.get(appId).decrementAndGet();
            }
        }

        @Override
        public void cancelled() {
            try {
                CatUtils.executeInCatTransaction(() -> {
                    callback.cancelled();
                    return null;
                }, "AsyncHttp", "cancelled");
            } catch (Throwable te) {
                log.error("cancelled;", te);
            } finally {
                runningStat.get(appId).decrementAndGet();
            }
        }

        public HttpUriRequest getRequest() {
            return request;
        }

        public Long getAppId() {
            return appId;
        }

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        //使用单个线程轮询消费延后通知队列
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                while (started) {
                    try {
                        if (!threadPoolService.canSubmit()) {
                            TimeUnit.MILLISECONDS.sleep(200);
                            continue;
                        }
                        // Waits here while the queue is empty; the shutdownNow in destroy
                        // interrupts this wait.
                        final CallbackProcesser callbackProcesser = latterNotifyQueue.take();
                        final Long appId = callbackProcesser.getAppId();
                        final HttpUriRequest request = callbackProcesser.getRequest();
                        final FutureCallback<HttpResponse> callback = callbackProcesser.callback;
                        threadPoolService.submit(new Runnable() {
                            @Override
                            public void run() {
                                // Deferred requests pass through execute again, so the black-host
                                // and slow checks still apply, but they use the slow client.
                                NotifyHttpClientPool.this.execute(appId, request, callback, slowHttpAsyncNotifyClient);
                            }
                        });
                    } catch (InterruptedException e) {
                        // Catching the interrupt does not end the loop; it exits only because
                        // destroy has already set started to false.
                        log.warn("Interrupted", e);
                    } catch (Exception e) {
                        log.warn("", e);
                    }
                }
            }
        });
    }

    @Override
    public void destroy() throws Exception {
        // The loop ends after its current pass. shutdownNow interrupts it, also in a take on the
        // empty queue, and accepts no new tasks.
        started = false;
        executorService.shutdownNow();
    }

}
