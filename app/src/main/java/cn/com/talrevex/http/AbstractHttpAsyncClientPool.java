/*
 * Wraps one async HTTP client and counts the requests that are still running for each queue key.
 * submit raises the count for its key and sends the request with a wrapping callback, and that
 * wrapper lowers the count after the caller's callback returns or throws. canSubmitToAppPool
 * compares a key's count with the subclass's per-app limit, and dumpDetail and dumpSize report the
 * counts. Subclasses supply the client and the limits, and the client is built and started once,
 * in the constructor.
 */
package cn.com.talrevex.http;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

public abstract class AbstractHttpAsyncClientPool {

    private CloseableHttpAsyncClient httpClient;

    /**
     * Entries are added on the first submit for a key and never removed, so a key with nothing
     * running stays in the map with a value of zero.
     */
    private Map<String,AtomicInteger> runningStat = new ConcurrentHashMap<String,AtomicInteger>();

    public AbstractHttpAsyncClientPool() {
        this.httpClient = getHttpAsyncClient();
        httpClient.start();
    }

    public abstract CloseableHttpAsyncClient getHttpAsyncClient();

    public abstract int getAppMaxQueue();

    public abstract int getMaxQueue();

    /**
     * 计入该队列的运行数后异步发送请求
     */
    public synchronized void submit(String queueKey, HttpUriRequest request, FutureCallback<HttpResponse> callback) {
        AtomicInteger running = runningStat.get(queueKey);
        if (running == null) {
            runningStat.put(queueKey, new AtomicInteger(1));
        } else {
            running.incrementAndGet();
        }
        httpClient.execute(request, new CallbackProcesser(queueKey,callback));
    }

    /**
     * 根据appId获取待发送中的请求数是否小于maxqueue
     */
    public boolean canSubmitToAppPool(String queueKey){
        int queueCount = 0;
        AtomicInteger running = runningStat.get(queueKey);
        if(running != null){
            queueCount = running.intValue();
        }
        // A key with no entry counts as zero. With an app limit of 10, for example, 9 running
        // requests returns true and 10 returns false.
        if (queueCount < getAppMaxQueue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 导出详细情况
     */
    public Map<String, Object> dumpDetail() {
        Map<String, Object> map = new HashMap<String, Object>();
        // Puts the live counter map itself into the result, so its values keep changing as
        // requests finish.
        map.put("runningStat", runningStat);
        return map;
    }
    //得到处理的数量
    public int dumpSize(){
        int running = 0;
        for(AtomicInteger stat:runningStat.values()){
            running += stat.get();
        }
        return running;
    }


    private class CallbackProcesser implements FutureCallback<HttpResponse> {

        private FutureCallback<HttpResponse> callback;
        private String queueKey;

        public CallbackProcesser(String queueKey,FutureCallback<HttpResponse> callback) {
            this.callback = callback;
            this.queueKey = queueKey;
        }

        @Override
        public void completed(HttpResponse result) {
            try{
                callback.completed(result);
            }finally{
                // The decrement sits in finally so the count drops even when the caller's callback
                // throws; the entry must already exist, which submit ensures before it sends.
                runningStat.get(queueKey).decrementAndGet();
            }
        }

        @Override
        public void failed(Exception ex) {
            try{
                callback.failed(ex);
            }finally {
                runningStat.get(queueKey).decrementAndGet();
            }
        }

        @Override
        public void cancelled() {
            try{
                callback.cancelled();
            }finally{
                runningStat.get(queueKey).decrementAndGet();
            }
        }

    }
}
