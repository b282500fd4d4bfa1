/*
 * Converts the platform's credit and virtual-goods calls into signed JSON POSTs for an external
 * member-points service, and maps its replies back into status documents. Each request builder
 * takes parameters from the query string of the incoming URL and builds a body. It signs the body
 * through getHttpRequestHeaders and getSign, rewrites the message's URL and auth params, and
 * returns an HttpPost. parseCreditsResponse and getVirtualResponse turn the service's Code/Message
 * JSON into "status" results. Each deduction the service accepts is saved as a rollback record.
 * rollbackCredits later reads that record on a pool thread, adds the credits back and stores the
 * outcome on the record.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.livat.LivatConfig;
import cn.com.talrevex.constant.livat.LivatConstant;
import cn.com.talrevex.dao.custom.LivatRollbackRecordDAO;
import cn.com.talrevex.domain.LivatRollbackRecordDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.enums.livat.LivatRollbackRecordStatusEnum;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.HttpUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LivatApi {

    /**
     * Sent as ScoreEvent in every add and subtract body built here.
     */
    private static final Integer SCORE_EVENT = 2000;

    private static final Logger log = LoggerFactory.getLogger(LivatApi.class);

    /**
     * Value of the service's "Code" field that means success, both at the top level and in each
     * Data entry of a recharge reply.
     */
    private static final Integer SUCCESS_CODE = 1;

    /**
     * 虚拟商品积分前缀
     */
    private static final String VIRTUAL_CREDITS_PRE = "HJJF-";

    @Resource
    private LivatConstant livatConstant;


    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    @Resource
    private LivatRollbackRecordDAO livatRollbackRecordDAO;

    /**
     * Runs refunds off the caller's thread; see rollbackCredits.
     */
    @Resource(name = "httpCallbackExecutorService")
    private ExecutorService httpCallbackExecutorService;


    /**
     * True only when appId is in the configured list; the other methods look up that app's
     * LivatConfig by the same id.
     */
    public boolean isLivat(Long appId) {
        return livatConstant.getAppId().contains(appId);
    }

    /**
     * 接口：积分减少
     */
    public HttpRequestBase getSubCreditsHttpRequest(CreditsMessage message, Long appId) {
        String url = message.getHttpUrl();
        String newUrl = url.substring(0, url.indexOf('?'));
        String paramsStr = url.substring(url.indexOf('?') + 1);

        Map<String, String> authParams = AssembleTool.getUrlParams(paramsStr);

        LivatConfig livatConfig = livatConstant.getConfigParamsMap().get(appId);

        // 将原积分请求整合为livat的请求
        Map<String, String> body = getCreditsHttpBody(authParams);

        // The signed time comes from the query's "timestamp" in epoch milliseconds, formatted as
        // yyyyMMddHHmmss. A missing or non-numeric value makes parseLong throw
        // NumberFormatException.
        Map<String, String> headers = getHttpRequestHeaders(JSON.toJSONString(body), Long.parseLong(authParams.get("timestamp")), livatConfig);

        // Body fields and signature headers go into one map on the message, so Mobile, Score and
        // TransID sit under the keys that parseCreditsResponse reads.
        Map<String, String> newAuthParams = Maps.newHashMap();
        newAuthParams.putAll(body);
        newAuthParams.putAll(headers);

        // The call is now a POST to the bare URL, so the message's type and URL are rewritten to
        // match the returned request.
        message.setHttpType("post");
        message.setHttpUrl(newUrl);
        message.setAuthParams(newAuthParams);
        return getHttpPost(message.getHttpUrl(), JSON.toJSONString(body), headers);
    }

    /**
     * 接口：积分减少(mq)
     */
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message, Long appId) {
        // Same steps as getSubCreditsHttpRequest, including the '?' requirement, applied to the MQ
        // wrapper.
        String url = message.getHttpUrl();
        String newUrl = url.substring(0, url.indexOf('?'));
        String paramsStr = url.substring(url.indexOf('?') + 1);

        Map<String, String> authParams = AssembleTool.getUrlParams(paramsStr);

        LivatConfig livatConfig = livatConstant.getConfigParamsMap().get(appId);

        // 将原积分请求整合为livat的请求
        Map<String, String> body = getCreditsHttpBody(authParams);

        Map<String, String> headers = getHttpRequestHeaders(JSON.toJSONString(body), Long.parseLong(authParams.get("timestamp")), livatConfig);

        Map<String, String> newAuthParams = Maps.newHashMap();
        newAuthParams.putAll(body);
        newAuthParams.putAll(headers);

        // Here the HTTP type is the numeric code 2 on the inner message, not the string "post".
        message.getSubCreditsMsg().setHttpType(2);
        message.setHttpUrl(newUrl);
        message.getSubCreditsMsg().setAuthParams(newAuthParams);
        return getHttpPost(message.getHttpUrl(), JSON.toJSONString(body), headers);
    }

    /**
     * The body comes from the same getCreditsHttpBody as a deduction, so adding and subtracting
     * differ only in the endpoint URL the message already carries.
     */
    public HttpRequestBase getAddCreditsHttpRequest(CreditsMessageDto message, Long appId) {
        String url = message.getHttpUrl();
        String newUrl = url.substring(0, url.indexOf('?'));
        String paramsStr = url.substring(url.indexOf('?') + 1);

        Map<String, String> authParams = AssembleTool.getUrlParams(paramsStr);

        LivatConfig livatConfig = livatConstant.getConfigParamsMap().get(appId);

        // 将原积分请求整合为livat的请求
        Map<String, String> body = getCreditsHttpBody(authParams);

        Map<String, String> headers = getHttpRequestHeaders(JSON.toJSONString(body), Long.parseLong(authParams.get("timestamp")), livatConfig);

        Map<String, String> newAuthParams = Maps.newHashMap();
        newAuthParams.putAll(body);
        newAuthParams.putAll(headers);

        message.setHttpType("post");
        message.setHttpUrl(newUrl);
        message.setAuthParams(newAuthParams);
        return getHttpPost(message.getHttpUrl(), JSON.toJSONString(body), headers);
    }

    /**
     * The result is status "ok" when Code is 1, and otherwise "fail" with the service's Message.
     * bizId is the current millis followed by six random digits: millis 1000 and digits 123456
     * give "1000123456".
     */
    public String parseCreditsResponse(String body, Boolean addCredits, Map<String, String> authParams, Long appId) {
        log.info("livat加减积分response, add={}, body={}", addCredits, body);
        JSONObject jsonBody = JSON.parseObject(body);
        JSONObject result = new JSONObject();

        if (SUCCESS_CODE.equals(jsonBody.getInteger("Code"))) {
            result.put("status", "ok");
            result.put("bizId", System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
            // getCredits returns null on any failure, and String.valueOf then stores the text
            // "null" as credits.
            result.put("credits", String.valueOf(getCredits(authParams.get("Mobile"), appId)));
            // Only deductions get a record, because rollbackCredits refunds by adding the stored
            // Score back.
            if (!addCredits) {
                // 记录本次减积分，供回滚时使用
                LivatRollbackRecordDO rollbackRecord = new LivatRollbackRecordDO();
                rollbackRecord.setPartnerUserId(authParams.get("Mobile"));
                rollbackRecord.setOrderNum(authParams.get("TransID"));
                // A new record starts as NEED_ROLLBACK; doRollbackCredits turns away only records
                // in NEED_NOT_ROLLBACK.
                rollbackRecord.setRecordStatus(LivatRollbackRecordStatusEnum.NEED_ROLLBACK.getCode());
                // Long.valueOf throws NumberFormatException when Score is missing or not numeric,
                // after the success result is built but before it is returned.
                rollbackRecord.setCredits(Long.valueOf(authParams.get("Score")));
                rollbackRecord.setAppId(appId);
                livatRollbackRecordDAO.insert(rollbackRecord);
            }
        } else {
            result.put("status", "fail");
            result.put("errorMessage", jsonBody.getString("Message"));
        }
        return result.toString();
    }

    /**
     * Returns at once. The outcome reaches only the record's status and the log, never the caller.
     */
    public void rollbackCredits(NotifyQueueDO notify) {
        httpCallbackExecutorService.execute(() -> doRollbackCredits(notify));
    }

    private void doRollbackCredits(NotifyQueueDO notify) {
        // A record is found only if its stored order number, the deduction's TransID, equals this
        // notification's order number.
        LivatRollbackRecordDO rollbackRecord = livatRollbackRecordDAO.selectByOrderNum(notify.getTalrevexOrderNum());

        if (rollbackRecord == null) {
            log.error("livat积分回滚记录不存在{}", notify.getTalrevexOrderNum());
            return;
        }

        // Every other status goes on to a refund attempt, including ALREADY_ROLLBACK and
        // ROLLBACK_FAIL.
        if (LivatRollbackRecordStatusEnum.NEED_NOT_ROLLBACK.getCode().equals(rollbackRecord.getRecordStatus())) {
            log.error("livat该状态不允许回滚积分{}", notify.getTalrevexOrderNum());
            return;
        }

        try {
            // The status and error text are written before the remote call, so a stop between the
            // two updates leaves NEED_ROLLBACK with the new message.
            LivatRollbackRecordDO update = new LivatRollbackRecordDO();

            update.setId(rollbackRecord.getId());
            update.setRollbackMessage(notify.getError4developer());
            update.setRecordStatus(LivatRollbackRecordStatusEnum.NEED_ROLLBACK.getCode());
            livatRollbackRecordDAO.updateById(update);

            // Credits come from the stored record and the user from the notification. The
            // "-rollback" suffix gives the refund a TransID distinct from the deduction's.
            // A failed add throws, so the catch marks the record ROLLBACK_FAIL.
            addCredits(notify.getPartnerUserId(), rollbackRecord.getCredits(), notify.getTalrevexOrderNum() + "-rollback", notify.getAppId());

            // The same update object is reused, so the rollback message is written again along
            // with the ALREADY_ROLLBACK status.
            update.setRecordStatus(LivatRollbackRecordStatusEnum.ALREADY_ROLLBACK.getCode());
            livatRollbackRecordDAO.updateById(update);
        } catch (Exception e) {
            log.error("livat积分回滚失败{}, detail={}", notify.getTalrevexOrderNum(), JSON.toJSONString(notify), e);
            LivatRollbackRecordDO update = new LivatRollbackRecordDO();

            update.setId(rollbackRecord.getId());
            update.setRollbackMessage(notify.getError4developer());
            update.setRecordStatus(LivatRollbackRecordStatusEnum.ROLLBACK_FAIL.getCode());
            livatRollbackRecordDAO.updateById(update);

            return;
        }
        log.info("livat积分回滚成功{}, detail={}", notify.getTalrevexOrderNum(), JSON.toJSONString(notify));
    }

    /**
     * 虚拟商品充值
     */
    public HttpRequestBase getVirtualRequest(SupplierRequest request, Long appId) {
        // Same '?' requirement as the credit builders.
        String url = request.getHttpUrl();
        String newUrl = url.substring(0, url.indexOf('?'));
        String paramsStr = url.substring(url.indexOf('?') + 1);

        Map<String, String> authParams = AssembleTool.getUrlParams(paramsStr);

        LivatConfig livatConfig = livatConstant.getConfigParamsMap().get(appId);

        // The "params" query value picks the path. An "HJJF-" prefix means a credit top-up of the
        // number after it, so "HJJF-50" adds 50. Any other value is sent as the PICMID goods ID.
        String goodsNum = authParams.get("params");
        if (StringUtils.isNotBlank(goodsNum) && goodsNum.startsWith(VIRTUAL_CREDITS_PRE)) {
            // The query params are kept on the request so that getVirtualResponse sees the same
            // prefix and picks the matching reply parser.
            if (request.getAuthParams() == null) {
                request.setAuthParams(authParams);
            } else {
                request.getAuthParams().putAll(authParams);
            }
            authParams.put("credits", goodsNum.replace(VIRTUAL_CREDITS_PRE, ""));
            return getAddCreditsVirtualRequest(authParams, livatConfig);
        }

        // 整合充值的请求
        Map<String, String> item = Maps.newHashMap();
        item.put("BussinessID", authParams.get("orderNum"));
        // The current millis are joined to orderNum and the developer app ID, so repeated attempts
        // for one order get distinct TraceIDs.
        item.put("TraceID", authParams.get("orderNum") + System.currentTimeMillis() + livatConfig.getDeveloperAppId());
        item.put("PICMID", authParams.get("params"));
        item.put("Mobile", authParams.get("uid"));
        JSONArray items = new JSONArray();
        // The round trip through JSON turns the map into a JSONObject that the array can hold.
        items.add(JSON.parseObject(JSON.toJSONString(item)));

        JSONObject body = new JSONObject();
        body.put("UserList", items);

        Map<String, String> headers = getHttpRequestHeaders(body.toJSONString(), Long.parseLong(authParams.get("timestamp")), livatConfig);

        Map<String, String> newAuthParams = Maps.newHashMap();
        newAuthParams.putAll(item);
        newAuthParams.putAll(headers);

        request.setHttpUrl(newUrl);
        request.setAuthParams(newAuthParams);
        return getHttpPost(newUrl, body.toJSONString(), headers);
    }

    /**
     * On this path the request's URL and auth params are not rewritten. The call goes to the
     * configured add-credits URL, and the signature uses the current time rather than the query's
     * timestamp.
     */
    private HttpRequestBase getAddCreditsVirtualRequest(Map<String, String> authParams, LivatConfig livatConfig) {
        Map<String, String> body = Maps.newHashMap();
        body.put("Mobile", authParams.get("uid"));
        body.put("ScoreEvent", SCORE_EVENT + "");
        body.put("Score", authParams.get("credits"));
        body.put("TransID", authParams.get("orderNum") + System.currentTimeMillis() + livatConfig.getDeveloperAppId());

        return getHttpPost(livatConstant.getCreditsAddUrl(), JSON.toJSONString(body), getHttpRequestHeaders(JSON.toJSONString(body), System.currentTimeMillis(), livatConfig));
    }

    /**
     * The prefix test mirrors getVirtualRequest. When the request has no auth params, goodsNum
     * stays blank and the goods path is taken.
     */
    public String getVirtualResponse(SupplierRequest request, String body) {
        log.info("livat虚拟商品充值响应结果response, body={}", body);

        Map<String, String> params = request.getAuthParams();

        String goodsNum = "";
        if (params != null) {
            goodsNum = params.get("params");
        }

        if (StringUtils.isNotBlank(goodsNum) && goodsNum.startsWith(VIRTUAL_CREDITS_PRE)) {
            return getAddCreditsVirtualResponse(body);
        }

        JSONObject jsonBody = JSON.parseObject(body);
        JSONObject result = new JSONObject();

        if (!SUCCESS_CODE.equals(jsonBody.getInteger("Code"))) {
            result.put("status", "fail");
            result.put("errorMessage", jsonBody.getString("Message"));
            return result.toString();
        }

        // Only the first Data entry is read, matching the single-user UserList that
        // getVirtualRequest sends.
        JSONObject jsonData = jsonBody.getJSONArray("Data").getJSONObject(0);
        // IsSuccess fails an entry only when it is explicitly false. When it is missing, the
        // entry's own Code must be 1.
        if (Boolean.FALSE.equals(jsonData.getBoolean("IsSuccess"))
                || !SUCCESS_CODE.equals(jsonData.getInteger("Code"))) {
            result.put("status", "fail");
            result.put("errorMessage", jsonData.getString("FailReason"));
            return result.toString();
        }

        // Both virtual paths report "success", while parseCreditsResponse reports "ok".
        result.put("status", "success");
        return result.toString();
    }

    private String getAddCreditsVirtualResponse(String body) {
        JSONObject jsonBody = JSON.parseObject(body);
        JSONObject talrevexDoc = new JSONObject();
        if (!SUCCESS_CODE.equals(jsonBody.getInteger("Code"))) {
            talrevexDoc.put("status", "fail");
            talrevexDoc.put("errorMessage", jsonBody.getString("Message"));
            return talrevexDoc.toString();
        }
        talrevexDoc.put("status", "success");
        return talrevexDoc.toJSONString();
    }

    /**
     * Returns Data.Score when Code is 1. It returns null when Code differs or when the call, the
     * parse or the field access throws. It signs like getHttpRequestHeaders but with the current
     * time.
     */
    public Long getCredits(String uid, Long appId) {
        String datetime = DateTime.now().toString("yyyyMMddHHmmss");

        Map<String, String> body = Maps.newHashMap();
        body.put("Mobile", uid);
        HttpPost request = new HttpPost(livatConstant.getVipInfoApiUrl());
        request.setEntity(new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON));

        LivatConfig livatConfig = livatConstant.getConfigParamsMap().get(appId);

        request.setHeader("AppID", livatConfig.getDeveloperAppId());
        request.setHeader("PublicKey", livatConfig.getDeveloperPublicKey());
        request.setHeader("TimeStamp", datetime);
        request.setHeader("Sign", getSign(JSON.toJSONString(body), datetime, livatConfig));

        String response = null;
        HttpUtils.resetTimeOut(request);
        // try-with-resources closes the response on every path, including the early return of
        // null.
        try (CloseableHttpResponse resp = httpClient.execute(request);) {
            response = EntityUtils.toString(resp.getEntity());
            JSONObject jsonResult = JSON.parseObject(response);
            Integer code = jsonResult.getInteger("Code");
            if (!SUCCESS_CODE.equals(code)) {
                String error = jsonResult.getString("Message");

                log.error("livat获取会员信息接口调用失败, request={}, params={}, response={}, code={}, msg={}", request, body, response, code, error);
                return null;
            }
            return jsonResult.getJSONObject("Data").getLong("Score");
        } catch (Exception e) {
            log.error("livat获取会员信息接口调用失败, request={}, params={}, response={}", request, body, response, e);
        }
        return null;
    }

    /**
     * Posts an add-credits call. A failed call is logged and thrown as ThirdpatyException.
     */
    private void addCredits(String uid, Long credits, String orderNum, Long appId) {
        // Posts with the current time as the signed timestamp. The caller's orderNum becomes the
        // TransID.
        Map<String, String> body = Maps.newHashMap();
        body.put("Mobile", uid);
        body.put("ScoreEvent", SCORE_EVENT + "");
        body.put("Score", String.valueOf(credits));
        body.put("TransID", orderNum);

        LivatConfig livatConfig = livatConstant.getConfigParamsMap().get(appId);

        HttpRequestBase request = getHttpPost(livatConstant.getCreditsAddUrl(), JSON.toJSONString(body), getHttpRequestHeaders(JSON.toJSONString(body), System.currentTimeMillis(), livatConfig));
        String response = null;
        HttpUtils.resetTimeOut(request);

        // A ThirdpatyException thrown for a code other than 1 is caught by this same catch. It is
        // logged again and replaced by one with the generic message, so callers never see the code
        // or message.
        try (CloseableHttpResponse resp = httpClient.execute(request);) {
            response = EntityUtils.toString(resp.getEntity());
            JSONObject jsonResult = JSON.parseObject(response);
            Integer code = jsonResult.getInteger("Code");
            if (!SUCCESS_CODE.equals(code)) {
                String error = jsonResult.getString("Message");

                log.error("livat加积分接口调用失败, request={}, response={}, code={}, msg={}", request, response, code, error);
                throw new ThirdpatyException("livat加积分接口调用失败, code=" + code + ", msg=" + error);
            }
        } catch (Exception e) {
            log.error("livat加积分接口调用失败, request={}, response={}", request, response, e);
            throw new ThirdpatyException("livat加积分接口调用失败");
        }
    }

    /**
     * The JSON entity is sent as application/json in UTF-8. Each header in the map is set,
     * replacing any earlier value under the same name.
     */
    private HttpRequestBase getHttpPost(String httpUrl, String jsonBody, Map<String, String> headers) {
        HttpPost request = new HttpPost(httpUrl);
        request.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.setHeader(entry.getKey(), entry.getValue());
        }
        return request;
    }

    /**
     * Sign covers the exact jsonBody string, so the body must be sent exactly as it was signed.
     */
    private Map<String, String> getHttpRequestHeaders(String jsonBody, long timestamp, LivatConfig livatConfig) {
        String datetime = new DateTime(timestamp).toString("yyyyMMddHHmmss");
        Map<String, String> headers = Maps.newHashMap();
        headers.put("AppID", livatConfig.getDeveloperAppId());
        headers.put("PublicKey", livatConfig.getDeveloperPublicKey());
        headers.put("TimeStamp", datetime);
        headers.put("Sign", getSign(jsonBody, datetime, livatConfig));
        return headers;
    }

    /**
     * Reason is URL-encoded as UTF-8, so spaces become "+". A missing description makes encode
     * throw; that is logged and the body goes out without Reason.
     */
    private Map<String, String> getCreditsHttpBody(Map<String, String> authParams) {
        Map<String, String> map = Maps.newHashMap();
        map.put("Mobile", authParams.get("uid"));
        map.put("ScoreEvent", SCORE_EVENT + "");
        map.put("Score", authParams.get("credits"));
        try {
            map.put("Reason", URLEncoder.encode(authParams.get("description"), StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            log.error("", e);
        }
        map.put("TransID", authParams.get("orderNum"));
        return map;
    }

    /**
     * Takes the MD5 of
     * "{publicKey:<pub>,timeStamp:<yyyyMMddHHmmss>,data:<json>,privateKey:<priv>}" as 32 hex
     * characters. It keeps characters 8 through 23, which gives 16, and uppercases them.
     */
    private String getSign(String jsonParams, String datetime, LivatConfig livatConfig) {
        String encryptString = "{publicKey:" + livatConfig.getDeveloperPublicKey()
                + ",timeStamp:" + datetime
                + ",data:" + jsonParams
                + ",privateKey:" + livatConfig.getDeveloperPrivateKey() + "}";
        return DigestUtils.md5Hex(encryptString).substring(8, 24).toUpperCase();
    }
}
