/*
 * Runs as a scheduled Elastic-Job: when the notifycenter.timer.enable property is true, it loads
 * due queue rows and sends each as an asynchronous HTTP notification. The request is built by
 * BussinessTypesService and submitted through NotifyHttpClientPool. The response callback finishes
 * a row when the trimmed body is "ok" in any case. Otherwise it drops the row after too many tries
 * or once it is older than a day, or it saves a higher retry count and the next time from a fixed
 * delay table. Rows that yield no request or fail to submit are finished at once instead of
 * retried.
 */
package cn.com.talrevex.notifycenter.service.impl;

import cn.com.talrevex.notifycenter.dao.NotifyQueueDAO;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.notifycenter.service.BussinessTypesService;
import cn.com.talrevex.notifycenter.service.NotifyHttpClientPool;
import cn.com.talrevex.notifycenter.service.NotifyService;
import cn.com.talrevex.tool.HttpRequestLog;

import com.alibaba.fastjson.JSON;
import com.dangdang.ddframe.job.api.JobExecutionMultipleShardingContext;
import com.dangdang.ddframe.job.plugin.job.type.simple.AbstractSimpleElasticJob;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("notifyService")
public class NotifyServiceImpl extends AbstractSimpleElasticJob implements NotifyService {

    private static Logger log = LoggerFactory.getLogger(NotifyServiceImpl.class);
    @Autowired
    private NotifyHttpClientPool notifyHttpClientPool;
    @Autowired
    private NotifyQueueDAO notifyQueueDAO;
	@Autowired
	private BussinessTypesService bussinessTypesService;
    @Value("${notifycenter.timer.enable}")
    private boolean timerEnable;

    /**
     * Ignores the shard items in the context and scans the whole due list.
     */
    @Override
    public void process(JobExecutionMultipleShardingContext shardingContext) {
    	scan();
    }
    
    @Override
    public void scan(){
        // Lets a deployment switch sending off while the job keeps firing.
        if (!timerEnable)return;
        List<NotifyQueueDO> list = notifyQueueDAO.findNeedNotifyList();
        log.info("notify scan " + list.size());
        for (NotifyQueueDO queue : list) {
            // notify only submits, and results arrive later on the HTTP client's threads, so scan
            // can return before any notification has completed.
            notify(queue);
        }
    }


    public void notify(NotifyQueueDO queue) {
        try {
            // The callback keeps the queue row so the response handling can finish or reschedule
            // it.
            FutureCallback<HttpResponse> callback = new NotifyFutureCallback(queue);
            final HttpUriRequest request = this.bussinessTypesService.getRequest(queue);
            if(null!=request){
            	HttpRequestLog.logUrl("[action notify] [tag request] [bizId " + queue.getTalrevexOrderNum() + "] [url " + request.getURI().toString() + "]");
            	notifyHttpClientPool.submit(queue.getAppId(), request, callback);
            }else{
            	log.warn("notifyQueueId="+queue.getId()+", can't gen notify url,delete. " + JSON.toJSONString(queue));
            	// No request can be built for this row, so it is finished instead of rescheduled.
            	notifyQueueDAO.finish(queue.getId());
            }
        } catch (Exception e) {
        	// Any exception while building or submitting also finishes the row instead of
        	// scheduling a retry.
        	notifyQueueDAO.finish(queue.getId());
            log.error("notifyQueueId="+queue.getId()+",submit error:" + JSON.toJSONString(queue), e);
        }
    }


    /**
     * The delay depends on the current try count: 0 gives 2 min, 1 and 2 give 10 min, 3 gives 1 h,
     * 4 gives 2 h, 5 gives 6 h and 6 gives 15 h. For example, times 3 at 12:00 gives 13:00. A
     * count outside 0 to 6 makes the map return null and the unboxing throw NullPointerException.
     */
    public Date getNextTime(NotifyQueueDO notifyQueue) {
        final Map<Integer, Long> timeMap = new HashMap<Integer, Long>();
        timeMap.put(0, 2 * 60 * 1000L);        //2分钟
        timeMap.put(1, 10 * 60 * 1000L);    //10分钟
        timeMap.put(2, 10 * 60 * 1000L);        //10分钟
        timeMap.put(3, 60 * 60 * 1000L);        //1小时
        timeMap.put(4, 2 * 60 * 60 * 1000L);    //2小时
        timeMap.put(5, 6 * 60 * 60 * 1000L);    //6小时
        timeMap.put(6, 15 * 60 * 60 * 1000L); //15小时
        return new Date(System.currentTimeMillis() + timeMap.get(notifyQueue.getTimes()));
    }


    class NotifyFutureCallback implements FutureCallback<HttpResponse> {
        private NotifyQueueDO notifyQueue;

        public NotifyFutureCallback(NotifyQueueDO notifyQueue) {
            this.notifyQueue = notifyQueue;
        }

        @Override
        public void completed(HttpResponse response) {
        	String body=null;
            try {
            	// A response with no entity makes toString throw, which lands in the catch block
            	// and counts as a failure.
            	body = EntityUtils.toString(response.getEntity(), "utf-8");
            	if(body!=null){
            		body=body.trim();
            	}
                // The HTTP status is not checked; only the body decides, so a body of "OK\n"
                // succeeds after trimming.
                if ("ok".equalsIgnoreCase(body)) {
                    success();
                } else {
                    fail();
                }
            } catch (Exception e) {
                log.error("completed", e);
                fail();
            }finally{
            	 // Runs whatever the outcome; body is still null here if reading it failed.
            	 HttpRequestLog.logUrl("[action notify] [tag response] [bizId " + notifyQueue.getTalrevexOrderNum() + "] [type completed] [body " + body + "]");
            }
        }

        @Override
        public void failed(Exception ex) {
        	 HttpRequestLog.logUrl("[action notify] [tag response] [bizId " + notifyQueue.getTalrevexOrderNum() + "] [type failed] [ex " + ex.getMessage() + "]");
            fail();
        }

        @Override
        public void cancelled() {
        	 HttpRequestLog.logUrl("[action notify] [tag response] [type cancelled] [bizId " + notifyQueue.getTalrevexOrderNum() + "]");
            fail();
        }

        private void success() {
        	notifyQueueDAO.finish(notifyQueue.getId());
        }

        private void fail() {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // cal now holds this moment minus one day, the cutoff for the age check below.
            cal.add(Calendar.DATE, -1);
            // Examples: times 7 is dropped. Times 1 skips the age check. Times 2 on a row created
            // 30 hours ago is dropped, while times 2 on a row created 3 hours ago is rescheduled.
            if (notifyQueue.getTimes() > 6) {
            	notifyQueueDAO.finish(notifyQueue.getId());
                log.warn("relationType=" + notifyQueue.getRelationType()+ ",relationId=" + notifyQueue.getRelationId() + " notify times fail,drop");
            } else if (notifyQueue.getTimes() > 1 && notifyQueue.getGmtCreate().before(cal.getTime())) {
            	notifyQueueDAO.finish(notifyQueue.getId());
                log.warn("relationType=" + notifyQueue.getRelationType()+ ",relationId=" + notifyQueue.getRelationId() + " notify > 24h,drop");
            } else {
                Date nexttime = getNextTime(notifyQueue);
                // The delay uses the count before the bump: times 2 gives the next try in 10
                // minutes, saved with times 3.
                notifyQueueDAO.updateNextTime(notifyQueue.getId(), notifyQueue.getTimes() + 1, nexttime);
            }
        }
    }

}
