/*
 * Tests the batch executor against the partner server, which records every request it receives.
 * Orders are queued with addAlipayOrder, and a background batch later sends them to the path
 * /alipay/batch/trans. Each test tags its orders with a prefix built from the clock, and then
 * polls the partner's recorded requests until one carries that prefix. The first test also polls
 * the alipay_batch_log table, using the same deadline, for the row written for that batch. The
 * second test hides that table for a while and checks that the queued order is still sent once the
 * table is back.
 */
package cn.com.talrevex.biz.alipay.supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.talrevex.TestCallbacks;
import cn.com.talrevex.TestPartner;
import cn.com.talrevex.biz.alipay.domain.AlipayOfficialRequest;
import cn.com.talrevex.stub.partner.PartnerServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** Orders given to the executor go out in its next batch, signed, to the stand-in Alipay gateway. */
@SpringBootTest
class AlipayBatchExecutorTest {

    @Autowired
    private AlipayBatchExecutor executor;

    /**
     * Reads the batch log that the executor writes into the credits database.
     */
    private final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/credits", "root", ""));

    @BeforeAll
    static void partner() {
        // The partner server runs for the whole class, and both tests read its recorded requests.
        TestPartner.ensureStarted();
    }

    @Test
    void ordersGoOutInOneSignedBatchThatIsLoggedAndARepeatedOrderIsRefused() throws Exception {
        // The millisecond suffix keeps this run's orders apart from requests recorded in earlier
        // runs.
        String prefix = "800-" + System.currentTimeMillis();
        executor.addAlipayOrder(order(prefix + "-1", 3));
        executor.addAlipayOrder(order(prefix + "-2", 5));

        PartnerServer.Request batch = null;
        long deadline = System.currentTimeMillis() + 15000;
        // Polls every 200 ms for up to 15 s. If more than one recorded request matches, the last
        // one wins.
        while (batch == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            for (PartnerServer.Request r : TestPartner.requests()) {
                if (r.path.equals("/alipay/batch/trans") && r.params.getOrDefault("detail_data", "").contains(prefix)) {
                    batch = r;
                }
            }
        }
        assertTrue(batch != null, "no batch reached the partner");
        assertEquals(prefix + "-1^" + prefix + "@example.com^name^3^memo|" + prefix + "-2^" + prefix + "@example.com^name^5^memo",
                batch.params.get("detail_data"));
        // batch_num counts the two orders, and batch_fee adds their quantities: 3 + 5 = 8.
        assertEquals("2", batch.params.get("batch_num"));
        assertEquals("8", batch.params.get("batch_fee"));

        String batchNo = batch.params.get("batch_no");
        Map<String, Object> row = null;
        // Reuses the first loop's deadline, so the log row only gets whatever remains of the 15 s.
        while (System.currentTimeMillis() < deadline) {
            List<Map<String, Object>> rows = jdbc.queryForList(
                    "SELECT all_order_nums, request_url, response FROM alipay_batch_log WHERE batch_no = ?", batchNo);
            if (!rows.isEmpty()) {
                row = rows.get(0);
                break;
            }
            Thread.sleep(200);
        }
        assertTrue(row != null, "no log row for batch " + batchNo);
        // all_order_nums joins the order numbers with commas, in queue order.
        assertEquals(prefix + "-1," + prefix + "-2", row.get("all_order_nums"));
        assertTrue(((String) row.get("request_url")).contains("batch_no=" + batchNo), "request kept");
        // The partner answers T only when the MD5 signature, the totals and the batch number check out.
        assertTrue(((String) row.get("response")).contains("<is_success>T</is_success>"), (String) row.get("response"));

        // Adding an order number that was already sent leaves the queue empty. This relies on the
        // earlier two orders having already been drained by the batch.
        executor.addAlipayOrder(order(prefix + "-1", 3));
        assertEquals(0, executor.getQueueSize());
    }

    @Test
    void ordersPolledWhileTheBatchLogCannotBeWrittenGoOutInALaterBatch() throws Exception {
        String prefix = "801-" + System.currentTimeMillis();
        // While the table is renamed, the log cannot be written for about 5 s. The finally block
        // restores the name, so later tests and batches find the table again.
        jdbc.execute("RENAME TABLE alipay_batch_log TO alipay_batch_log_away");
        try {
            executor.addAlipayOrder(order(prefix + "-1", 2));
            Thread.sleep(5000);
        } finally {
            jdbc.execute("RENAME TABLE alipay_batch_log_away TO alipay_batch_log");
        }
        // Passes only if the order, polled while the log was unwritable, reaches the partner in
        // some later batch within 15 s.
        TestCallbacks.await(15000, () -> TestPartner.requests().stream().anyMatch(
                r -> r.path.equals("/alipay/batch/trans") && r.params.getOrDefault("detail_data", "").contains(prefix)));
    }

    private static AlipayOfficialRequest order(String orderNum, int quantity) {
        AlipayOfficialRequest request = new AlipayOfficialRequest();
        request.setOrderNum(orderNum);
        // Keeps everything before the last '-' as the account, so all orders that share a prefix
        // share one address.
        request.setAlipay(orderNum.substring(0, orderNum.lastIndexOf('-')) + "@example.com");
        request.setRealname("name");
        request.setQuantity(quantity);
        request.setMemo("memo");
        return request;
    }
}
