/*
 * Runs once a minute on a single shard. Each run fetches up to 100 stored add-credits rows that
 * are due and passes each row to AddCreditsToDeveloper. Before sending,
 * HttpRetryRulesService.countRetry records the attempt and decides whether the row is sent: a row
 * is submitted only when countRetry returns true. A failure on one row is logged and does not stop
 * the rest of the page.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.dao.HttpMessageDAO;
import cn.com.talrevex.domain.HttpMessageDO;
import cn.com.talrevex.domain.RequestTypeEnum;
import cn.com.talrevex.job.AbstractTalrevexSimpleElasticJob;
import cn.com.talrevex.service.HttpRetryRulesService;

import io.elasticjob.autoconfigure.annotation.ElasticJob;
import io.elasticjob.lite.api.ShardingContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 定时重发到期的加积分请求：每行按重试规则记着下次重试时间，每次重发记一次重试，重发后由 AddCreditsToDeveloper
 * 决定再次重试或结束；发不出去的行（如拼装请求中断）在重试次数用完时删除
 */
@ElasticJob(name = "addCreditsRetryJob",
        cron = "0 0/1 * * * ?",
        shardingTotalCount = 1,
        overwrite = true
)
public class AddCreditsRetryJob extends AbstractTalrevexSimpleElasticJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddCreditsRetryJob.class);

    /**
     * bizType of the stored add-credits rows
     */
    public static final String BIZ_TYPE = RequestTypeEnum.ADD_CREDITS.name();

    /**
     * Caps each run. Rows beyond 100 wait for the following minute's run.
     */
    private static final int PAGE_SIZE = 100;

    @Autowired
    private HttpMessageDAO httpMessageDAO;
    @Autowired
    private AddCreditsToDeveloper addCreditsToDeveloper;
    @Autowired
    private HttpRetryRulesService httpRetryRulesService;

    /**
     * Sends the rows due now, at most one page a run; each failed send moves its row's next time on.
     */
    @Override
    protected void doProcess(ShardingContext shardingContext) {
        List<HttpMessageDO> messages = httpMessageDAO.findNeedRetry(BIZ_TYPE, PAGE_SIZE);
        for (HttpMessageDO message : messages) {
            try {
                // countRetry runs before submit, so the attempt is already counted even if submit
                // throws afterwards.
                if (httpRetryRulesService.countRetry(message)) {
                    addCreditsToDeveloper.submit(message);
                }
            } catch (Exception e) {
                LOGGER.error("加积分重试失败, id={}, appId={}", message.getId(), message.getAppId(), e);
            }
        }
        // Logs a count only when at least one row was found, so idle minutes produce no log lines.
        if (!messages.isEmpty()) {
            LOGGER.info("加积分重试 {} 条", messages.size());
        }
    }
}
