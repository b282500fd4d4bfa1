/*
 * Delivers HTTP notifications stored as queue records and reschedules the ones that fail. Records
 * come from notifyFromMq, which fills defaults and inserts them, or from scan, which the elastic
 * job's process calls to load due records. Both paths call notify, which builds the request
 * through BussinessTypesService and hands it to NotifyHttpClientPool. The response callback then
 * decides the outcome. A short body holding an OK-like token finishes the record. Anything else
 * goes to fail, which drops the record after too many attempts or a day of age, and otherwise
 * stores a later next time taken from timeMap by attempt count.
 */
package cn.com.talrevex.notifycenter.service.impl;

import cn.com.talrevex.notifycenter.dao.NotifyQueueDAO;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.notifycenter.service.BussinessTypesService;
import cn.com.talrevex.notifycenter.service.NotifyHttpClientPool;
import cn.com.talrevex.notifycenter.service.NotifyService;
import cn.com.talrevex.service.CustomService;
import cn.com.talrevex.thirdparty.dto.NotifyQueueDto;
import cn.com.talrevex.thirdparty.enums.NotifyTypeEnum;
import cn.com.talrevex.tool.HttpRequestLog;
import cn.com.talrevex.wolf.utils.BeanUtils;

import com.alibaba.fastjson.JSON;
import com.dangdang.ddframe.job.api.JobExecutionMultipleShardingContext;
import com.dangdang.ddframe.job.plugin.job.type.simple.AbstractSimpleElasticJob;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipDecompressingEntity;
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
    @Autowired
    private CustomService customService;

    /**
     * When false, scan returns at once, so the scheduled job does nothing.
     */
    @Value("${notifycenter.timer.enable}")
    private boolean timerEnable;

    /**
     * Retry delay in milliseconds, keyed by the record's current times value from 0 to 6. Example:
     * a record with times 3 is rescheduled 3600000 ms, one hour, ahead.
     */
    private static Map<Integer, Long> timeMap = new HashMap<Integer, Long>();

    static {
        timeMap.put(0, 120000L); //2分钟之后
        timeMap.put(1, 600000L); //10分钟之后
        timeMap.put(2, 600000L); //10分钟之后
        timeMap.put(3, 3600000L);
        timeMap.put(4, 7200000L);
        timeMap.put(5, 21600000L);
        timeMap.put(6, 54000000L);
    }

    @Override
    public void process(JobExecutionMultipleShardingContext shardingContext) {
        this.scan();
    }

    public void scan() {
        if (!timerEnable) {
            return;
        }
        long start = System.currentTimeMillis();
        List<NotifyQueueDO> list = notifyQueueDAO.findNeedNotifyList();
        int index = 0;
        for (NotifyQueueDO queue : list) {
            // Pauses one second before items 0, 100, 200 and so on, so even the first record
            // waits; an interrupt only cuts that pause short.
            if ((index++) % 100 == 0) {
                try {
                    TimeUnit.MILLISECONDS.sleep(1000);//每100条暂停一秒
                } catch (InterruptedException e) {
                }
            }
            notify(queue, "scan");
        }
        long end = System.currentTimeMillis();
        log.debug("notify scan size: {}, time: {} ms", list.size(), (end - start));
    }

    /**
     * If the request cannot be built or submitted, the record is finished, not retried. Once a
     * request is sent, only the callback decides the outcome.
     */
    public void notify(NotifyQueueDO queue, String fromSource) {
        try {
            FutureCallback callback = getFutureCallback(queue);
            HttpUriRequest request = bussinessTypesService.getRequest(queue);
            if (request != null) {
                NotifyTypeEnum notify= NotifyTypeEnum.getByCode(queue.getNotifyType());
                HttpRequestLog.logUrl("[action notify]" +
                                                  "] [notifyType = " + notify.getDescription() +
                                                  "] [tag request] [bizId " + queue.getTalrevexOrderNum() +
                                                  "] [url " + request.getURI() +
                                                  "] [fromSource " + fromSource + "]");
                // The pool may defer or cancel the request; a cancel reaches the callback's
                // cancelled method and counts as a failed attempt.
                notifyHttpClientPool.submit(queue.getAppId(), request, callback);
            } else {
                log.warn("notifyQueueId={}, can't gen notify url,delete. {}", queue.getId(), JSON.toJSONString(queue));
                //无法生成通知请求，直接结束该通知
                notifyQueueDAO.finish(queue.getId());
            }
        } catch (Exception e) {
            notifyQueueDAO.finish(queue.getId());
            log.error("notifyQueueId=" + queue.getId() + ",submit error:" + JSON.toJSONString(queue), e);
        }
    }

    /**
     * timeMap has entries only for times 0 to 6; fail calls this only after ruling out times above
     * 6. Example: times 0 gives now plus 120000 ms.
     */
    public Date getNextTime(NotifyQueueDO notifyQueue) {
        return new Date(System.currentTimeMillis() + timeMap.get(notifyQueue.getTimes()));
    }

    // 获取通知结果回调
    private FutureCallback<HttpResponse> getFutureCallback(NotifyQueueDO queue) {
        NotifyFutureCallback callback;
        // 若是重签的消息，不做响应内容转换
        if ("reSignCard".equals(queue.getRelationType())) {
            callback = new NotifyFutureCallback(queue);
        } else {
            callback = new CreditsNotifyFutureCallback(queue);
        }
        return callback;
    }

    /**
     * 异步处理通知响应
     */
    class NotifyFutureCallback implements FutureCallback<HttpResponse> {

        protected NotifyQueueDO notifyQueue;

        public NotifyFutureCallback(NotifyQueueDO notifyQueue) {
            this.notifyQueue = notifyQueue;
        }

        @Override
        public void completed(HttpResponse response) {
            String body = null;
            // Matches OK, ok or true after a colon or word boundary, with an optional quote, pipe
            // or space before and an optional quote after. Example: {"code":"ok"} matches through
            // the colon; find searches anywhere in the body.
            String rulePattern = "([:]|\\b)[\"|\\s]{0,1}(OK|ok|true)[\"]{0,1}";
            NotifyTypeEnum notify= NotifyTypeEnum.getByCode(notifyQueue.getNotifyType());
            try {
                Header header = response.getEntity().getContentEncoding();
                String entity;
                //响应为gzip压缩时先解压
                if (header != null && header.toString().contains("gzip")) {
                    entity = EntityUtils.toString(new GzipDecompressingEntity(response.getEntity()), "utf-8");
                } else {
                    entity = EntityUtils.toString(response.getEntity(), "utf-8");
                }
                // The conversion may return null; the null check and isBlank below treat that as a
                // failure.
                body = convertBody4Dcustom(entity);

                if (body != null) {
                    body = body.trim();
                }
                // body 为空,或者长度超过阀值
                if (StringUtils.isBlank(body) || body.length() > 500) {
                    fail();
                    return;
                }
                Pattern pattern = Pattern.compile(rulePattern);

                Matcher matcher = pattern.matcher(body);
                if (matcher.find()) {
                    success();
                } else {
                    log.info("[appId {}] [type failed] [notifyType = {}] [body= {}]"
                             , notifyQueue.getAppId(),notify.getDescription(),body);
                    fail();
                }
            } catch (Exception e) {
                log.error("completed", e);
                fail();
            } finally {
                // Runs on every path; body is still null here if reading the entity threw.
                HttpRequestLog.logUrl("[action notify]" +
                                              " [notifyType = " + notify.getDescription() +
                                              "] [tag response]" +
                                              " [bizId " + notifyQueue.getTalrevexOrderNum() +
                                              "] [type completed] [body " + body + "]");
            }
        }

        @Override
        public void failed(Exception ex) {
            NotifyTypeEnum notify= NotifyTypeEnum.getByCode(notifyQueue.getNotifyType());
            HttpRequestLog.logUrl("[action notify] [notifyType = " + notify.getDescription()
                                          + "] [tag response] [bizId " + notifyQueue.getTalrevexOrderNum()
                                          + "] [type failed] [ex " + ex.getMessage() + "]");
            fail();
        }

        @Override
        public void cancelled() {
            NotifyTypeEnum notify= NotifyTypeEnum.getByCode(notifyQueue.getNotifyType());
            HttpRequestLog.logUrl("[action notify] [notifyType = " + notify.getDescription()
                                          + "] [tag response]"
                                          + " [type cancelled]"
                                          + " [bizId " + notifyQueue.getTalrevexOrderNum() + "]");
            fail();
        }

        // 命中规则,标记为已完成
        // 成功通知逻辑
        protected void success() {
            notifyQueueDAO.finish(notifyQueue.getId());
        }

        // 通知次数超过6次或创建超过24小时,标记为已完成,否则更新下次通知时间
        // 失败通知逻辑
        protected void fail() {
            // cal ends up at this moment minus one day, the cut-off for records created more than
            // 24 hours ago.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DAY_OF_MONTH, -1);
            // Example: a failing record with times 7 is finished. One with times 3, created two
            // days ago, is finished by the age check. One with times 1, created two days ago,
            // skips the age check and is stored with times 2 and a 600000 ms delay.
            if (notifyQueue.getTimes() > 6) {
                notifyQueueDAO.finish(notifyQueue.getId());
                log.info("appId: {},relationType={},relationId={}, notify:{} fail,drop", notifyQueue.getAppId(), notifyQueue.getRelationType(), notifyQueue.getRelationId(), notifyQueue.getTimes());
            } else if (notifyQueue.getTimes() > 1 && notifyQueue.getGmtCreate().before(cal.getTime())) {
                notifyQueueDAO.finish(notifyQueue.getId());
                log.info("appId: {},relationType={},relationId={} notify > 24h,drop", notifyQueue.getAppId(), notifyQueue.getRelationType(), notifyQueue.getRelationId());
            } else {
                // 更新通知次数,通知时间
                Date nexttime = getNextTime(notifyQueue);
                notifyQueueDAO.updateNextTime(notifyQueue.getId(), notifyQueue.getTimes() + 1, nexttime);
            }
        }

        // body 内容转换
        protected String convertBody4Dcustom(String body) {
            return body;
        }
    }

    /**
     * Used for every relation type other than reSignCard; it asks CustomService to turn the app's
     * raw response into a body the pattern can judge.
     */
    class CreditsNotifyFutureCallback extends NotifyFutureCallback {

        public CreditsNotifyFutureCallback(NotifyQueueDO notifyQueue) {
            super(notifyQueue);
        }

        @Override
        protected String convertBody4Dcustom(String body) {
            return customService.getResponseNotify(notifyQueue.getAppId(), body);
        }
    }

    @Override
    public void notifyFromMq(NotifyQueueDto notifyQueueDto) {
        try {
            // The DTO is copied into a record, and the defaults below fill fields the message left
            // null.
            NotifyQueueDO queue = BeanUtils.copy(notifyQueueDto, NotifyQueueDO.class);
            if (queue.getTimes() == null) {
                queue.setTimes(0);
            }
            if (queue.getNotifyType() == null) {
                //默认为购买结果通知
                queue.setNotifyType(NotifyTypeEnum.NOTIFY_RESULT.getCode());
            }
            NotifyTypeEnum notifyTypeEnum = NotifyTypeEnum.getByCode(queue.getNotifyType());
            // An unknown notify type is logged and dropped before anything is stored.
            if (notifyTypeEnum == null) {
                log.error("通知类型不存在;queue:{}", JSON.toJSONString(queue));
                return;
            }
            //此字段过长直接截断，不作抛错
            String errorMsg = queue.getError4developer();
            // error4developer is cut to its first 500 characters rather than rejected.
            if (StringUtils.isNotBlank(errorMsg) && errorMsg.length() > 500) {
                queue.setError4developer(errorMsg.substring(0, 500));
            }
            // Stored before sending; the callback later finishes or reschedules it by
            // queue.getId().
            notifyQueueDAO.insert(queue);
            notify(queue, "mq call");
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the message-queue caller sees no failure.
            log.error("notify error", e);
        }
    }

}
