/*
 * Builds XML POST requests for a partner's credits-deduction and result-notification endpoints,
 * and turns the partner's XML replies into the strings the caller expects. A deduction starts from
 * a GET-style URL whose query string is split off and parsed into params. Those params fill a
 * PointAdjust message, whose XML is posted to the bare URL, and the caller's message is rewritten
 * in place to match. Notifications are built from a queue record under a ResultNotify head. Both
 * request kinds read IdType and IdNo for the head from a URL-encoded transfer string, and all XML
 * work goes through one shared XmlMapper configured after construction.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.dto.WjrcbCreditsRequestDto;
import cn.com.talrevex.dto.WjrcbCreditsResultDto;
import cn.com.talrevex.dto.WjrcbRequestMessage;
import cn.com.talrevex.dto.WjrcbRequestMessageHead;
import cn.com.talrevex.dto.WjrcbRequestNotifyDto;
import cn.com.talrevex.dto.WjrcbResponseMessage;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.tool.AssembleTool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 苏州农商银行扣积分
 */
@Service
public class WjrcbApi {

    private static final Logger log = LoggerFactory.getLogger(WjrcbApi.class);

    /**
     * Reply-head reject code that both response parsers treat as success; any other code leads to
     * a failure result.
     */
    private static final String SUCCESS_CODE = "000000";

    /**
     * Shared by every request builder and response parser; its features are set only in
     * initXmlMapper, so it must not be used before the container calls that method.
     */
    private XmlMapper xmlMapper = new XmlMapper();

    @PostConstruct
    public void initXmlMapper() {
        // Puts an XML declaration at the top of each serialised message.
        xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
        // Lets replies carry elements the reply DTOs lack without failing the parse.
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Selects this integration by an exact match on one app id; a null appId gives false.
     */
    public boolean isWjrcb(Long appId) {
        return Objects.equals(62363L, appId);
    }

    /**
     * Changes the given message so that it becomes a POST to the URL without its query, with the
     * parsed query params as auth params. The URL must contain '?', because getNewUrl cuts at
     * indexOf('?') and an index of -1 throws. For example, host/deduct?uid=7&credits=10 posts to
     * host/deduct with uid 7 and credits 10 in the XML body.
     */
    public HttpRequestBase getSubCreditsHttpRequest(CreditsMessage message) {
        String url = message.getHttpUrl();
        String newUrl = getNewUrl(url);
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramsStr);
        message.setHttpType("post");
        message.setHttpUrl(newUrl);
        message.setAuthParams(params);
        return getSubCreditsHttpPost(message.getHttpUrl(), params);
    }

    /**
     * Does the same split as getSubCreditsHttpRequest for queue-borne messages, except that the
     * http type is set as the code 2 and the auth params go on the inner sub-credits message.
     */
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        String url = message.getHttpUrl();
        String newUrl = url.substring(0, url.indexOf('?'));
        String paramsStr = url.substring(url.indexOf('?') + 1);
        Map<String, String> params = AssembleTool.getUrlParams(paramsStr);
        message.getSubCreditsMsg().setHttpType(2);
        message.setHttpUrl(newUrl);
        message.getSubCreditsMsg().setAuthParams(params);
        return getSubCreditsHttpPost(message.getHttpUrl(), params);
    }

    public String parseCreditsRsp(String body) {
        log.info("苏州农商扣积分response, body={}", body);
        WjrcbResponseMessage<WjrcbCreditsResultDto> message;
        try {
            // A reply that is not parseable XML is returned unchanged instead of as JSON, so
            // callers receive the raw body.
            message = xmlMapper.readValue(body, new TypeReference<WjrcbResponseMessage<WjrcbCreditsResultDto>>(){});
        } catch (Exception e) {
            log.error("苏州农商xml反序列化失败, body={}", body, e);
            //直接返回原字符串
            return body;
        }
        // The result always carries the reply's reject message. Status is ok only when the code is
        // 000000, a body is present and its status is S. For example, code 000000 with status F
        // gives fail plus bizId and credits, while any other code gives fail with no bizId.
        JSONObject json = new JSONObject();
        json.put("errorMessage", message.getHead().getRejMsg());
        if (SUCCESS_CODE.equals(message.getHead().getRejCode()) && message.getBody() != null) {
            json.put("status", Objects.equals("S", message.getBody().getStatus()) ? "ok" : "fail");
            json.put("bizId", message.getBody().getTransSeq());
            json.put("credits", message.getBody().getCredits());
        } else {
            json.put("status", "fail");
        }
        return json.toString();
    }

    public HttpRequestBase getRequestNotify(String notifyUrl, NotifyQueueDO record) {
        String transfer = record.getTransfer();
        Map<String, String> transferMap = getTransferMap(transfer);
        WjrcbRequestMessage<WjrcbRequestNotifyDto> message = new WjrcbRequestMessage<>();
        // The head is stamped with the current time when it is constructed.
        WjrcbRequestMessageHead head = new WjrcbRequestMessageHead(new Date());
        head.setTransactionId("ResultNotify");
        if (MapUtils.isNotEmpty(transferMap)) {
            head.setIdType(transferMap.get("IdType"));
            head.setIdNo(transferMap.get("IdNo"));
        }
        message.setHead(head);
        WjrcbRequestNotifyDto body = new WjrcbRequestNotifyDto();
        body.setBizId(record.getDeveloperBizId());
        // A null or false result maps to F; only Boolean TRUE maps to S.
        body.setStatus(Boolean.TRUE.equals(record.getResult()) ? "S" : "F");
        body.setUserId(record.getPartnerUserId());
        body.setOrderNum(record.getTalrevexOrderNum());
        message.setBody(body);
        String content;
        try {
            content = xmlMapper.writeValueAsString(message);
        } catch (Exception e) {
            log.error("苏州农商xml序列化异常, content={}", JSON.toJSONString(message), e);
            // A serialisation failure is logged with a JSON dump of the message and rethrown as a
            // partner exception, so no request is returned.
            throw new ThirdpatyException("xml序列化异常");
        }
        HttpPost request = new HttpPost(notifyUrl);
        request.addHeader("accept", "text/b2exml; charset=GBK");
        request.setEntity(new StringEntity(content, ContentType.create("application/stream", StandardCharsets.UTF_8)));
        return request;
    }

    public String getResponseNotify(String body) {
        log.info("苏州农商通知response, body={}", body);
        WjrcbResponseMessage<Object> message;
        try {
            message = xmlMapper.readValue(body, new TypeReference<WjrcbResponseMessage<Object>>(){});
        } catch (Exception e) {
            log.error("苏州农商xml反序列化失败, body={}", body, e);
            //直接返回原字符串
            return body;
        }
        // Only the head's reject code is checked; the body is parsed into a plain Object and
        // ignored. On success the fixed string ok is returned, otherwise the raw reply.
        if (SUCCESS_CODE.equals(message.getHead().getRejCode())) {
            return "ok";
        }
        return body;
    }

    /**
     * 取?之前的值作为url
     */
    private String getNewUrl(String url) {
        return url.substring(0, url.indexOf('?'));
    }

    /**
     * http接口方式请求参数
     */
    private HttpRequestBase getSubCreditsHttpPost(String httpUrl, Map<String, String> params) {
        String content = getSubCreditsMessage(params);
        HttpPost request = new HttpPost(httpUrl);
        request.addHeader("accept", "text/b2exml; charset=GBK");
        request.setEntity(new StringEntity(content, ContentType.create("application/stream", StandardCharsets.UTF_8)));
        return request;
    }

    private String getSubCreditsMessage(Map<String, String> params) {
        // The transfer parameter is itself URL-encoded query text, which is decoded and parsed
        // again for the head's identity fields; a missing or undecodable transfer leaves them
        // unset.
        String transfer = params.get("transfer");
        Map<String, String> transferMap = getTransferMap(transfer);
        WjrcbRequestMessage<WjrcbCreditsRequestDto> request = new WjrcbRequestMessage<>();
        WjrcbRequestMessageHead head = new WjrcbRequestMessageHead(new Date());
        head.setTransactionId("PointAdjust");
        if (MapUtils.isNotEmpty(transferMap)) {
            head.setIdType(transferMap.get("IdType"));
            head.setIdNo(transferMap.get("IdNo"));
        }
        request.setHead(head);
        WjrcbCreditsRequestDto body = new WjrcbCreditsRequestDto();
        body.setOrderNum(params.get("orderNum"));
        body.setUserId(params.get("uid"));
        body.setCredits(params.get("credits"));
        body.setDescription(params.get("description"));
        body.setOrderType(params.get("type"));
        //面额
        body.setOrderAmount(params.get("facePrice"));
        body.setActualPrice(params.get("actualPrice"));
        body.setParams(params.get("params"));
        // The event name is the same for every deduction. The other body fields copy query
        // parameters as they are, so a missing parameter leaves its field null.
        body.setEvent("ExchangeEvent");
        request.setBody(body);
        try {
            return xmlMapper.writeValueAsString(request);
        } catch (Exception e) {
            log.error("苏州农商扣积分参数xml序列化异常, content={}", JSON.toJSONString(request), e);
            throw new ThirdpatyException("苏州农商扣积分参数xml序列化异常");
        }
    }

    /**
     * Returns null, not an empty map, for empty input or a decoding error; callers guard with
     * MapUtils.isNotEmpty, which accepts null.
     */
    private Map<String, String> getTransferMap(String encodedTransfer) {
        if (StringUtils.isEmpty(encodedTransfer)) {
            return null;
        }
        String transfer;
        try {
            transfer = URLDecoder.decode(encodedTransfer, StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            log.error("苏州农商transfer解码异常, transfer={}", encodedTransfer, e);
            return null;
        }
        return AssembleTool.getUrlParams(transfer);
    }
}
