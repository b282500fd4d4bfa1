// Part of the stand-in partner server (see PartnerServer): the endpoints of the startup jobs.
// Alipay's batch transfer gateway (service batch_trans_notify_no_pwd) for the program's AlipayBatchExecutor:
// it checks the MD5 signature with the merchant's key, the batch totals and that a batch number is new, and
// answers Alipay's XML <alipay><is_success>T|F</is_success>[<error>..</error>]</alipay>.
package cn.com.talrevex.stub.partner;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class StartupEndpoints {

    /** Merchant (partner id) to its MD5 key: the same test values as supplier.supply.alipay.* of the settings. */
    private static final Map<String, String> ALIPAY_MD5_KEYS = Map.of("test-alipay-partner", "test-alipay-md5-key");

    private static final Set<String> BATCH_NOS = ConcurrentHashMap.newKeySet();

    private StartupEndpoints() {
    }

    static void register(PartnerServer partner) {
        partner.register("/alipay/batch/trans", request -> alipayReply(alipayBatchError(request.params)));
    }

    private static String alipayBatchError(Map<String, String> params) throws Exception {
        if (!"batch_trans_notify_no_pwd".equals(params.get("service"))) {
            return "ILLEGAL_SERVICE";
        }
        String key = ALIPAY_MD5_KEYS.get(params.get("partner"));
        if (key == null) {
            return "ILLEGAL_PARTNER";
        }
        if (!"MD5".equals(params.get("sign_type"))) {
            return "ILLEGAL_SIGN_TYPE";
        }
        // Signed text: every parameter but sign and sign_type with a value, sorted by name, as k=v joined by &, then the key.
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign") && !e.getKey().equals("sign_type") && !e.getValue().isEmpty()) {
                plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest((plain + key).getBytes(StandardCharsets.UTF_8));
        StringBuilder sign = new StringBuilder();
        for (byte b : digest) {
            sign.append(String.format("%02x", b));
        }
        if (!sign.toString().equals(params.get("sign"))) {
            return "ILLEGAL_SIGN";
        }
        // detail_data rows: serial^account^name^amount^memo, joined by |.
        String[] rows = params.getOrDefault("detail_data", "").split("\\|");
        BigDecimal fee = BigDecimal.ZERO;
        for (String row : rows) {
            String[] fields = row.split("\\^", -1);
            if (fields.length != 5) {
                return "ILLEGAL_DETAIL_DATA";
            }
            fee = fee.add(new BigDecimal(fields[3]));
        }
        if (rows.length != Integer.parseInt(params.get("batch_num"))) {
            return "BATCH_NUM_NOT_MATCH";
        }
        if (fee.compareTo(new BigDecimal(params.get("batch_fee"))) != 0) {
            return "BATCH_FEE_NOT_MATCH";
        }
        if (!BATCH_NOS.add(params.get("batch_no"))) {
            return "DUPLICATE_BATCH_NO";
        }
        return null;
    }

    private static PartnerServer.Reply alipayReply(String error) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay><is_success>" + (error == null ? "T" : "F")
                + "</is_success>" + (error == null ? "" : "<error>" + error + "</error>") + "</alipay>";
        return new PartnerServer.Reply(200, "text/xml;charset=utf-8", body);
    }
}
