/*
 * Dispatches asynchronous HTTP notification requests for app ids. submit sends apps matched by the
 * bank checks to their own clients. Other requests go to ThreadPoolService when it has room, and
 * are otherwise parked in a bounded queue. A single background thread, started in
 * afterPropertiesSet, drains that queue through the slow client. execute drops blank or
 * blacklisted URLs, counts running requests per app in runningStat, and wraps the caller's
 * callback in CallbackProcesser, whose completion paths lower that count. Slow URLs go to
 * SlowRequestHandler's queue, and submissions taking over two seconds mark their URL as slow.
 */
package cn.com.talrevex.notifycenter.service;

import cn.com.talrevex.biz.credits.CiticBankApi;
import cn.com.talrevex.biz.credits.DongguanBankApi;
import cn.com.talrevex.biz.credits.HuaweiApi;
import cn.com.talrevex.biz.credits.WjrcbApi;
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

import org.apache.commons.lang.StringUtils;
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
public class NotifyHttpClientPool implements InitializingBean,DisposableBean {
	
	private static final Logger log =  LoggerFactory.getLogger(NotifyHttpClientPool.class);

	@Resource(name = "httpAsyncNotifyClient")
	@CanAccessInsideNetwork
	private CloseableHttpAsyncClient httpClient;

	@Resource(name = "citicBankHttpAsyncNotifyClient")
	@CanAccessInsideNetwork
	private CloseableHttpAsyncClient citicBankHttpAsyncNotifyClient;

	@Resource(name = "citicBankXiAnHttpAsyncNotifyClient")
	@CanAccessInsideNetwork
	private CloseableHttpAsyncClient citicBankXiAnHttpAsyncNotifyClient;

	@Resource(name = "wjrcbHttpAsyncNotifyClient")
	@CanAccessInsideNetwork
	private CloseableHttpAsyncClient wjrcbHttpAsyncNotifyClient;

	@Resource(name = "slowHttpAsyncNotifyClient")
	@CanAccessInsideNetwork
	private CloseableHttpAsyncClient slowHttpAsyncNotifyClient;
	
	/**
	 * Running requests per app id: raised in execute, lowered once by whichever CallbackProcesser
	 * path ends the request, and read by dumpSize and dumpDetail.
	 */
	private Map<Long, AtomicInteger> runningStat = new ConcurrentHashMap<Long, AtomicInteger>();

	@Autowired
	private ThreadPoolService threadPoolService;

	@Autowired
	private SlowRequestHandler slowRequestHandler;

	@Autowired
	private CiticBankApi citicBankApi;

	@Autowired
	private WjrcbApi wjrcbApi;

	@Autowired
	private DongguanBankApi dongguanBankApi;

	@Autowired
	private HuaweiApi huaweiApi;

	/**
	 * Holds requests that could not be submitted; add throws IllegalStateException once 50000 are
	 * held, and submit turns that into a cancel.
	 */
	private final BlockingQueue<CallbackProcesser> latterNotifyQueue = new LinkedBlockingQueue<CallbackProcesser>(50000);

	/**
	 * Single named thread, wrapped by TtlExecutors so TransmittableThreadLocal values carry over;
	 * it runs only the drain loop.
	 */
	private final ExecutorService executorService = TtlExecutors.getTtlExecutorService(Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "LatterNotifyQueueProcess");
		}
	}));

	/**
	 * Volatile so the drain thread sees the write made by destroy.
	 */
	private volatile boolean started = true;

	private void execute(final Long appId,final HttpUriRequest request,final FutureCallback<HttpResponse> callback, final CloseableHttpAsyncClient httpClient) {
		CallbackProcesser process = null;
		try {
			// setHeader replaces any User-Agent the caller set with this fixed mobile one.
			request.setHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
			String reqUrl = UrlUtils.buildUrl(request.getURI());
			// A blank or blacklisted URL returns here before counting or dispatch, and the
			// callback is cancelled.
			if (StringUtils.isBlank(reqUrl) || slowRequestHandler.isBlackHost(reqUrl)) {
				log.info("{} is black host", reqUrl);
				callback.cancelled();
				return;
			}
			long startTime = System.currentTimeMillis();
			// The counter is raised only after the URL filter, so the early cancel above is never
			// counted; computeIfAbsent creates the counter atomically for an app's first request.
			runningStat.computeIfAbsent(appId, k -> new AtomicInteger()).incrementAndGet();

			process = new CallbackProcesser(appId, request, callback);
			// CITIC or Xi'an apps are sent right away and skip the slow-URL check and slow
			// marking.
			if (executeCustom(appId, httpClient, startTime, process, reqUrl)) return;
			// For a slow URL the count stays raised, since only the processor's callbacks lower
			// it.
			if (slowRequestHandler.isSlow(reqUrl)) {
				log.info("url [{}], add to queue, appId={}", reqUrl, appId);
				slowRequestHandler.addQueue(process);
				return;
			}
			httpClient.execute(process.getRequest(), process);
			long endTime=System.currentTimeMillis();
			long costTime=endTime-startTime;
			// Example: a 2500 ms submit logs a warning and calls addSlow(reqUrl, 2), because 2500
			// / 1000 is 2 in integer division; a 1500 ms submit only warns.
			if(costTime>1000) {
				log.warn("notify httpClent.execute > {}ms, url={}, appId={}", costTime, reqUrl, appId);
				if (costTime > 2000) {
					slowRequestHandler.addSlow(reqUrl, (int) (costTime / 1000));
				}
			}
		}catch(Exception e){
			// Once counted, the failure goes through the processor, so the count comes down again.
			if (process != null) {
				process.failed(e);
			} else {
				callback.failed(e);
			}
			log.error("execute:",e);
		}
	}

	/**
	 * Returns true once it has dispatched for a matched app; its timing is only logged, never used
	 * to mark the URL slow.
	 */
	private boolean executeCustom(Long appId, CloseableHttpAsyncClient httpClient, long startTime, CallbackProcesser process, String reqUrl) {
		if (citicBankApi.isCiticBank(appId) || citicBankApi.isXiAnApp(appId)) {
			httpClient.execute(process.getRequest(), process);
			long costTime=System.currentTimeMillis() -startTime;
			if(costTime>1000) {
				log.warn("notify httpClent.execute > {}ms, url={}, appId={}", costTime, reqUrl, appId);
			}
			return true;
		}
		return false;
	}


	/**
	 * Order: first a dedicated client, then the shared pool with the default client, and last the
	 * later queue.
	 */
	public void submit(final Long appId,final HttpUriRequest request, final FutureCallback<HttpResponse> callback) {
		if (submitCustom(appId, request, callback)) return;
		if (threadPoolService.canSubmit()) {
			threadPoolService.submit(new Runnable() {
				@Override
				public void run() {
					execute(appId, request, callback, httpClient);
				}
			});
		} else {
			try {
				// The queued processor only carries its three values; the drain loop unwraps them
				// and execute builds a new processor, so the queued object never touches
				// runningStat.
				latterNotifyQueue.add(new CallbackProcesser(appId, request, callback));
			} catch (IllegalStateException e) {
				log.warn("latterNotifyQueue is temporarily full", e);
				callback.cancelled();
			}
		}
	}

	/**
	 * When the pool is full, requests for a dedicated client run execute on the calling thread
	 * rather than being queued.
	 */
	private boolean submitCustom(Long appId, HttpUriRequest request, FutureCallback<HttpResponse> callback) {
		CloseableHttpAsyncClient customHttpClient = getCustomHttpClient(appId);
		if (customHttpClient != null) {
			if (threadPoolService.canSubmit()) {
				threadPoolService.submit(() -> execute(appId, request, callback, customHttpClient));
			} else {
				execute(appId, request, callback, customHttpClient);
			}
			return true;
		}
		return false;
	}

	/**
	 * The checks run in order, so an app matching more than one gets the first match's client;
	 * null means the default path.
	 */
	private CloseableHttpAsyncClient getCustomHttpClient(Long appId) {
		if (citicBankApi.isCiticBank(appId)) {
			return citicBankHttpAsyncNotifyClient;
		} else if (citicBankApi.isXiAnApp(appId)) {
			return citicBankXiAnHttpAsyncNotifyClient;
		} else if (wjrcbApi.isWjrcb(appId)){
			return wjrcbHttpAsyncNotifyClient;
		}
		return null;
	}

	/**
	 * Lists only apps with a positive count; the values put in are the counter objects themselves,
	 * read when the JSON is serialized.
	 */
	public JSONObject dumpDetail(){
		Map<Long,Object> map= new HashMap<>();
		for (Map.Entry<Long, AtomicInteger> entry : runningStat.entrySet()) {
			if(entry.getValue().intValue()>0){
				map.put(entry.getKey(), entry.getValue());
			}
		}
		JSONObject detail = new JSONObject();
		detail.put("runningStat", map);
		return detail;
	}

	/**
	 * Sums every counter, zeros included; each read is separate, so under load the total need not
	 * match any single moment.
	 */
	public int dumpSize(){
		int total = 0;
		for(AtomicInteger count : runningStat.values()){
			total += count.get();
		}
		return total;
	}


	/**
	 * Each of the three paths runs the caller's callback inside an "AsyncHttp" CAT transaction and
	 * lowers the count in finally, so an exception from the callback is logged and the count still
	 * drops.
	 */
	public class CallbackProcesser implements FutureCallback<HttpResponse> {
		
		private HttpUriRequest request;
		
		private FutureCallback<HttpResponse> callback;
		
		private Long appId;
		
		public CallbackProcesser(Long appId,HttpUriRequest request,FutureCallback<HttpResponse> callback){
			this.request=request;
			this.callback=callback;
			this.appId=appId;
		}
		@Override
		public void completed(HttpResponse result) {
			try {
				CatUtils.executeInCatTransaction(() -> {
					callback.completed(result);
					return null;
				}, "AsyncHttp", "completed");
			} catch(Throwable te){
				log.error("completed;", te);
			} finally{
				// Relies on execute having created this app's counter before the processor was
				// built.
				runningStat.get(appId).decrementAndGet();
			}
		}
		@Override
		public void failed(Exception ex) {
			try {
				CatUtils.executeInCatTransaction(() -> {
					callback.failed(ex);
					return null;
				}, "AsyncHttp", "failed");
			} catch(Throwable te){
				log.error("failed;", te);
			} finally{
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
			} catch(Throwable te){
				log.error("cancelled;", te);
			} finally{
				runningStat.get(appId).decrementAndGet();
			}
		}
		public HttpUriRequest getRequest() {
			return request;
		}
		
		public Long getAppId(){
			return appId;
		}



	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Polls every 200 ms while the pool is full, and otherwise blocks on take until a request
		// arrives.
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				while (started) {
					try {
						if (!threadPoolService.canSubmit()) {
							TimeUnit.MILLISECONDS.sleep(200);
							continue;
						}
						CallbackProcesser callbackProcesser = latterNotifyQueue.take();
						final Long appId = callbackProcesser.getAppId();
						final HttpUriRequest request = callbackProcesser.getRequest();
						// Reads the inner class's private field directly, which the enclosing
						// class is allowed to do.
						final FutureCallback<HttpResponse> callback = callbackProcesser.callback;
						threadPoolService.submit(new Runnable() {
							@Override
							public void run() {
								// Queued requests always use the slow client, whatever their app.
								execute(appId, request, callback, slowHttpAsyncNotifyClient);
							}
						});
					} catch (InterruptedException e) {
						// An interrupt is logged and the loop goes on; it stops only when it next
						// sees started as false.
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
		// The flag ends the loop at its next check. shutdownNow interrupts a take on the empty queue.
		started = false;
		executorService.shutdownNow();
	}
}
