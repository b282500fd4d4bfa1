/*
 * Builds signed JSON POST requests for a remote points and coupon service and turns its JSON
 * replies into this system's status strings. Each public builder starts from a URL whose query
 * holds the caller's values. It splits off the base URL, assembles a parameter map (shared fields
 * plus, for points, a transaction id and a signature over a sorted subset), and wraps it with four
 * custom headers. It then writes the final URL and parameter map back onto the message or request.
 * Virtual goods need a call order: getVirtualRequest stores the parsed goods type under
 * virtualType in the request params, and getVirtualResponse later reads it to pick the matching
 * reply parser.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.constant.HuaweiConfig;
import cn.com.talrevex.credits.sdk.AddCreditsParams;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.order.center.api.dto.CreditsMessage;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.huawei.SignUtils;
import cn.com.talrevex.wolf.utils.UrlUtils2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HuaweiApi {

    private static final Logger LOG = LoggerFactory.getLogger(HuaweiApi.class);

    /**
     * 唯一，区分优惠券类型的key
     */
    private static final String VIRTUAL_TYPE_KEY = "virtualType";

    /**
     * 使用 signAddCreditsActCode 的加积分来源类型
     */
    private static final ImmutableSet<String> SOURCE_TYPE = ImmutableSet.of("reSign", "sign");

    /**
     * Supplies every app id, action code, path, header value and key used here; each build reads
     * it afresh, so config changes apply to the next request.
     */
    @Autowired
    private HuaweiConfig huaweiConfig;

    public boolean isHuaweiApp(Long appId) {
        return huaweiConfig.isHuaweiApp(appId);
    }

    /**
     * Deduct-points flow: the endpoint is the message URL without its query, and the body comes
     * from the query values uid, credits and timestamp signed with the consume action code. Any
     * failure is logged with the message and rethrown as IllegalStateException, so callers never
     * get a half-built request.
     */
    public HttpRequestBase getSubCreditsHttpRequest(CreditsMessage message) {
        try {
            String url = UrlUtils2.extractUrl(message.getHttpUrl());
            Map<String, String> requestParams = buildConsumeCreditsParams(message.getHttpUrl());
            HttpRequestBase result = buildJsonRequest(url, requestParams);
            // The URL and auth params are replaced only after the request is built, so a failed
            // build leaves the message still holding its full URL with query.
            message.setHttpUrl(url);
            message.setAuthParams(requestParams);
            LOG.info("huawei 扣积分请求\n\nurl:\n{}\n\nparams:\n{}\n\nheaders:\n{}", message.getHttpUrl(), JSON.toJSONString(requestParams), JSON.toJSONString(headerMap(result.getAllHeaders())));
            return result;
        } catch (Exception e) {
            LOG.error("huawei 创建扣积分请求异常 message={}", JSON.toJSONString(message), e);
            throw new IllegalStateException(e);
        }
    }
    /**
     * Same steps as getSubCreditsHttpRequest for a queued wrapper: the base URL goes on the
     * wrapper, but the auth params go on its inner sub-credits message.
     */
    public HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        try {
            String url = UrlUtils2.extractUrl(message.getHttpUrl());
            Map<String, String> requestParams = buildConsumeCreditsParams(message.getHttpUrl());
            HttpRequestBase result = buildJsonRequest(url, requestParams);
            message.setHttpUrl(url);
            message.getSubCreditsMsg().setAuthParams(requestParams);
            LOG.info("huawei 扣积分请求\n\nurl:\n{}\n\nparams:\n{}\n\nheaders:\n{}", message.getHttpUrl(), JSON.toJSONString(requestParams), JSON.toJSONString(headerMap(result.getAllHeaders())));
            return result;
        } catch (Exception e) {
            LOG.error("huawei 创建扣积分请求异常 message={}", JSON.toJSONString(message), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Add-points counterpart: the action code depends on the type in the message's
     * AddCreditsParams (see buildAddCreditsParams); the build, write-back and error handling match
     * the deduct flow.
     */
    public HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
        try {
            String url = UrlUtils2.extractUrl(message.getHttpUrl());
            Map<String, String> requestParams = buildAddCreditsParams(message.getHttpUrl(),message.getAddCreditsParams());
            HttpRequestBase result = buildJsonRequest(url, requestParams);
            message.setHttpUrl(url);
            message.setAuthParams(requestParams);
            LOG.info("huawei 加积分请求\n\nurl:\n{}\n\nparams:\n{}\n\nheaders:\n{}", message.getHttpUrl(), JSON.toJSONString(requestParams), JSON.toJSONString(headerMap(result.getAllHeaders())));
            return result;
        } catch (Exception e) {
            LOG.error("huawei 创建加积分请求异常 message={}", JSON.toJSONString(message), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解析加/扣积分响应结果
     * @param body 响应内容
     * @param addCredits 是否加积分
     */
    public String parseCreditsResponse(String body, Boolean addCredits) {
        LOG.info("huawei {}积分响应结果\n{}",addCredits?"加":"扣", body);

        JSONObject result = new JSONObject();
        try {
            JSONObject json = JSON.parseObject(body);
            // Success needs both success=true and code equal to the string "0"; a missing code
            // fails. The bizId is made locally, not taken from the reply: current millis plus six
            // random digits, e.g. 1700000000000 and 123456 give "1700000000000123456".
            if (json.getBooleanValue("success") && "0".equals(json.getString("code"))) {
                result.put("status", "ok");
                result.put("bizId", System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
            } else {
                result.put("status", "fail");
                result.put("errorMessage", json.getString("msg"));
            }
        } catch (Exception e) {
            // Any parse or read failure becomes a fail status with a fixed message, so callers
            // always get a status JSON instead of an exception.
            LOG.error("huawei 解析{}积分响应结果异常 response={}", addCredits?"加":"扣", body, e);
            result.put("status", "fail");
            result.put("errorMessage", "解析响应结果异常");
        }

        return result.toJSONString();
    }

    /**
     * The query value "params" holds the merchant code in TYPE-VALUE form. The chosen builder
     * replaces the request URL with the domain plus a configured path and stores the sent params,
     * so the log line below shows the final URL.
     */
    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        try {
            // 外部参数表，有优惠券码
            Map<String, String> params = UrlUtils2.extractUrlParamsFromUrl(request.getHttpUrl());
            // 获取类型信息
            Pair<String, String> thirdCode = parseThirdCode(params.get("params"));
            String domain = UrlUtils2.extractUrl(request.getHttpUrl());
            HttpRequestBase result = buildVirtualRequestByType(request, domain, params, thirdCode.getLeft(), thirdCode.getRight());
            LOG.info("huawei 虚拟商品充值请求\n\nurl:\n{}\n\nparams:\n{}\n\nheaders:\n{}", request.getHttpUrl(), JSON.toJSONString(request.getAuthParams()), JSON.toJSONString(headerMap(result.getAllHeaders())));
            return result;
        } catch (Exception e) {
            LOG.error("huawei 创建虚拟商品请求参数异常 request={}", JSON.toJSONString(request), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must run after getVirtualRequest on the same request, because the type comes from
     * markVirtualType. A null params map or an unknown or missing type ends in the catch and
     * yields fail rather than an exception.
     */
    public String getVirtualResponse(SupplierRequest request, String body) {
        try {
            String type = request.getParams().get(VIRTUAL_TYPE_KEY);
            LOG.info("huawei 虚拟商品充值响应结果\n\ntype:\n{}\n\nresponse:\n{}",type, body);

            return parseVirtualResponseByType(type, body);
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            LOG.error("huawei 解析虚拟商品响应结果异常 response={}", body, e);
            result.put("status", "fail");
            result.put("errorMessage", "解析响应结果异常");
            return result.toJSONString();
        }
    }

    /**
     * Dispatch mirrors buildVirtualRequestByType; the type was upper-cased in parseThirdCode, and
     * the comparison with config values is case-sensitive.
     */
    private String parseVirtualResponseByType(String type, String body) {
        if (huaweiConfig.getVirtualTypeCredits().equals(type)) {
            return parseAddCreditsVirtualResponse(body);
        } else if (huaweiConfig.getVirtualTypeCouponBatch().equals(type)) {
            return parseCouponBatchVirtualResponse(body);
        } else if (huaweiConfig.getVirtualTypeCouponCode().equals(type)) {
            return parseCouponCodeVirtualResponse(body);
        } else {
            throw new UnsupportedOperationException("不支持该虚拟商品类型：" + type);
        }
    }

    /**
     * Coupon-code replies use the same format as batch replies.
     */
    private String parseCouponCodeVirtualResponse(String body) {
        return parseCouponBatchVirtualResponse(body);
    }

    private String parseCouponBatchVirtualResponse(String body) {
        JSONObject result = new JSONObject();
        JSONObject json = JSON.parseObject(body);
        // code默认0
        String code = StringUtils.defaultIfBlank(json.getString("code"), "0");
        // Unlike points replies, a blank code counts as "0", so {"success":true} alone is success.
        // The status word here is "success", while parseCreditsResponse uses "ok".
        if (json.getBooleanValue("success") && "0".equals(code)) {
            result.put("status", "success");
            result.put("supplierBizId", System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
        } else {
            result.put("status", "fail");
            // 优先取errorTip，为空时取msg
            result.put("errorMessage", StringUtils.defaultIfBlank(json.getString("errorTip"), json.getString("msg")));
        }
        return result.toJSONString();
    }

    /**
     * Strict check: code must be exactly "0" and success true, so a reply without code fails.
     */
    private String parseAddCreditsVirtualResponse(String body) {
        JSONObject result = new JSONObject();
        JSONObject json = JSON.parseObject(body);
        if (json.getBooleanValue("success") && "0".equals(json.getString("code"))) {
            result.put("status", "success");
            result.put("supplierBizId", System.currentTimeMillis() + RandomStringUtils.randomNumeric(6));
        } else {
            result.put("status", "fail");
            result.put("errorMessage", json.getString("msg"));
        }
        return result.toJSONString();
    }

    /**
     * The type is recorded before dispatch, so even an unsupported type is stored on the request
     * before the exception is thrown.
     */
    private HttpRequestBase buildVirtualRequestByType(SupplierRequest request, String domain, Map<String, String> params, String type, String value) throws Exception {
        // 记录虚拟商品类型，解析响应时使用
        markVirtualType(request, type);

        if (huaweiConfig.getVirtualTypeCredits().equals(type)) {
            return buildAddCreditsVirtualRequest(request, domain, params, value);
        } else if (huaweiConfig.getVirtualTypeCouponBatch().equals(type)) {
            return buildCouponBatchVirtualRequest(request, domain, params, value);
        } else if (huaweiConfig.getVirtualTypeCouponCode().equals(type)) {
            return buildCouponCodeVirtualRequest(request, domain, params, value);
        } else {
            throw new UnsupportedOperationException("不支持该虚拟商品类型：" + type);
        }
    }

    /**
     * busiCode carries the whole VALUE part of the merchant code unchanged.
     */
    private HttpRequestBase buildCouponCodeVirtualRequest(SupplierRequest request, String domain, Map<String, String> params, String value) throws Exception {
        Map<String, String> requestParams = buildCommonRequestParams(params);
        requestParams.put("busiCode", value);

        String url = domain + huaweiConfig.getReceiveCouponCodeUrl();
        HttpRequestBase result = buildJsonRequest(url, requestParams);

        request.setHttpUrl(url);
        request.setAuthParams(requestParams);
        return result;
    }

    private HttpRequestBase buildCouponBatchVirtualRequest(SupplierRequest request, String domain, Map<String, String> params, String value) throws Exception {
        Map<String, String> requestParams = buildCommonRequestParams(params);
        // 格式：activityCode, batchCode
        String[] arr = StringUtils.split(value, ',');
        // E.g. value "A1, B2" gives activityCode "A1" and batchCode "B2". StringUtils.split drops
        // empty tokens, so "A1,,B2" still passes, while "A1" or "A,B,C" throws.
        if (arr.length != 2) {
            throw new IllegalStateException("优惠券批次值配置有误");
        }
        requestParams.put("activityCode", arr[0].trim());
        requestParams.put("batchCode", arr[1].trim());
        requestParams.put("receiveChannel", "1");

        String url = domain + huaweiConfig.getReceiveCouponBatchUrl();
        HttpRequestBase result = buildJsonRequest(url, requestParams);

        request.setHttpUrl(url);
        request.setAuthParams(requestParams);

        return result;
    }

    /**
     * These fields are shared by every outgoing body: the configured app id, the caller's uid as
     * openId, and fixed portal, language and country values. Returns a new mutable map that
     * callers extend.
     */
    private Map<String, String> buildCommonRequestParams(Map<String, String> params) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("appId", huaweiConfig.getHuaweiAppId());
        result.put("openId", params.get("uid"));
        result.put("portal", "72");
        result.put("lang", "zh-CN");
        result.put("country", "CN");
        return result;
    }

    /**
     * Creates the params map when it is absent, so the type survives until getVirtualResponse.
     */
    private void markVirtualType(SupplierRequest request, String type) {
        Map<String, String> params = request.getParams();
        if (params == null) {
            params = new HashMap<String, String>();
            request.setParams(params);
        }
        params.put(VIRTUAL_TYPE_KEY, type);
    }

    /**
     * @param thirdCode 第三方编码，需要解析出虚拟商品类型和对应的值
     * @return 左边：虚拟商品类型，右边：对应的值
     */
    private Pair<String, String> parseThirdCode(String thirdCode) {
        // 格式：CODE-VALUE
        String[] arr =  StringUtils.split(thirdCode, '-');
        // E.g. "coupon-A1,B2" gives ("COUPON", "A1,B2"). An empty code yields no parts, and a
        // VALUE containing '-' yields more than two, so both are rejected.
        if (arr.length != 2) {
            throw new IllegalStateException("虚拟商品商家编码格式错误");
        }
        return Pair.of(arr[0].trim().toUpperCase(), arr[1].trim());
    }

    /**
     * Writes credits into the caller's query map before signing, so buildCommonCreditsParams sends
     * and signs it as pointValue. This path always uses the default add action code, never the
     * sign one.
     */
    private HttpRequestBase buildAddCreditsVirtualRequest(SupplierRequest request, String domain, Map<String, String> params, String value) throws Exception {
        params.put("credits", value);
        Map<String, String> requestParams = buildCommonCreditsParams(params, huaweiConfig.getAddCreditsActCode());
        String url = domain + huaweiConfig.getAddCreditsPath();
        HttpRequestBase result = buildJsonRequest(url, requestParams);

        request.setHttpUrl(url);
        request.setAuthParams(requestParams);

        return result;
    }

    /**
     * 增加积分流程
     * @param httpUrl 请求Url & 需要验签的部分数据
     */
    private Map<String, String> buildAddCreditsParams(String httpUrl, AddCreditsParams addCreditsParams) throws Exception {
        // 来源类型为 reSign/sign 时使用 signAddCreditsActCode
        if(!Objects.isNull(addCreditsParams) && SOURCE_TYPE.contains(addCreditsParams.getType())){
            Map<String, String> requestParams= buildCommonCreditsParams(UrlUtils2.extractUrlParamsFromUrl(httpUrl), huaweiConfig.getSignAddCreditsActCode());
            LOG.info("huawei 增加积分请求,请求类型SOURCE_TYPE={},httpUrl={},request={}", addCreditsParams.getType(),httpUrl,JSONObject.toJSONString(requestParams));
            return requestParams;
        }
        // 其他类型使用默认加积分活动编码
        LOG.info("huawei 增加积分请求,httpUrl={}", httpUrl);
        return buildCommonCreditsParams(UrlUtils2.extractUrlParamsFromUrl(httpUrl), huaweiConfig.getAddCreditsActCode());
    }

    /**
     * 消耗积分流程
     * @param httpUrl 请求Url & 需要验签的部分数据
     */
    private Map<String, String> buildConsumeCreditsParams(String httpUrl) throws Exception {
        // The deduct flow differs from the default add flow only in the action code.
        return buildCommonCreditsParams(UrlUtils2.extractUrlParamsFromUrl(httpUrl), huaweiConfig.getConsumeCreditsActCode());
    }

    /**
     * Expects params to hold uid, credits and timestamp from the caller's URL. Only seven fields
     * are signed; portal, lang, country and actTime are sent unsigned. The TreeMap orders keys as
     * actCode, appId, openId, pointValue, serviceUnit, timeStamp, transId, so the signed string
     * does not depend on insertion order.
     */
    private Map<String, String> buildCommonCreditsParams(Map<String, String> params, String actCode) throws Exception {
        Map<String, String> result = buildCommonRequestParams(params);

        // Generated once and reused in both body and signature, so the two always match.
        String transId = generateTransId();
        result.put("transId", transId);
        result.put("pointValue", params.get("credits"));
        result.put("serviceUnit", huaweiConfig.getServiceUnit());
        result.put("actCode", actCode);
        result.put("timeStamp", params.get("timestamp"));
        result.put("actTime", generateActTime());

        TreeMap<String, String> signParams = new TreeMap<String, String>();
        signParams.put("transId", transId);
        signParams.put("appId", huaweiConfig.getHuaweiAppId());
        signParams.put("openId", params.get("uid"));
        signParams.put("pointValue", params.get("credits"));
        signParams.put("serviceUnit", huaweiConfig.getServiceUnit());
        signParams.put("actCode", actCode);
        signParams.put("timeStamp", params.get("timestamp"));
        result.put("sign", sign(signParams));

        return result;
    }

    /**
     * Each call gets fresh headers, so their timestamp and derived password reflect build time,
     * not send time.
     */
    private HttpRequestBase buildJsonRequest(String url, Map<String, String> params) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setHeaders(createCustomHeaders());
        post.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
        return post;
    }

    /**
     * The sorted map is turned into the signed string by UrlUtils2.buildUrlParams, and that string
     * is logged in full before signing with the configured private key.
     */
    private String sign(TreeMap<String, String> params) throws Exception {
        String signStr = UrlUtils2.buildUrlParams(params);
        LOG.info("huawei 签名字符串 {}", signStr);
        return SignUtils.sign(signStr, huaweiConfig.getPrivateKeyInstance());
    }

    /**
     * Used here only for logging; a repeated header name keeps its last value.
     */
    public Map<String, String> headerMap(Header[] headers) {
        Map<String, String> map = new HashMap<String, String>();
        for (Header header : headers) {
            map.put(header.getName(), header.getValue());
        }
        return map;
    }

    /**
     * The timestamp is generated once and shared by the password header and the timestamp header,
     * so both carry the same value.
     */
    private Header[] createCustomHeaders() throws Exception {
        Header[] headers = new Header[4];
        headers[0] = new BasicHeader("VmallDeviceType", huaweiConfig.getVmallDeviceType());
        headers[1] = new BasicHeader("VmallDeviceAccount", huaweiConfig.getVmallDeviceAccount());
        String vmallTimeStamp = generateVmallTimeStamp();
        headers[2] = new BasicHeader("VmallDevicePassword", getVmallDevicePassword(vmallTimeStamp));
        headers[3] = new BasicHeader("VmallTimeStamp", vmallTimeStamp);

        return headers;
    }

    /**
     * The password is HMAC-SHA256 over the configured password, the Base64 of the device type and
     * the timestamp, joined with no separator, keyed by the SHA-256 of the encrypt secret.
     */
    private String getVmallDevicePassword(String vmallTimeStamp) throws Exception {
        String data = StringUtils.join(new String[] {
                huaweiConfig.getVmallDevicePassword(),
                Base64.toBase64String(huaweiConfig.getVmallDeviceType().getBytes(StandardCharsets.UTF_8)),
                vmallTimeStamp });
        return SignUtils.hmacSHA256(data, SignUtils.sha256(huaweiConfig.getEncryptSecret()));
    }

    /**
     * The header format has a space before the zone offset, while generateActTime has none; a new
     * formatter is made per call.
     */
    private String generateVmallTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ").format(new Date());
    }

    private String generateActTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ").format(new Date());
    }

    /**
     * Service unit, then 17 digits of millisecond time, then 4 random digits; two ids in the same
     * millisecond differ only in the random part.
     */
    private String generateTransId() {
        String formatTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return huaweiConfig.getServiceUnit() + formatTime + RandomStringUtils.randomNumeric(4);
    }

    public static void main(String[] args) {
        System.out.println(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
    }

}
