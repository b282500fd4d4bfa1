// Part of the stand-in partner server (see PartnerServer): the partners of the messages jobs. A developer's
// server (its record-notify, notify and order-status addresses: checks the request's sign with the app's secret
// and answers "ok" or why not), the DingTalk group robot (checks the token and the text message's form) and a mail
// server: GreenMail's SMTP on 127.0.0.1:${partner.smtp.port} (2525 unless set), the mails it received at GET /mail.
package cn.com.talrevex.stub.partner;

import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.stub.partner.PartnerServer.Reply;
import cn.com.talrevex.stub.partner.PartnerServer.Request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

final class MessagesEndpoints {

    /** The developers' apps this stand-in serves: app key -> app secret. */
    private static final Map<String, String> APP_SECRETS = Map.of("test-messages-appkey", "test-messages-secret");

    private static GreenMail smtp;

    private MessagesEndpoints() {
    }

    static void register(PartnerServer partner) {
        partner.register("/messages/record/notify", MessagesEndpoints::developer);
        partner.register("/messages/notify", MessagesEndpoints::developer);
        partner.register("/orderstatus/push", MessagesEndpoints::developer);
        partner.register("/robot/send", MessagesEndpoints::robot);
        partner.register("/mail", MessagesEndpoints::mail);
        startSmtp(Integer.getInteger("partner.smtp.port", 2525));
    }

    /** A port another partner on this machine holds already leaves this one without a mail server. */
    private static synchronized void startSmtp(int port) {
        try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            // free: this partner takes it
        } catch (IOException busy) {
            System.err.println("partner: no SMTP server, port " + port + " is taken");
            return;
        }
        try {
            GreenMail server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            server.start();
            smtp = server;
        } catch (RuntimeException e) {
            System.err.println("partner: no SMTP server on port " + port + ": " + e);
        }
    }

    private static Reply mail(Request request) throws Exception {
        List<Map<String, String>> mails = new ArrayList<>();
        for (MimeMessage message : smtp == null ? new MimeMessage[0] : smtp.getReceivedMessages()) {
            Map<String, String> mail = new LinkedHashMap<>();
            mail.put("from", InternetAddress.toString(message.getFrom()));
            mail.put("to", InternetAddress.toString(message.getRecipients(RecipientType.TO)));
            mail.put("subject", message.getSubject());
            mail.put("content", String.valueOf(message.getContent()).trim());
            mails.add(mail);
        }
        return Reply.json(mails);
    }

    /** Signed parameters in the query (GET) or as a JSON object body (POST). */
    private static Reply developer(Request request) {
        Map<String, String> params = new HashMap<>(request.params);
        if ("POST".equals(request.method) && request.body.startsWith("{")) {
            JSONObject.parseObject(request.body).forEach((k, v) -> params.put(k, v == null ? null : String.valueOf(v)));
        }
        String secret = APP_SECRETS.get(params.get("appKey"));
        if (secret == null) {
            return Reply.text(200, "fail: unknown appKey");
        }
        String sign = params.remove("sign");
        params.put("appSecret", secret);
        return Reply.text(200, SignTool.sign(params).equals(sign) ? "ok" : "fail: sign");
    }

    private static Reply robot(Request request) {
        JSONObject answer = new JSONObject();
        JSONObject body = request.body.startsWith("{") ? JSON.parseObject(request.body) : null;
        JSONObject text = body == null ? null : body.getJSONObject("text");
        if (request.params.getOrDefault("access_token", "").isEmpty()) {
            answer.put("errcode", 300001);
            answer.put("errmsg", "token is empty");
        } else if (text == null || !"text".equals(body.getString("msgtype")) || text.getString("content") == null
                || text.getString("content").isEmpty()) {
            answer.put("errcode", 40035);
            answer.put("errmsg", "not a text message");
        } else {
            answer.put("errcode", 0);
            answer.put("errmsg", "ok");
        }
        return Reply.json(answer);
    }
}
