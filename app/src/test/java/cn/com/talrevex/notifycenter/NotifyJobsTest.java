/*
 * Runs the notice pipeline end to end. Each test builds a notice JSON and hands it straight to the
 * RocketMQ listener under one of three topics, with a plain UTF-8 or gzipped body, or writes a due
 * row itself. It then polls two places: the HTTP requests that TestPartner recorded and the
 * notify_queue table. Polling is needed because sending and finishing happen after consumeMessage
 * returns, so every check waits up to 15 seconds. Random UUID order numbers keep rows and requests
 * from other runs or tests from matching.
 */
package cn.com.talrevex.notifycenter;

import static cn.com.talrevex.TestCallbacks.await;
import static cn.com.talrevex.TestCallbacks.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.talrevex.TestPartner;
import cn.com.talrevex.config.BlackHostConfig;
import cn.com.talrevex.mq.RocketMQTopicConstant;
import cn.com.talrevex.notifycenter.dao.NotifyQueueDAO;
import cn.com.talrevex.notifycenter.service.NotifyService;
import cn.com.talrevex.stub.partner.PartnerServer;
import cn.com.talrevex.wolf.utils.GZIPUtils;

import com.alibaba.fastjson.JSONObject;
import com.dangdang.ddframe.job.internal.schedule.JobRegistry;
import com.dangdang.ddframe.job.internal.schedule.JobScheduleController;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The notices to developers: an order result, from each message that carries one, reaches the developer's
 * notify address signed; the answer finishes the notice or has the schedule send it again.
 */
@SpringBootTest
class NotifyJobsTest {

    /** The app of these tests; the stand-in developer knows its key's secret. */
    private static final long APP = 401L;

    private static final JdbcTemplate DB = new JdbcTemplate(
            new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/developer_app", "root", ""));

    /**
     * The listener bean is chosen by name and called directly with a null context, so no broker is
     * involved; it picks the handling by the message's topic.
     */
    @Autowired
    @Qualifier("bootRocketMqMessageListener")
    private MessageListenerConcurrently listener;
    @Autowired
    private RocketMQTopicConstant topics;
    /**
     * Used only by the drop test, which loads rows it inserted itself and notifies them, bypassing
     * the listener and the schedule.
     */
    @Autowired
    private NotifyService notifyService;
    @Autowired
    private NotifyQueueDAO notifyQueueDAO;

    @BeforeAll
    static void app() {
        TestPartner.ensureStarted();
        // REPLACE INTO overwrites the row with primary key 401 on every run instead of failing on
        // a duplicate; the notify URL ends in /notify/developer, the path requests() filters on.
        DB.update("REPLACE INTO app (id, developer_id, credits_consume_notify_url, app_key, secret_code) VALUES (?, 1, ?, ?, ?)",
                APP, TestPartner.URL + "/notify/developer", "test-notify-appkey", "test-notify-secret");
    }

    /**
     * A successful result goes out as a GET whose query carries success, bizId (from
     * developerBizId), uid (from partnerUserId) and appKey, and never appSecret. After the OK the
     * row is finished with times still 0, so a first try that succeeds is not counted.
     */
    @Test
    void notifyDeveloperMessageBringsTheOrderResultSignedAndOkFinishesIt() throws Exception {
        String orderNum = orderNum("");
        JSONObject msg = notice(APP, orderNum);
        msg.put("result", true);
        listener.consumeMessage(List.of(message(topics.getNotifyDeveloper(), msg.toJSONString().getBytes(StandardCharsets.UTF_8))), null);

        PartnerServer.Request request = awaitRequest(orderNum, 1).get(0);
        assertEquals("GET", request.method);
        assertEquals("true", request.params.get("success"));
        assertEquals("biz-" + orderNum, request.params.get("bizId"));
        assertEquals("user-1", request.params.get("uid"));
        assertEquals("test-notify-appkey", request.params.get("appKey"));
        assertNull(request.params.get("appSecret"));
        // The finished flag is written only after the developer answers, so it is polled rather
        // than read once.
        await(15000, () -> finished(orderNum));
        assertEquals(0, row(orderNum).get("times"));
    }

    /**
     * A false result with error4developer set must come out as success=false plus errorMessage
     * carrying that text.
     */
    @Test
    void gzippedNotifyQueueMessageBringsTheFailedOrdersNotice() throws Exception {
        String orderNum = orderNum("");
        JSONObject dto = notice(APP, orderNum);
        dto.put("result", false);
        dto.put("error4developer", "out of stock");
        listener.consumeMessage(List.of(message(topics.getNotifyQueue(), GZIPUtils.gzip(dto.toJSONString()))), null);

        PartnerServer.Request request = awaitRequest(orderNum, 1).get(0);
        assertEquals("false", request.params.get("success"));
        assertEquals("out of stock", request.params.get("errorMessage"));
        await(15000, () -> finished(orderNum));
    }

    /**
     * A notice arriving on the delay topic with a delayLevel field is still queued, sent and
     * finished like the others.
     */
    @Test
    void delayedMessageCarriesANoticeEntryThatIsQueuedAndSent() throws Exception {
        String orderNum = orderNum("");
        JSONObject entry = notice(APP, orderNum);
        entry.put("result", true);
        entry.put("delayLevel", 1);
        listener.consumeMessage(List.of(message(topics.getDelayMsg(), entry.toJSONString().getBytes(StandardCharsets.UTF_8))), null);

        assertEquals("true", awaitRequest(orderNum, 1).get(0).params.get("success"));
        await(15000, () -> finished(orderNum));
    }

    /**
     * The first refusal sets times to 1 and next_time about 120 seconds ahead; the lower bound of
     * 100 leaves room for test lag. The second send, made by the schedule, succeeds without
     * raising times, so two requests end with times 1.
     */
    @Test
    void aRefusedNoticeIsRescheduledAndTheScheduleSendsItAgainUntilOk() throws Exception {
        String orderNum = orderNum("-failonce");
        listener.consumeMessage(List.of(message(topics.getNotifyQueue(), GZIPUtils.gzip(notice(APP, orderNum).toJSONString()))), null);

        await(15000, () -> row(orderNum) != null && (int) row(orderNum).get("times") == 1);
        Map<String, Object> refused = row(orderNum);
        assertFalse(finished(orderNum));
        long wait = (long) refused.get("wait");
        assertTrue(wait > 100 && wait <= 120, "first retry 2 minutes later, was " + wait);

        // Moving next_time to now makes the row due at once instead of two minutes later.
        DB.update("UPDATE notify_queue SET next_time = NOW() WHERE id = ?", refused.get("id"));
        // The elastic-job controller is found by the job name notifyService; a non-null next fire
        // time shows the job is really scheduled.
        JobScheduleController schedule = JobRegistry.getInstance().getJobScheduleController("notifyService");
        assertNotNull(schedule.getNextFireTime());
        long deadline = System.currentTimeMillis() + 20000;
        while (!finished(orderNum)) {
            assertTrue(System.currentTimeMillis() < deadline, "the schedule did not send the due notice again");
            // The job is fired by hand every 2 seconds until the row finishes or 20 seconds pass,
            // rather than waiting for its own timer.
            schedule.triggerJob();
            Thread.sleep(2000);
        }
        assertEquals(2, awaitRequest(orderNum, 2).size());
        assertEquals(1, row(orderNum).get("times"));
    }

    @Test
    void aNoticeRefusedOnItsThirdTryIsCountedAndWaitsTenMinutes() throws Exception {
        String orderNum = orderNum("-failonce");
        JSONObject msg = notice(APP, orderNum);
        // Starting at times 2, one more refusal makes 3, and the expected wait grows to about 600
        // seconds.
        msg.put("times", 2);
        listener.consumeMessage(List.of(message(topics.getNotifyDeveloper(), msg.toJSONString().getBytes(StandardCharsets.UTF_8))), null);

        await(15000, () -> row(orderNum) != null && (int) row(orderNum).get("times") == 3);
        long wait = (long) row(orderNum).get("wait");
        assertTrue(wait > 580 && wait <= 600, "next try 10 minutes later, was " + wait);
        assertFalse(finished(orderNum));
    }

    @Test
    void aNoticeThatCannotBeSentOrIsRefusedTooLongIsDropped() throws Exception {
        String noApp = orderNum("");
        // App 499 is never seeded, so the notice has no address; the row must still end up
        // finished, and the last assertion shows nothing was sent.
        JSONObject dto = notice(499L, noApp);
        listener.consumeMessage(List.of(message(topics.getNotifyQueue(), GZIPUtils.gzip(dto.toJSONString()))), null);
        await(15000, () -> finished(noApp));

        String seventh = orderNum("-failonce");
        String dayOld = orderNum("-failonce");
        // Both rows are due and pass their single try, which is refused: one already counted 7
        // tries, the other is 2 days old. Both end finished with times unchanged, 7 and 2, so they
        // are dropped rather than rescheduled.
        long seventhId = insertDue(seventh, 7, 0);
        long dayOldId = insertDue(dayOld, 2, 2);
        notifyService.notify(notifyQueueDAO.find(seventhId), "test");
        notifyService.notify(notifyQueueDAO.find(dayOldId), "test");

        awaitRequest(seventh, 1);
        awaitRequest(dayOld, 1);
        await(15000, () -> finished(seventh) && finished(dayOld));
        assertEquals(7, row(seventh).get("times"));
        assertEquals(2, row(dayOld).get("times"));
        assertTrue(requests(noApp).isEmpty());
    }

    @Test
    void aNoticeToABlacklistedHostIsNotSentButCountedAndRescheduledAsARefusal(@Autowired BlackHostConfig blackHosts) throws Exception {
        String blocked = TestPartner.URL + "/notify/blocked";
        DB.update("REPLACE INTO app (id, developer_id, credits_consume_notify_url, app_key, secret_code) VALUES (402, 1, ?, ?, ?)",
                blocked, "test-notify-appkey", "test-notify-secret");
        String orderNum = orderNum("");
        // The blacklist is set through reflection on the shared Spring bean and cleared in
        // finally, so the blocked URL cannot leak into other tests that reuse the cached context.
        ReflectionTestUtils.setField(blackHosts, "blackHostConfig", blocked);
        try {
            listener.consumeMessage(List.of(message(topics.getNotifyQueue(), GZIPUtils.gzip(notice(402L, orderNum).toJSONString()))), null);
            await(15000, () -> row(orderNum) != null && (int) row(orderNum).get("times") == 1);
        } finally {
            ReflectionTestUtils.setField(blackHosts, "blackHostConfig", "");
        }
        long wait = (long) row(orderNum).get("wait");
        assertTrue(wait > 100 && wait <= 120, "first retry 2 minutes later, was " + wait);
        // No recorded request of any order reached /notify/blocked, yet the row was counted and
        // rescheduled like a refusal.
        assertTrue(TestPartner.requests().stream().noneMatch(r -> "/notify/blocked".equals(r.path)));
    }

    private static String orderNum(String suffix) {
        // The suffix follows the UUID, so names such as notices-<uuid>-failonce mark the orders
        // the tests expect to be refused at first.
        return "notices-" + UUID.randomUUID() + suffix;
    }

    private static JSONObject notice(long appId, String orderNum) {
        JSONObject notice = new JSONObject();
        notice.put("appId", appId);
        notice.put("relationType", "order");
        notice.put("relationId", orderNum);
        // relationId and talrevexOrderNum both carry the order number; developerBizId is prefixed
        // with "biz-", which the first test checks as bizId.
        notice.put("talrevexOrderNum", orderNum);
        notice.put("developerBizId", "biz-" + orderNum);
        notice.put("partnerUserId", "user-1");
        return notice;
    }

    /** A due row, as the queue holds it after earlier tries. */
    private static long insertDue(String orderNum, int times, int daysOld) {
        // Writes a due row as the queue would hold it after earlier tries: result 1, notify_type
        // 1, the given times, and gmt_create moved back daysOld days; next_time is left to the
        // column default. The new id is read back by order number.
        DB.update("INSERT INTO notify_queue (app_id, relation_type, relation_id, talrevex_order_num, developer_biz_id, result,"
                + " notify_type, times, gmt_create) VALUES (?, 'order', ?, ?, ?, 1, 1, ?, NOW() - INTERVAL ? DAY)",
                APP, orderNum, orderNum, "biz-" + orderNum, times, daysOld);
        return (long) row(orderNum).get("id");
    }

    private static Map<String, Object> row(String orderNum) {
        // wait is the number of seconds from now until next_time: a next_time two minutes ahead,
        // read 5 seconds later, gives 115. It is negative once the time has passed. Only the first
        // row by id is returned, or null when there is none.
        List<Map<String, Object>> rows = DB.queryForList("SELECT id, times, finished, TIMESTAMPDIFF(SECOND, NOW(), next_time) AS wait"
                + " FROM notify_queue WHERE talrevex_order_num = ? ORDER BY id", orderNum);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static boolean finished(String orderNum) {
        Map<String, Object> row = row(orderNum);
        // False both when no row exists yet and when finished is not true.
        return row != null && Boolean.TRUE.equals(row.get("finished"));
    }

    private static List<PartnerServer.Request> requests(String orderNum) throws Exception {
        // Only requests to the developer path that carry this order number count, so notices of
        // other tests sent at the same time are ignored.
        return TestPartner.requests().stream()
                .filter(r -> "/notify/developer".equals(r.path) && orderNum.equals(r.params.get("orderNum")))
                .collect(Collectors.toList());
    }

    private static List<PartnerServer.Request> awaitRequest(String orderNum, int count) throws Exception {
        // Waits until at least count requests are seen, then returns all of them, which may be
        // more than count.
        await(15000, () -> requests(orderNum).size() >= count);
        return requests(orderNum);
    }
}
