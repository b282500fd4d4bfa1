/*
 * Records count metrics through the CAT client for credit add and subtract operations. The
 * subtract metrics have separate submit, success and fail names for the message-queue path and for
 * the remote path. Callers pass one of the constants to printCat.
 */
package cn.com.talrevex.tool;

import com.dianping.cat.Cat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  @description cat log tool
 */
public class CatLogTool {
    private static final Logger logger = LoggerFactory.getLogger(CatLogTool.class);

    public static final String ADD_CREDITS_COUNT = "add-credits-submit-count";
    public static final String ADD_CREDITS_SUCCESS_COUNT = "add-credits-success-count";
    public static final String ADD_CREDITS_FAIL_COUNT = "add-credits-fail-count";

    // for mq
    public static final String SUB_CREDITS_COUNT = "sub-credits-submit-count-mq";
    public static final String SUB_CREDITS_SUCCESS_COUNT = "sub-credits-success-count-mq";
    public static final String SUB_CREDITS_FAIL_COUNT = "sub-credits-fail-count-mq";

    // for remote
    public static final String SUB_CREDITS_COUNT_REMOTE = "sub-credits-submit-count-remote";
    public static final String SUB_CREDITS_SUCCESS_COUNT_REMOTE = "sub-credits-success-count-remote";
    public static final String SUB_CREDITS_FAIL_COUNT_REMOTE = "sub-credits-fail-count-remote";

    /**
     * Any exception from the metric call is logged and swallowed, so a metric failure never
     * reaches the caller's business flow.
     */
    public static void printCat(String message) {
        try {
            Cat.logMetricForCount(message);
        } catch (Exception e) {
            logger.error("cat log print error", e);
        }
    }
}
