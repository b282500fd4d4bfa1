/*
 * Sends text messages to a group through a robot webhook using the shared HTTP client, while the
 * personal-message methods only log. sendDingQunMessage builds the JSON body, posts it to the
 * configured url with the URL-encoded token, and reads the robot's answer. Every failure there
 * becomes a false result instead of an exception.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.service.DingService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Resource;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 钉钉消息：群消息发到群机器人的 webhook（${ding.robot.url}?access_token=token），机器人答 errcode 0 即成功。
 */
@Service
public class DingServiceImpl implements DingService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DingServiceImpl.class);

    @Value("${ding.robot.url}")
    private String robotUrl;

    /**
     * Injected by bean name. The client is shared and never closed here; only each response is
     * closed.
     */
    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    /**
     * Nothing in the program sends personal messages (they need a DingTalk corp app): logged only.
     */
    @Override
    public void sendPersonalDingTextMsgByEmail(List<String> emails, String message) {
        // Only the recipients are logged, never the message text.
        LOGGER.warn("personal ding message not sent, emails:{}", emails);
    }

    @Override
    public void sendPersonalDingTextMsgByDingId(List<String> ids, String message) {
        LOGGER.warn("personal ding message not sent, ids:{}", ids);
    }

    @Override
    public boolean sendDingQunMessage(String token, String content, boolean isAtAll) {
        JSONObject text = new JSONObject();
        text.put("content", content);
        JSONObject at = new JSONObject();
        at.put("isAtAll", isAtAll);
        JSONObject body = new JSONObject();
        body.put("msgtype", "text");
        body.put("text", text);
        body.put("at", at);
        try {
            // A null token throws NullPointerException from encode, and the catch below turns it
            // into false, like any other failure.
            HttpPost post = new HttpPost(robotUrl + "?access_token=" + URLEncoder.encode(token, "UTF-8"));
            post.setEntity(new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON));
            // try-with-resources closes the response even when reading or parsing fails, which
            // releases its connection.
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                String result = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                JSONObject answer = JSON.parseObject(result);
                // An empty body gives a null answer, and a missing errcode makes getInteger return
                // null, so the comparison is false. For example, {"errcode":310000} logs the body
                // and returns false.
                if (answer != null && Integer.valueOf(0).equals(answer.getInteger("errcode"))) {
                    return true;
                }
                LOGGER.warn("ding group message failed, answer:{}", result);
            }
        } catch (Exception e) {
            LOGGER.error("ding group message failed", e);
        }
        return false;
    }
}
