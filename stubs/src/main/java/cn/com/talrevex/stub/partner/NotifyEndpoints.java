// Part of the stand-in partner server (see PartnerServer): the endpoints of the notify jobs. A developer's
// order-result notify address (the app's credits consume notify URL): it checks the notice's sign with the
// secret of the app named by appKey (all params but sign and transfer, which the notice does not sign) and
// answers "ok", which finishes the notice; a sign it cannot check is answered "fail". An order number ending
// in "-failonce" is refused ("fail") the first time its notice comes, so the program sends it again later.
package cn.com.talrevex.stub.partner;

import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.stub.partner.PartnerServer.Reply;
import cn.com.talrevex.stub.partner.PartnerServer.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class NotifyEndpoints {

    /** The developers' apps this stand-in serves: app key -> app secret. */
    private static final Map<String, String> APP_SECRETS = Map.of("test-notify-appkey", "test-notify-secret");

    /** The "-failonce" orders already refused once. */
    private static final Set<String> REFUSED = ConcurrentHashMap.newKeySet();

    private NotifyEndpoints() {
    }

    static void register(PartnerServer partner) {
        partner.register("/notify/developer", NotifyEndpoints::notice);
    }

    private static Reply notice(Request request) {
        Map<String, String> params = new HashMap<>(request.params);
        String sign = params.remove("sign");
        params.remove("transfer");
        String secret = APP_SECRETS.get(params.get("appKey"));
        if (secret == null) {
            return Reply.text(200, "fail: unknown appKey");
        }
        params.put("appSecret", secret);
        if (!SignTool.sign(params).equals(sign)) {
            return Reply.text(200, "fail: sign");
        }
        String orderNum = params.getOrDefault("orderNum", "");
        if (orderNum.endsWith("-failonce") && REFUSED.add(orderNum)) {
            return Reply.text(200, "fail");
        }
        return Reply.text(200, "ok");
    }
}
