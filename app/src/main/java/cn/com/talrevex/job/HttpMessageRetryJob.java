/*
 * Runs every minute as a single-shard ElasticJob over two configured lists of bizTypes,
 * credits-record pushes first and order status pushes second. For each bizType it loads at most
 * PAGE_SIZE due rows. HttpRetryRulesService.countRetry then decides whether each row may go again.
 * If so, the job rebuilds the message from the row and hands the row, the message and the app
 * record to the matching async sender.
 */
package cn.com.talrevex.job;

import cn.com.talrevex.crecord.message.CrecordAsyncHttp;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.orderstatus.OrderStatusPushHttp;
import cn.com.talrevex.service.HttpRetryRulesService;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import io.elasticjob.autoconfigure.annotation.ElasticJob;
import io.elasticjob.lite.api.ShardingContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * 定时重发到期的积分明细推送与订单状态推送：行的 bizType 是消息的 bizType（配置 crecord.retry.bizTypes /
 * orderStatusPush.retry.bizTypes），每次重发记一次重试，重发后由 CrecordAsyncHttp / OrderStatusPushHttp 的回调决定
 * 再次重试或删除；发不出去的行在重试次数用完时删除
 */
@ElasticJob(name = "httpMessageRetryJob",
        cron = "0 0/1 * * * ?",
        shardingTotalCount = 1,
        overwrite = true
)
public class HttpMessageRetryJob extends AbstractTalrevexSimpleElasticJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpMessageRetryJob.class);

    /**
     * The cap applies per bizType per run; due rows beyond it wait for a later minute.
     */
    private static final int PAGE_SIZE = 100;

    @Value("${crecord.retry.bizTypes}")
    private String[] crecordBizTypes;
    @Value("${orderStatusPush.retry.bizTypes}")
    private String[] orderStatusBizTypes;

    @Autowired
    private HttpMessageDAO httpMessageDAO;
    @Autowired
    private AppDAO appDAO;
    @Autowired
    private HttpRetryRulesService httpRetryRulesService;
    @Autowired
    private CrecordAsyncHttp crecordAsyncHttp;
    @Autowired
    private OrderStatusPushHttp orderStatusPushHttp;

    /**
     * Sends the rows due now, at most one page of each bizType a run.
     */
    @Override
    protected void doProcess(ShardingContext shardingContext) {
        for (String bizType : crecordBizTypes) {
            for (HttpMessageDO db : httpMessageDAO.findNeedRetry(bizType, PAGE_SIZE)) {
                // The try wraps the rule check, the app lookup and the submit. An exception in any
                // of them is logged, and only this row is skipped.
                try {
                    // countRetry runs before the send, so the attempt is counted even if the
                    // submit then throws. A false result leaves the row unsent in this run.
                    if (httpRetryRulesService.countRetry(db)) {
                        crecordAsyncHttp.asyncSubmit(db, toMessage(db), appDAO.findAppSimple(db.getAppId()));
                    }
                } catch (Exception e) {
                    LOGGER.error("积分明细推送重试失败, id={}, appId={}", db.getId(), db.getAppId(), e);
                }
            }
        }
        // Same steps with OrderStatusPushHttp as the sender. A failing row in the first loop does
        // not stop this loop from running.
        for (String bizType : orderStatusBizTypes) {
            for (HttpMessageDO db : httpMessageDAO.findNeedRetry(bizType, PAGE_SIZE)) {
                try {
                    if (httpRetryRulesService.countRetry(db)) {
                        orderStatusPushHttp.asyncSubmit(db, toMessage(db), appDAO.findAppSimple(db.getAppId()));
                    }
                } catch (Exception e) {
                    LOGGER.error("订单状态推送重试失败, id={}, appId={}", db.getId(), db.getAppId(), e);
                }
            }
        }
    }

    /** The message back from its row: the row keeps the app, the bizType and the request parameters. */
    private static HttpRequestMessageDto toMessage(HttpMessageDO db) {
        HttpRequestMessageDto msg = new HttpRequestMessageDto();
        msg.setAppId(db.getAppId());
        msg.setBizType(db.getBizType());
        // bizParams holds a JSON object of string values. Malformed JSON makes fastjson throw, and
        // the caller's per-row catch logs it.
        msg.setHttpParams(JSON.parseObject(db.getBizParams(), new TypeReference<Map<String, String>>() {
        }));
        return msg;
    }
}
