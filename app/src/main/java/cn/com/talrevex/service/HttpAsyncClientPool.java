/*
 * Sends outbound HTTP requests through several Apache async clients, picked by app and request
 * type and throttled through ThreadPoolService. submit gives apps with a dedicated client to
 * submitCustom; others get the client for their RequestTypeEnum and run execute on
 * ThreadPoolService when it accepts work, otherwise they wait in latterQueue, which one background
 * thread drains onto slowHttpAsyncClient. execute drops blank or blacklisted hosts, counts the
 * request in runningStat under its queueKey, hands known-slow urls to SlowRequestHandler and flags
 * new ones by timing the client call. A CallbackProcesser forwards each outcome to the caller and
 * lowers the count.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.biz.credits.CgbBankApi;
import cn.com.talrevex.biz.credits.CiticBankApi;
import cn.com.talrevex.biz.credits.GangZhongLvApi;
import cn.com.talrevex.biz.credits.WjrcbApi;
import cn.com.talrevex.constant.hsbc.HsbcConfig;
import cn.com.talrevex.domain.RequestTypeEnum;
import cn.com.talrevex.tool.UrlUtils;
import cn.com.talrevex.wolf.utils.NumberUtils;
import cn.com.duibaboot.ext.autoconfigure.core.utils.CatUtils;
import cn.com.duibaboot.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;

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

import org.apache.commons.lang.StringUtils;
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

/**
 * Spring calls afterPropertiesSet after injection, which starts the drain loop, and destroy at
 * shutdown, which stops it.
 */
@Service
public class HttpAsyncClientPool implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(HttpAsyncClientPool.class);

    /**
     * 每个应用同时处理中的请求数上限，最大1000
     */
    public static final int MAX_APP_QUEUE = 1000;

    /**
     * Used only for requests taken from latterQueue by the drain loop, whatever client their
     * request type would have chosen.
     */
    @Resource(name = "slowHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient slowHttpAsyncClient;

    /**
     * Default client, used when the request type is null or neither VIRTUAL nor ADD_CREDITS.
     */
    @Resource(name = "httpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient httpAsyncClient;

    @Resource(name = "virtualHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient virtualHttpAsyncClient;

    @Resource(name = "addHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient addHttpAsyncClient;

    /**
     * One of the per-app clients returned by getCustomHttpClient; its checks run in a fixed order,
     * so an appId matching several checks gets the first match.
     */
    @Resource(name = "citicBankHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient citicBankHttpAsyncClient;

    @Resource(name = "wjrcbHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient wjrcbHttpAsyncClient;

    @Resource(name = "citicBankXiAnHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient citicBankXianHttpAsyncClient;

    /**
     * In-flight count per queueKey: raised in execute, lowered once per outcome in
     * CallbackProcesser. Entries are never removed, so keys whose count is back at zero stay in
     * the map.
     */
    private Map<String, AtomicInteger> runningStat = new ConcurrentHashMap<>();

    @Autowired
    private ThreadPoolService threadPoolService;

    /**
     * Runs execute for the one app group that submitCustom routes here, without asking
     * threadPoolService whether it can take work.
     */
    @Resource(name = "ctsExecutorService")
    private ExecutorService ctsExecutorService;

    @Resource(name = "ctsHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient ctsHttpAsyncClient;

    @Resource(name = "cgbHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient cgbHttpAsyncClient;

    /**
     * Used only by submitForXiangShang, which skips the per-app routing and latterQueue.
     */
    @Resource(name = "xiangShangHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient xiangShangHttpAsyncClient;

    @Resource(name = "hsbcHttpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient hsbcHttpAsyncClient;

    @Resource
    private HsbcConfig hsbcConfig;

    @Autowired
    private SlowRequestHandler slowRequestHandler;

    @Autowired
    private CiticBankApi citicBankApi;

    @Autowired
    private WjrcbApi wjrcbApi;

    @Autowired
    private GangZhongLvApi gangZhongLvApi;

    @Autowired
    private CgbBankApi cgbBankApi;

    /**
     * 线程池不能提交时，请求先放入此队列，等线程池空闲后用慢请求池处理
     */
    private static final int MAX_QUEUE_SIZE = 50000;

    /**
     * add throws IllegalStateException once 50000 entries are waiting; submit catches it and
     * cancels the caller's callback.
     */
    private final BlockingQueue<CallbackProcesser> latterQueue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);

    /**
     * Holds exactly one task, the drain loop; the TtlExecutors wrapper gives that task the
     * transmittable thread-local values of the thread that submitted it.
     */
    private final ExecutorService executorService = TtlExecutors.getTtlExecutorService(Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "LatterQueueProcess");
        }
    }));

    /**
     * volatile so the drain thread sees the false written by destroy.
     */
    private volatile boolean status = true;

    /**
     * Runs on a ThreadPoolService worker, the cts executor or the caller's own thread, depending
     * on the path that reached it.
     */
    private void execute(final String queueKey, HttpUriRequest request, FutureCallback<HttpResponse> callback, CloseableHttpAsyncClient httpClient) {
        CallbackProcesser process = null;
        try {
            // setHeader replaces any User-Agent the caller already set.
            request.setHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
            final String reqUrl = UrlUtils.buildUrl(request.getURI());
            // Cancels the caller's raw callback, not a CallbackProcesser, because runningStat has
            // not been raised yet and nothing must be lowered.
            if (StringUtils.isBlank(reqUrl) || slowRequestHandler.isBlackHost(reqUrl)) {
                log.info("{} is black host", reqUrl);
                // 不发送，回调取消，调用方不再等待
                callback.cancelled();
                return;
            }

            long startTime = System.currentTimeMillis();
            // Raised before any path that can give process an outcome, so each decrement in
            // CallbackProcesser has a matching increment.
            runningStat.computeIfAbsent(queueKey, k -> new AtomicInteger()).incrementAndGet();

            process = new CallbackProcesser(queueKey, request, callback);

            // 特殊处理的方法
            if (executeCustom(queueKey, request, httpClient, startTime, process)) {
                return;
            }

            //已经慢的请求放到后面队列处理
            if (slowRequestHandler.isSlow(reqUrl)) {
                log.info("url [{}], add to queue, appId={}", reqUrl, queueKey);
                slowRequestHandler.addQueue(process);
                return;
            }

            // The client's execute returns a future at once; the elapsed time below covers only
            // this call. Example: 2500 ms logs a warning and records the url as slow with 2500 /
            // 1000 = 2 seconds; 1500 ms only logs.
            httpClient.execute(request, process);
            long endTime = System.currentTimeMillis();
            long costTime = endTime - startTime;
            if (costTime > 1000) {
                log.warn("http get pool time > {} ms for {}, appId={}", costTime, request.getURI(), queueKey);
                if (costTime > 2000) {
                    slowRequestHandler.addSlow(reqUrl, (int) (costTime / 1000)); //超过2秒算慢
                }
            }


        } catch (Exception e) {
            log.error("execute:", e);
            if (e.getCause() != null) {
                log.error("cause:", e.getCause());
            }
            if (process != null) {
                process.failed(e);
            }
        }
    }

    // 中信银行及西安应用的请求直接用传入的httpClient执行
    private boolean executeCustom(String queueKey, HttpUriRequest request, CloseableHttpAsyncClient httpClient, long startTime, CallbackProcesser process) {
        // A queueKey that does not parse as a number becomes 0, which is then checked like any
        // appId.
        long appId = NumberUtils.parseLong(queueKey, 0);
        if (citicBankApi.isCiticBank(appId) || citicBankApi.isXiAnApp(appId)) {
            // Times the call the same way as execute, but never records the url as slow.
            httpClient.execute(request, process);
            long endTime = System.currentTimeMillis();
            long costTime = endTime - startTime;
            if (costTime > 1000) {
                log.warn("http get pool time > {} ms for {}, appId={}", costTime, request.getURI(), queueKey);
            }
            return true;
        }
        return false;
    }

    /**
     * Requests sent without a type are treated as SUB_CREDITS.
     */
    public void submit(final String queueKey, HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        submit(queueKey, request, callback, RequestTypeEnum.SUB_CREDITS);
    }

    /**
     * Runs on the thread pool when it has room, otherwise inline on the caller's thread; never
     * queued.
     */
    public void submitForXiangShang(final String queueKey, HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        if (threadPoolService.canSubmit()) {
            threadPoolService.submit(() -> execute(queueKey, request, callback, xiangShangHttpAsyncClient));
        } else {
            execute(queueKey, request, callback, xiangShangHttpAsyncClient);
        }
    }


    /**
     * 按请求类型提交请求，线程池已满时放入后续队列
     */
    public void submit(final String queueKey, HttpUriRequest request, FutureCallback<HttpResponse> callback, RequestTypeEnum requestType) {
        // Apps with a dedicated client return here, so they neither use the type-based clients nor
        // wait in latterQueue.
        if (submitCustom(queueKey, request, callback))
            return;

        final CloseableHttpAsyncClient httpClient = getCloseableHttpAsyncClient(requestType);

        // Queued entries later run on slowHttpAsyncClient, so the client chosen just above applies
        // only when the pool accepts the task now.
        if (threadPoolService.canSubmit()) {
            threadPoolService.submit(() -> execute(queueKey, request, callback, httpClient));
        } else {
            try {
                latterQueue.add(new CallbackProcesser(queueKey, request, callback));
            } catch (Exception e) {
                log.warn("latterQueue is temporarily full", e);
                // runningStat is untouched here, since execute never ran for this request.
                callback.cancelled();
            }
        }
    }

    private boolean submitCustom(final String queueKey, HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        Long appId = NumberUtils.parseLong(queueKey, 0L);
        CloseableHttpAsyncClient customHttpClient = getCustomHttpClient(appId);
        if (customHttpClient != null) {
            // That group always goes to ctsExecutorService; the other dedicated apps use the
            // thread pool when it has room, and otherwise run execute on the caller's thread.
            if (gangZhongLvApi.isGangZhongLv(appId)) {
                ctsExecutorService.submit(() -> {
                    execute(queueKey, request, callback, customHttpClient);
                });
            } else if (threadPoolService.canSubmit()) {
                threadPoolService.submit(() -> execute(queueKey, request, callback, customHttpClient));
            } else {
                execute(queueKey, request, callback, customHttpClient);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null when no check matches, which tells submitCustom to fall back to normal routing.
     */
    private CloseableHttpAsyncClient getCustomHttpClient(Long appId) {
        if (citicBankApi.isCiticBank(appId))
            return citicBankHttpAsyncClient;
        if (citicBankApi.isXiAnApp(appId))
            return citicBankXianHttpAsyncClient;
        if (wjrcbApi.isWjrcb(appId))
            return wjrcbHttpAsyncClient;
        if (gangZhongLvApi.isGangZhongLv(appId))
            return ctsHttpAsyncClient;
        if (cgbBankApi.isCgbBank(appId))
            return cgbHttpAsyncClient;
        if (hsbcConfig.isHsbcApp(appId))
            return hsbcHttpAsyncClient;
        return null;
    }

    /**
     * 根据请求类型选择不同的异步请求池
     */
    @NotNull
    private CloseableHttpAsyncClient getCloseableHttpAsyncClient(RequestTypeEnum requestType) {
        // Types are compared by code; with both checks false or a null type the default client
        // stays.
        CloseableHttpAsyncClient httpClient = httpAsyncClient;
        if (requestType != null && (requestType.getCode() == RequestTypeEnum.VIRTUAL.getCode())) {
            httpClient = virtualHttpAsyncClient;
        }
        if (requestType != null && (requestType.getCode() == RequestTypeEnum.ADD_CREDITS.getCode())) {
            httpClient = addHttpAsyncClient;
        }
        return httpClient;
    }

    /**
     * 根据应用正在处理的请求数判断是否可以提交请求
     */
    public boolean canSubmitToAppPool(String queueKey) {
        // A key never seen counts as 0. With the limit of 1000, a count of 999 returns true and
        // 1000 returns false.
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
     * Keeps only positive counts; the values put in the map are the live AtomicInteger objects, so
     * they keep changing after return.
     */
    public Map<String, Object> dumpDetail() {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, AtomicInteger> entry : runningStat.entrySet()) {
            if (entry.getValue().intValue() > 0) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        Map<String, Object> ret = new HashMap<>();
        ret.put("runningStat", map);

        return ret;
    }

    /**
     * Reads each counter in turn, so under concurrent traffic the sum is not a single
     * point-in-time total.
     */
    public int dumpSize() {
        int running = 0;
        for (AtomicInteger count : runningStat.values()) {
            running += count.get();
        }
        return running;
    }

    /**
     * Inner class so it can reach runningStat. Its callback methods assume execute already created
     * the queueKey entry; entries placed in latterQueue only carry the key, request and callback,
     * and the drain loop passes those back to execute.
     */
    public class CallbackProcesser implements FutureCallback<HttpResponse> {

        private FutureCallback<HttpResponse> callback;

        private String queueKey;

        private HttpUriRequest request;

        public CallbackProcesser(String queueKey, HttpUriRequest request, FutureCallback<HttpResponse> callback) {
            this.callback = callback;
            this.queueKey = queueKey;
            this.request = request;
        }

        @Override
        public void completed(final HttpResponse result) {
            try {
                CatUtils.executeInCatTransaction(() -> {
                    callback.completed(result);
                    return null;
                }, "AsyncHttp", "completed");
            } catch (Throwable te) {
                log.error("completed;", te);
            } finally {
                // In finally so the count drops even when the caller's callback throws, which is
                // logged rather than rethrown.
                runningStat.get(queueKey).decrementAndGet();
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
                runningStat.get(queueKey).decrementAndGet();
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
                runningStat.get(queueKey).decrementAndGet();
            }
        }

        /**
         * Read by the drain loop, which resubmits the request through execute.
         */
        public HttpUriRequest getRequest() {
            return request;
        }

        public String getQueueKey() {
            return queueKey;
        }
    }

    /**
     * status goes false first, so the loop exits on its next check after the interrupt.
     */
    @Override
    public void destroy() throws Exception {
        status = false;
        // 中断在空队列上等待的 take()，处理线程随之结束
        executorService.shutdownNow();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                while (status) {
                    try {
                        // While the pool is full, polls every 200 ms instead of taking, so queued
                        // entries stay in latterQueue.
                        if (!threadPoolService.canSubmit()) {
                            TimeUnit.MILLISECONDS.sleep(200);
                            continue;
                        }
                        CallbackProcesser callbackProcesser = latterQueue.take();
                        if (callbackProcesser == null) {
                            continue;
                        }
                        final String queueKey = callbackProcesser.getQueueKey();
                        final HttpUriRequest request = callbackProcesser.getRequest();
                        // Passes the caller's original callback, not the holder, so execute wraps
                        // it in a fresh CallbackProcesser.
                        final FutureCallback<HttpResponse> callback = callbackProcesser.callback;

                        threadPoolService.submit(new Runnable() {
                            @Override
                            public void run() {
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
