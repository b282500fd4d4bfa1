// Part of the stand-in partner server (see PartnerServer): the endpoints the program's jobs call.
package cn.com.talrevex.stub.partner;

import java.util.LinkedHashMap;
import java.util.Map;

final class Endpoints {

    private Endpoints() {
    }

    static void registerAll(PartnerServer partner) {
        // Answers any call with what it received, for the HTTP pools' own runs.
        partner.register("/echo", request -> {
            Map<String, Object> echo = new LinkedHashMap<>();
            echo.put("method", request.method);
            echo.put("params", request.params);
            echo.put("body", request.body);
            return PartnerServer.Reply.json(echo);
        });
        MessagesEndpoints.register(partner);
        CreditsEndpoints.register(partner);
        NotifyEndpoints.register(partner);
        VirtualEndpoints.register(partner);
        RpcEndpoints.register(partner);
        BankEndpoints.register(partner);
        StartupEndpoints.register(partner);
        MerchantsFirstEndpoints.register(partner);
        MerchantsSecondEndpoints.register(partner);
        StrategyEndpoints.register(partner);
    }
}
