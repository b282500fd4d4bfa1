/*
 * Builds signed HTTP POST requests that issue a configured virtual benefit to an account, and
 * turns the supplier's JSON reply into a uniform success or fail string. Spring creates the bean
 * and registers it with ApiStrategyRouter. Callers then use getVirtualRequest to get an unsent
 * HttpPost, and later pass the reply body to getVirtualResponse. Data flows from the supplier
 * URL's query parameters to a config entry, then into a JSON content carrying an MD5 header token.
 * That content goes into a parameter map signed with HmacSha, and finally into an HttpPost whose
 * body is the content and whose query string carries the other parameters.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.biz.credits.strategy.ApiStrategyRouter;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.config.HnConstants;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.dto.hn.HnAopCommonParam;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.hn.HmacSha;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 外部请求接口类
 */
@Component
public class HuNanLianTongApi implements ApiStrategy {

    public static final Logger LOGGER = LoggerFactory.getLogger(HuNanLianTongApi.class);

    /**
     * Only reported when the supplier's result body carries rspCode "0000".
     */
    private static final String SUCCESS_MSG = "湖南联通虚拟商品发放成功";

    /**
     * Fallback failure text, used when the reply offers no description or code of its own.
     */
    private static final String ERROR_MSG = "发放失败，请联系客服处理";

    /**
     * Supplies the router app ids, the per-product config map, the region id, both signing keys
     * and the target address.
     */
    @Autowired
    private HnConstants hnConstants;

    @PostConstruct
    private void init() {
        // Runs after injection, so hnConstants is already set; the router can pick this strategy
        // only once this has run.
        ApiStrategyRouter.register(hnConstants.getAppIds(), this);
    }

    /**
     * 构建请求，不发请求直接返回请求对象
     * @param supplierRequestDto 请求参数
     * @return org.apache.http.client.methods.HttpRequestBase
     */
    @Override
    public HttpRequestBase getVirtualRequest(SupplierRequest supplierRequestDto) {
        try {
            /*构建请求参数*/
            String url = supplierRequestDto.getHttpUrl();
            // With no '?' in the URL, index is -1 and substring throws; the catch below then turns
            // that into a null return.
            int index = url.indexOf('?');
            String newUrl = url.substring(0, index);
            String queryString = url.substring(newUrl.length() + 1);
            Map<String, String> params = AssembleTool.getUrlParams(queryString);
            //虚拟商品编码
            String bizParams =
                    Optional.ofNullable(params.get("params")).map(p -> {
                        try {
                            // Falls back to the raw value only if the platform lacks UTF-8, which
                            // a standard JVM always has.
                            return URLDecoder.decode(p, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            return p;
                        }
                    }).orElseThrow(() -> new BizException("湖南联通虚拟商品发放,虚拟商品编码未配置"));
            // The decoded "params" value is the key into the config map; an unknown key aborts
            // with a BizException, which is caught below.
            Map<String, String> config = Optional.ofNullable(hnConstants.getConfigMap().get(bizParams))
                    .orElseThrow(() -> new BizException("湖南联通虚拟商品发放,虚拟商品编码配置未找到"));
            String orderId = supplierRequestDto.getOrderId();
            //充值账号
            String account = params.get("uid");
            LOGGER.info("湖南联通虚拟商品发放,请求参数SupplierRequestDto[{}]", JSON.toJSONString(supplierRequestDto));
            // account comes from the "uid" query parameter and may be null; it is passed on
            // unchanged as the beneficiary.
            return getHttpRequestBase(config, orderId, account);
        } catch (Exception e) {
            // Every failure, including missing config and request-building errors, ends here: the
            // request is logged with the exception and null is returned.
            LOGGER.warn("湖南联通虚拟商品发放失败, supplierRequestDto={}", JSON.toJSONString(supplierRequestDto), e);
        }
        return null;
    }

    @NotNull
    private HttpRequestBase getHttpRequestBase(Map<String, String> config, String orderId, String account)
            throws Exception {
        // Every field except busiSerial and regionId is a fixed literal; busiSerial carries the
        // order id so the call can be matched to the order.
        HnAopCommonParam reqParam = new HnAopCommonParam();
        reqParam.setMethod("ABILITY_10004414");
        reqParam.setFormat("json");
        reqParam.setAppId("YOUR_APP_ID");
        reqParam.setOperId("1");
        reqParam.setAccessToken("YOUR_ACCESS_TOKEN");
        reqParam.setBusiSerial(orderId);
        reqParam.setVersion("1");
        reqParam.setOpenId("1");
        reqParam.setRegionId(hnConstants.getRegionId());
        Map<String, Object> content = Maps.newHashMap();
        TreeMap<String, String> header = Maps.newTreeMap();
        header.put("source", "examplesource");
        header.put("principal", "YOUR_PRINCIPAL");
        header.put("transId", orderId);
        // Millisecond-precision, 17-digit timestamp for the content header; the outer signed
        // parameters use a separate 14-digit one.
        header.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        // The header is a TreeMap, so pairs join in key order: principal, source, timestamp,
        // transId. The token is the MD5 of "principal=..&source=..&timestamp=..&transId=..&" plus
        // the sign key. It is added afterwards, so it is not part of its own input.
        String token = Joiner.on('&').useForNull("").withKeyValueSeparator("=").join(header) + "&" + hnConstants.getSignKey();
        // The token is stored as lowercase hex alongside the fields it was computed from.
        header.put("token", DigestUtils.md5Hex(token).toLowerCase());
        content.put("head", header);
        Map<String, Object> body = Maps.newHashMap();
        Map<String, String> smsInfo = Maps.newHashMap();
        smsInfo.put("sms_content", config.get("smsContent"));
        smsInfo.put("sms_type", "2");
        body.put("smsInfo", smsInfo);
        body.put("orderId", orderId);
        body.put("isSynRedis", "0");
        body.put("benefitType", config.get("benefitType"));
        body.put("fee", "0");
        body.put("isSendSms", "1");
        body.put("beneficiary", account);
        body.put("touchType", "99");
        body.put("triggerType", "05");
        List<Map<String, String>> rights = Lists.newArrayList();
        Map<String, String> right = Maps.newHashMap();
        right.put("benefitId", config.get("benefitId"));
        right.put("right_type", "3");
        rights.add(right);
        body.put("rights", rights);
        content.put("body", body);
        // The whole content is serialized once here; that exact string is both signed and sent as
        // the POST body.
        reqParam.setContent(JSON.toJSONString(content));
        // The appKey, not the header's signKey, becomes the HMAC key in sendRequest.
        reqParam.setSignKey(hnConstants.getAppKey());
        reqParam.setHnaopAddress(hnConstants.getHnaopAddress());
        // 日志中不输出密钥和令牌
        LOGGER.info("湖南联通虚拟商品发放,reqParam[{}]", JSON.toJSONString(reqParam,
                (PropertyFilter) (object, name, value) -> !"signKey".equals(name) && !"accessToken".equals(name)));
        return sendRequest(reqParam);
    }

    /**
     * 根据请求和返回值解析返回值，返回统一格式的返回值
     * @param request 请求
     * @param body    返回体
     * @return java.lang.String
     */
    @Override
    public String getVirtualResponse(SupplierRequest request, String body) {
        LOGGER.info("湖南联通虚拟商品发放,响应结果,body={}", body);
        JSONObject response;
        try {
            // Unparsable text is treated the same as an empty body, so both give the default
            // failure.
            response = JSON.parseObject(body);
        } catch (Exception e) {
            response = null;
        }
        if (response == null) {
            LOGGER.warn("湖南联通虚拟商品发放,响应失败,body={}", body);
            return this.buildResponse(request, ERROR_MSG, "failed");
        }
        String respCode = response.getString("respCode");
        String respDesc = response.getString("respDesc");
        // Only when the outer respCode is "00000" does the code go on to look at the inner result.
        if (!Objects.equals("00000", respCode)) {
            LOGGER.warn("湖南联通虚拟商品发放,响应失败,body={}", body);
            String msg = ERROR_MSG;
            if (StringUtils.isNotBlank(respDesc)) {
                // Re-reads respDesc's ISO-8859-1 bytes as UTF-8, so text that was decoded with the
                // wrong charset shows correctly.
                msg = new String(respDesc.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            return this.buildResponse(request, msg, "failed");
        }
        // A missing "result" or "body" gives an empty object, whose null rspCode leads to the
        // default failure message.
        JSONObject bodyObject = Optional.ofNullable(response.getJSONObject("result"))
                .map(jsonObject -> jsonObject.getJSONObject("body")).orElse(new JSONObject());
        String rspCode = bodyObject.getString("rspCode");
        bodyObject.getString("rspDesc");
        if (Objects.equals("0000", rspCode)) {
            return this.buildResponse(request, SUCCESS_MSG, "completed");
        }

        LOGGER.warn("湖南联通虚拟商品发放,响应失败,body={}", body);
        String msg = ERROR_MSG;
        if (StringUtils.isNotBlank(rspCode)) {
            // For example, rspCode "1001" yields "开发者响应错误码:1001".
            msg = "开发者响应错误码" + ":" + rspCode;
        }
        return this.buildResponse(request, msg, "failed");


    }

    /**
     * 构建统一返回值，状态为 completed 时返回成功，否则返回失败及错误信息
     */
    private String buildResponse(SupplierRequest requestDto, String errorMessage, String callbackType) {
        // A completed call gives {"status":"success"}; any other callbackType gives status "fail"
        // plus errorMessage.
        Map<String, String> params = new HashMap<>(1);
        if ("completed".equals(callbackType)) {
            params.put("status", "success");
        } else {
            params.put("status", "fail");
            params.put("errorMessage", errorMessage);
        }
        return JSON.toJSONString(params);
    }


    /**
     * 校验参数、计算签名并构建请求
     */
     private static HttpRequestBase sendRequest(HnAopCommonParam reqParam) throws Exception {
        HttpRequestBase httpRequest = null;
        try {
            // Second-precision timestamp used in the signed outer parameters; this one is separate
            // from the header timestamp.
            SimpleDateFormat df_stamp = new SimpleDateFormat("yyyyMMddHHmmss");
            String timestampNow = df_stamp.format(new Date()); //时间戳
            Map<String, String> param = new HashMap<>();
            // Only these nine fields are checked. openId, accessToken, version and signKey may be
            // null and still go into the map.
            if (reqParam == null) {
                throw new Exception("请求参数不可为空！");
            } else if (reqParam.getMethod() == null) {
                throw new Exception("能力编码method不可为空！");
            } else if (reqParam.getFormat() == null) {
                throw new Exception("业务参数格式format不可为空！");
            } else if (reqParam.getBusiSerial() == null) {
                throw new Exception("业务流水busiSerial不可为空！");
            } else if (reqParam.getAppId() == null) {
                throw new Exception("应用者编码appId不可为空！");
            } else if (reqParam.getOperId() == null) {
                throw new Exception("操作者编码operId不可为空！");
            } else if (reqParam.getRegionId() == null) {
                throw new Exception("路由编码RegionId不可为空！");
            } else if (reqParam.getContent() == null) {
                throw new Exception("业务请求参数content不可为空！");
            } else if (reqParam.getHnaopAddress() == null) {
                throw new Exception("请求地址hnaopAddress不可为空！");
            }
            String hnaopAddress = reqParam.getHnaopAddress();

            // All eleven entries put here are signed, including content, even though content later
            // leaves the query string.
            param.put("method", reqParam.getMethod()); //能力编码
            param.put("format", reqParam.getFormat()); //业务参数格式
            param.put("busiSerial", reqParam.getBusiSerial()); //业务流水
            param.put("appId", reqParam.getAppId()); //应用者编码
            param.put("operId", reqParam.getOperId()); //操作者编码
            param.put("timestamp", timestampNow); //时间戳
            param.put("openId", reqParam.getOpenId()); //openid
            param.put("accessToken", reqParam.getAccessToken()); //访问令牌
            param.put("version", reqParam.getVersion());
            param.put("RegionId", reqParam.getRegionId()); //路由编码
            param.put("content", reqParam.getContent()); //业务请求参数
            String signKey = reqParam.getSignKey();

            // java获取签名
            List<String> keys = new ArrayList<>(param.keySet());
            // Keys sort by plain String order, so the uppercase "RegionId" sorts before every
            // lowercase key; "openId" sorts before "operId".
            Collections.sort(keys);
            String prestr = signKey; //获取signKey
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String value = param.get(key);

                // With signKey "k", the string becomes
                // "kRegionId<region>accessToken<token>appId<appId>…version1k": each key joined to
                // its value, with no separators.
                prestr = prestr + key + value;
            }
            prestr = prestr + signKey;

            // The sign is added after the loop, so it is not part of its own input.
            param.put("sign", HmacSha.encryptHMAC(prestr, signKey));

            // Moves the content under the key that doPost expects for the body, so it is sent as
            // the body and not in the query string.
            param.put("postEntityString", reqParam.getContent());
            param.remove("content");

            // The idCode "10000" selects doPost's mode where postEntityString is the body and the
            // other entries go in the URL.
            httpRequest = doPost("10000", hnaopAddress, "utf-8", param);
        } catch (Exception e) {
            // The trace is printed and the exception is rethrown; getVirtualRequest's catch then
            // turns it into a null request.
            e.printStackTrace();
            throw e;
        }
        return httpRequest;
    }

    public static HttpPost doPost(String idCode, String url, String charset, Map<String, String> dataMap) throws Exception {
        String paramStr = ""; //key拼结而成的value值
        String postStr = ""; //value拼结而成的value值
        String urlStr = "";

        // In this mode the body is exactly postEntityString, and the remaining entries become the
        // query string.
        if (idCode != null && !"".equals(idCode) && idCode.equalsIgnoreCase("10000")) { //当idcode为10000时，post方法内容为参数之外其他内容
            if (!dataMap.containsKey("postEntityString")) {
                throw new Exception("key值为postEntityString的消息体不能为空");
            }
            postStr = dataMap.get("postEntityString");
            // Removes the entry from the caller's map itself, so after this call the map no longer
            // holds the body.
            dataMap.remove("postEntityString");

            if (dataMap != null && !dataMap.isEmpty()) {
                Iterator iterator = dataMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Each pair gets a leading '&' in HashMap iteration order. Values are trimmed
                    // but not URL-encoded, and the first '&' is stripped when the URL has no '?'.
                    paramStr += "&" + key + "=" + dataMap.get(key).trim();
                }
            }
        } else {
            if (dataMap != null && !dataMap.isEmpty()) {
                Iterator iterator = dataMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    postStr += "&" + key + "=" + dataMap.get(key).trim();
                }
            }

            // In the other mode all entries form the body as "a=1&b=2", and the leading '&' is
            // dropped.
            if (postStr != null && !"".equals(postStr) && postStr.length() > 1) {
                postStr = postStr.substring(1);
            }
        }

        if (url != null && !"".equals(url)) {
            if (url.indexOf("?") == -1) { //url中不带参数，用?拼接参数
                if (paramStr != null && !"".equals(paramStr) && paramStr.length() > 1) {
                    paramStr = paramStr.substring(1);
                    urlStr = url + "?" + paramStr;
                } else {
                    urlStr = url;
                }
            } else { //url中已带参数，直接追加
                urlStr = url + paramStr;
            }
            return doPost(charset, postStr, urlStr);
        } else {
            throw new Exception("请求url不可为空");
        }

    }

    /***
     @param urlStr 请求服务地址
     @param charset 编码类型
     @param postStr 发送post请求的方法内容
     */
    private static HttpPost doPost(String charset, String postStr, String urlStr) throws IOException {
        HttpPost httpPost = new HttpPost(urlStr);
        // The socket may wait up to 60000 ms for data, but taking a connection from the pool may
        // wait only 100 ms.
        httpPost.setConfig(RequestConfig.custom().setSocketTimeout(60000).setConnectionRequestTimeout(100).build());
        //设置header为固定值，可以修改,模拟浏览器请求
        httpPost.setHeader("accept", "*/*");
        httpPost.setHeader("connection", "Keep-Alive");
        httpPost.setHeader("user-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) ...");
        // 请求体内容类型
        StringEntity stringEntity = new StringEntity(postStr, charset);
        stringEntity.setContentEncoding(charset);
        // The body is labelled application/json and encoded with the given charset, "utf-8" on
        // this path.
        stringEntity.setContentType("application/json");
        httpPost.setEntity(stringEntity);

        return httpPost;
    }
}
