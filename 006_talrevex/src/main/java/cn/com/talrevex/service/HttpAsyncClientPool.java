/*
 * Sends asynchronous HTTP requests on behalf of queue keys (appIds) and counts each key's requests
 * in flight. submit runs execute on ThreadPoolService when that pool has room. Otherwise it parks
 * the request in the bounded latterQueue, which a single background thread drains onto the slow
 * client once room returns. execute skips blacklisted hosts and hands slow hosts to
 * SlowRequestHandler. It also marks a host slow when handing its request to the client took over 2
 * seconds. CallbackProcesser wraps the caller's callback so each outcome runs in a CAT transaction
 * and lowers the key's count, which canSubmitToAppPool compares with MAX_APP_QUEUE.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.tool.UrlUtils;
import cn.com.duibaboot.ext.autoconfigure.core.utils.CatUtils;
import cn.com.duibaboot.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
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
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HttpAsyncClientPool implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(HttpAsyncClientPool.class);
    /**
     * Limit on in-flight requests per queue key; only canSubmitToAppPool reads it, and submit does
     * not check it.
     */
    public static final int MAX_APP_QUEUE = 600;

    /**
     * Requests drained from latterQueue are always sent through this client, whatever isVirtual
     * their caller passed.
     */
    @Resource(name = "slowHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient slowHttpAsyncClient;

    @Resource(name = "httpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient httpAsyncClient;

    @Resource(name = "virtualHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient virtualHttpAsyncClient;

    /**
     * In-flight count per queue key. execute raises it, and the one CallbackProcesser outcome
     * method that runs lowers it. The map is concurrent because worker, callback and drain threads
     * all touch it. Entries are never removed, so a key seen once keeps a counter, possibly at
     * zero.
     */
    private Map<String, AtomicInteger> runningStat = new ConcurrentHashMap<String, AtomicInteger>();
    @Autowired
    private ThreadPoolService threadPoolService;
    @Autowired
    private SlowRequestHandler slowRequestHandler;


    /**
     * Keeps the key and the request next to the caller's callback, so a request can be parked and
     * later executed, or handed to SlowRequestHandler. Its outcome methods call
     * runningStat.get(queueKey) without a null check, so they rely on execute having created the
     * counter first.
     */
    public class CallbackProcesser implements FutureCallback<HttpResponse> {
        private FutureCallback<HttpResponse> callback;
        private String queueKey;
        private HttpUriRequest request;

        public CallbackProcesser(String queueKey, HttpUriRequest request,
                                 FutureCallback<HttpResponse> callback) {
            this.callback = callback;
            this.queueKey = queueKey;
            this.request = request;
        }

        /**
         * The wrapped callback runs inside a CAT transaction. Anything it throws is logged rather
         * than passed back to the HTTP client, and the finally block lowers the count in every
         * case.
         */
        @Override
        public void completed(final HttpResponse result) {
            try {
                CatUtils.executeInCatTransaction(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        callback.completed(result);
                        return null;
                    }
                }, "AsyncHttp", "completed");
            } catch (Throwable te) {
                log.error("completed;", te);
            } finally {
                runningStat.get(queueKey).decrementAndGet();
            }
        }

        @Override
        public void failed(final Exception ex) {
            try {
                CatUtils.executeInCatTransaction(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        callback.failed(ex);
                        return null;
                    }
                }, "AsyncHttp", "failed");
            } catch (Throwable te) {
                log.error("failed;", te);
            } finally {
                runningStat.get(queueKey).decrementAndGet();
            }
        }

        @Override
        public void cancelled() {
            try {
                CatUtils.executeInCatTransaction(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        callback.cancelled();
                        return null;
                    }
                }, "AsyncHttp", "cancelled");
            } catch (Throwable te) {
                log.error("cancelled;", te);
            } finally {
                runningStat.get(queueKey).decrementAndGet();
            }
        }

        public HttpUriRequest getRequest() {
            return request;
        }

        public String getQueueKey() {
            return queueKey;
        }
    }

    /**
     * The count is raised before any other step so that every exit can be balanced by one
     * processor callback. A blacklisted host is cancelled and a slow host is queued without being
     * sent. Any other request goes to the given client, and the time taken to hand it over is
     * checked.
     */
    private void execute(final String queueKey, final HttpUriRequest request,
                         final FutureCallback<HttpResponse> callback, CloseableHttpAsyncClient httpAsncyClient) {
        CallbackProcesser process = null;
        try {
            long startTime = System.currentTimeMillis();
            runningStat.computeIfAbsent(queueKey, k -> new AtomicInteger()).incrementAndGet();
            // setHeader replaces any User-Agent the caller set, so every request goes out with
            // this mobile Safari value.
            request.setHeader("User-Agent",
                    "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
            process = new CallbackProcesser(queueKey, request, callback);
            String reqUrl = UrlUtils.buildUrl(request.getURI());
            // A blacklisted host is not sent: the processor cancels, so the count comes down too.
            if (slowRequestHandler.isBlackHost(reqUrl)) {
                log.info("{} is black host", reqUrl);
                process.cancelled();
                return;
            }
            // The request is not sent here and no callback runs, so its count stays raised after
            // this return.
            if (slowRequestHandler.isSlow(reqUrl)) {
                log.info("url [{}], add to queue, appId={}", reqUrl, queueKey);
                slowRequestHandler.addQueue(process);
                return;
            }
            httpAsncyClient.execute(request, process);
            long endTime = System.currentTimeMillis();
            long costTime = endTime - startTime;
            // startTime covers the work from the top of execute up to the client accepting the
            // request. For example, 1500 ms only logs a warning, while 2750 ms also records the
            // host as slow with (int)(2750/1000) = 2 seconds.
            if (costTime > 1000) {
                log.warn("http get pool time > {} ms for {}, appId={}", costTime, request.getURI(), queueKey);
                if (costTime > 2000) {
                    slowRequestHandler.addSlow(reqUrl, (int) (costTime / 1000));
                }
            }

        } catch (Exception e) {
            // Once the processor exists the failure goes through it, so the count comes down again.
            if (process != null) {
                process.failed(e);
            } else {
                // Without a processor the caller's own callback receives the failure directly,
                // outside a CAT transaction.
                callback.failed(e);
            }
            log.error("execute:", e);
        }
    }

    /**
     * Sends through the default client, as a non-virtual request.
     */
    public void submit(final String queueKey, final HttpUriRequest request,
                       final FutureCallback<HttpResponse> callback) {
        this.submit(queueKey, request, callback, false);
    }

    /**
     * @param queueKey   http connect pool key
     * @param request    request
     * @param callback   response callback
     * @param isVirtual  是不是处理劵请求 true:是,false:否
     */
    public void submit(final String queueKey, final HttpUriRequest request,
                       final FutureCallback<HttpResponse> callback, boolean isVirtual) {

        // The client is chosen on the caller's thread, but only the direct path uses it; the
        // parked path below later uses slowHttpAsyncClient.
        final CloseableHttpAsyncClient httpClient = getCloseableHttpAsyncClient(isVirtual);

        if (threadPoolService.canSubmit()) {
            threadPoolService.submit(new Runnable() {
                @Override
                public void run() {
                    execute(queueKey, request, callback, httpClient);
                }
            });
        } else {
            try {
                // add on the bounded LinkedBlockingQueue throws IllegalStateException once
                // MAX_QUEUE_SIZE entries are waiting. The caller is then cancelled directly, and
                // nothing was counted because only execute raises the count.
                latterQueue.add(new CallbackProcesser(queueKey, request, callback));
            } catch (IllegalStateException e) {
                log.warn("latterQueue is temporarily full", e);
                callback.cancelled();
            }
        }
    }

    @NotNull
    private CloseableHttpAsyncClient getCloseableHttpAsyncClient(boolean isVirtual) {
        CloseableHttpAsyncClient httpClient = httpAsyncClient;
        if (isVirtual) {
            httpClient = virtualHttpAsyncClient;
        }
        return httpClient;
    }

    /**
     * 判断http请求体是否可以submit到http请求池
     *
     * @param queueKey appId
     * @return result of bool
     */
    public boolean canSubmitToAppPool(String queueKey) {
        // A key with no counter yet counts as zero. For example, 599 in flight returns true and
        // 600 returns false.
        int queueCount = 0;
        AtomicInteger running = runningStat.get(queueKey);
        if (running != null) {
            queueCount = running.intValue();
        }

        if (queueCount < MAX_APP_QUEUE) {
            return true;
        }
        return false;
    }

    /**
     * Lists only keys with a positive count. The values are the live AtomicInteger objects, so
     * they keep changing after the map is returned.
     */
    public Map<String, Object> dumpDetail() {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, AtomicInteger> entry : runningStat.entrySet()) {
            if (entry.getValue().intValue() > 0) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("runningStat", map);
        return ret;
    }

    /**
     * Sums the counters one by one, so the total is not an atomic snapshot while requests
     * complete.
     */
    public int dumpSize() {
        int running = 0;
        for (AtomicInteger a : runningStat.values()) {
            running += a.get();
        }
        return running;
    }

    private static final int MAX_QUEUE_SIZE = 50000;
    /**
     * Holds requests that arrived while ThreadPoolService had no room; its capacity is
     * MAX_QUEUE_SIZE.
     */
    private final BlockingQueue<CallbackProcesser> latterQueue = new LinkedBlockingQueue<CallbackProcesser>(MAX_QUEUE_SIZE);
    /**
     * The single named drain thread is wrapped by TtlExecutors, so transmittable thread-local
     * values are carried from the thread that hands it the task.
     */
    private final ExecutorService executorService = TtlExecutors.getTtlExecutorService(Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "LatterQueueProcess");
        }
    }));
    /**
     * volatile so that the drain thread sees the false written by destroy.
     */
    private volatile boolean status = true;

    @Override
    public void destroy() throws Exception {
        // shutdownNow() interrupts the drain thread, also in a take() on the empty queue; the loop
        // then ends as it checks status.
        status = false;
        executorService.shutdownNow();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Starts the drain loop once the bean's dependencies are injected, because the loop needs
        // threadPoolService.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                while (status) {
                    try {
                        // While the pool is full the loop sleeps 200 ms and checks again, instead
                        // of taking an entry it could not submit. Once there is room, take blocks
                        // until a request is queued.
                        if (!threadPoolService.canSubmit()) {
                            TimeUnit.MILLISECONDS.sleep(200);
                            continue;
                        }
                        CallbackProcesser callbackProcesser = latterQueue.take();
                        if (null == callbackProcesser) {
                            continue;
                        }
                        final String queueKey = callbackProcesser.getQueueKey();
                        final HttpUriRequest request = callbackProcesser.getRequest();
                        final FutureCallback<HttpResponse> callback = callbackProcesser.callback;
                        threadPoolService.submit(new Runnable() {
                            @Override
                            public void run() {
                                // Drained requests always use the slow client, which keeps their
                                // connections apart from the main pool.
                                execute(queueKey, request, callback, slowHttpAsyncClient);
                            }
                        });
                    } catch (InterruptedException e) {
                        log.warn("Interrupted", e);
                    } catch (Exception e) {
                        log.warn("", e);
                    }
                }


            }
        });
    }
}
