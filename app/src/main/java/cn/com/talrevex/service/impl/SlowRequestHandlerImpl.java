/*
 * Keeps per-URL counts of slow responses, answers whether a URL now counts as slow, and drains two
 * bounded queues of deferred callbacks, notify and credits, by resubmitting them on a shared async
 * HTTP client. addSlow feeds two expiring Guava caches that isSlow reads, and addQueue parks
 * callbacks that the workers later send. afterPropertiesSet must run before anything is drained:
 * it starts one worker per queue, each blocking in take until an item arrives, and destroy stops
 * them. isBlackHost separately checks a URL against a comma-separated prefix list from
 * configuration.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.config.BlackHostConfig;
import cn.com.talrevex.notifycenter.service.NotifyHttpClientPool;
import cn.com.talrevex.service.HttpAsyncClientPool;
import cn.com.talrevex.service.SlowRequestHandler;
import cn.com.duibaboot.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;

import com.alibaba.ttl.threadpool.TtlExecutors;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SlowRequestHandlerImpl implements SlowRequestHandler, InitializingBean, DisposableBean {
    private final static Logger log = LoggerFactory.getLogger(NotifyHttpClientPool.class);

    /**
     * 使用guava cache作为queue中存放的request的缓存
     * 20秒内超过1次 放入慢请求队列
     * 30秒内超过3次 放入慢请求队列
     */
    private static volatile Cache<String, AtomicLong> urlCache1 = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(20, TimeUnit.SECONDS)
            .build();

    /**
     * Delays below 4 are counted here, with a 30-second window and a threshold of 3 in isSlow.
     * Expiry runs from the put that created the entry, since incrementing the AtomicLong is not a
     * cache write: reports at 0s, 10s and 25s make the URL slow until 30s, when the entry vanishes
     * and counting restarts. Either cache may also evict entries beyond 1000 URLs, which resets
     * those counts.
     */
    private static volatile Cache<String, AtomicLong> urlCache2 = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build();

    private final static int MAX_SIZE = 50000;

    /**
     * Each queue is bounded by MAX_SIZE; a full queue makes addQueue throw rather than block.
     */
    private final BlockingQueue<NotifyHttpClientPool.CallbackProcesser> notifySlowRequestQueue = new LinkedBlockingQueue(MAX_SIZE);
    private final BlockingQueue<HttpAsyncClientPool.CallbackProcesser> creditsSlowRequestQueue = new LinkedBlockingQueue(MAX_SIZE);
    /**
     * Two threads, one for each endless loop started in afterPropertiesSet; the TTL wrapper
     * carries transmittable thread-local values from the submitting thread into the tasks.
     */
    private final ExecutorService executorService = TtlExecutors.getTtlExecutorService(Executors.newFixedThreadPool(2,
            new ThreadFactory() {
                private int count = 1;

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "SlowRequest-" + (count++));
                }
            }));
    /**
     * Volatile so the worker loops see the write from destroy without locking.
     */
    private volatile boolean isWork = true;

    @Resource(name = "httpAsyncClient")
    @CanAccessInsideNetwork
    private CloseableHttpAsyncClient httpClient;

    private final long logSlowReqRtVal = 1000L;

    @Autowired
    private BlackHostConfig blackHostConfig;


    @Override
    public boolean isSlow(String url) {
        AtomicLong val1 = urlCache1.getIfPresent(url);
        if (val1 != null) {
            // 20秒内超过了1次，进入慢请求队列
            if (val1.get() >= 1) {
                return true;
            }
        }
        AtomicLong val2 = urlCache2.getIfPresent(url);
        if (val2 != null) {
            // 30秒内超过了3次，进入慢请求队列
            if (val2.get() >= 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * synchronized makes read-then-put atomic: without it, two callers that both see null would
     * each put a fresh AtomicLong(1) and one count would be lost. A delay of 4 or more counts
     * toward urlCache1, so one such report marks the URL slow for 20 seconds.
     */
    @Override
    public synchronized void addSlow(String url, int delay) {
        if (delay >= 4) {
            AtomicLong val1 = urlCache1.getIfPresent(url);
            if (val1 != null) {
                val1.incrementAndGet();
            } else {
                urlCache1.put(url, new AtomicLong(1L));
            }
        } else {
            AtomicLong val2 = urlCache2.getIfPresent(url);
            if (val2 != null) {
                val2.incrementAndGet();
            } else {
                urlCache2.put(url, new AtomicLong(1L));
            }
        }

    }

    @Override
    public boolean addQueue(final NotifyHttpClientPool.CallbackProcesser callbackProcesser) {
        // The size check only logs; LinkedBlockingQueue.add itself throws IllegalStateException
        // when MAX_SIZE items are already held, so a full queue shows up as an exception and never
        // as false.
        if (notifySlowRequestQueue.size() >= MAX_SIZE) {
            log.warn("notify slow queue size exceeds {}", MAX_SIZE);
        }
        return notifySlowRequestQueue.add(callbackProcesser);
    }

    @Override
    public boolean addQueue(final HttpAsyncClientPool.CallbackProcesser callbackProcesser) {
        if (creditsSlowRequestQueue.size() >= MAX_SIZE) {
            log.warn("credits slow queue size exceeds {}", MAX_SIZE);
        }
        return creditsSlowRequestQueue.add(callbackProcesser);
    }

    public void sendNotifyMsg() {
        final NotifyHttpClientPool.CallbackProcesser processer;
        try {
            // take blocks until a callback is queued; an interrupt, such as the one shutdownNow
            // sends, ends this call and the worker loop then rechecks isWork.
            processer = notifySlowRequestQueue.take();
        } catch (InterruptedException e) {
            log.warn("", e);
            return;
        }

        if (processer == null) {
            return;
        }

        long startTime = System.currentTimeMillis();
        /*
        这里使用的是execute(HttpUriRequest request, FutureCallback<HttpResponse> callback)接口
        意味着，将网络请求的结果，通过回调的方式，传给callback
         */
        httpClient.execute(processer.getRequest(), processer);
        // The cost covers only submitting the request, because the async execute returns a Future
        // at once and the response reaches the callback on the client's own threads.
        long cost = System.currentTimeMillis() - startTime;
        if (cost > logSlowReqRtVal) {
            log.warn("slow queue execute cost {}ms, host={}, appId={}", cost, processer.getRequest().getURI().getHost(), processer.getAppId());
        }
    }

    public void sendCreditsMsg() {
        final HttpAsyncClientPool.CallbackProcesser processer;
        try {
            processer = creditsSlowRequestQueue.take();
        } catch (InterruptedException e) {
            log.warn("", e);
            return;
        }

        if (processer == null) {
            return;
        }

        long startTime = System.currentTimeMillis();
        /*
        这里使用的是execute(HttpUriRequest request, FutureCallback<HttpResponse> callback)接口
        意味着，将网络请求的结果，通过回调的方式，传给callback
         */
        httpClient.execute(processer.getRequest(), processer);
        long cost = System.currentTimeMillis() - startTime;
        if (cost > logSlowReqRtVal) {
            log.warn("slow queue execute cost {}ms, host={}, key={}", cost, processer.getRequest().getURI().getHost(), processer.getQueueKey());
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Each loop catches every Exception so one failing send does not end the worker; the two
        // loops need separate threads because each blocks in take on its own queue.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                while (isWork) {
                    // 发送一条慢请求
                    try {
                        sendNotifyMsg();
                    } catch (Exception e) {
                        log.warn("sendNotifyMsg failed", e);
                    }
                }
            }
        });
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                while (isWork) {
                    // 发送一条慢请求
                    try {
                        sendCreditsMsg();
                    } catch (Exception e) {
                        log.warn("sendCreditsMsg failed", e);
                    }
                }
            }
        });
    }

    @Override
    public void destroy() throws Exception {
        // shutdownNow interrupts the workers, also one blocked in take on an empty queue; each
        // then sees isWork as false and leaves.
        isWork = false;
        executorService.shutdownNow();
    }

    @Override
    public boolean isBlackHost(String urlPath) {
        String blackHostCfg = blackHostConfig.getBlackHostConfig();
        // A null or blank config means no prefix is blocked.
        if (StringUtils.isBlank(blackHostCfg)) {
            return false;
        }
        List<String> blackHostList = Arrays.asList(blackHostCfg.trim().split(","));
        for(String blackHost : blackHostList){
            if (urlPath.startsWith(blackHost)) {
                return true;
            }
        }

        return false;
    }
}
