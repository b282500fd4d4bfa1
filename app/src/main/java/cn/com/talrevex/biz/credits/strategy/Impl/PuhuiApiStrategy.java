/*
 * Builds encrypted, signed virtual-goods exchange requests for a supplier and decodes their
 * encrypted replies. getVirtualRequest maps URL query values and optional extra info into a JSON
 * body and encrypts it through transferRequestParam. It then attaches headers from createHeaders,
 * whose serial number comes from a daily Redis counter in createSerialNo. getVirtualResponse
 * reverses the encoding with the same AES secret and reduces the reply to a status and
 * errorMessage JSON.
 */
package cn.com.talrevex.biz.credits.strategy.Impl;

import cn.com.talrevex.api.enums.phapp.PhAppSerialNoEnum;
import cn.com.talrevex.biz.credits.strategy.ApiStrategy;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;
import cn.com.talrevex.constant.PuhuiConfig;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.puhui.AESEncodeUtil;
import cn.com.talrevex.tool.puhui.PuhuiUtils;
import cn.com.talrevex.wolf.redis.RedisAtomicClient;
import cn.com.talrevex.wolf.utils.DateUtils;
import cn.com.talrevex.wolf.utils.UrlUtils2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PuhuiApiStrategy implements ApiStrategy {

    private final Logger LOGGER = LoggerFactory.getLogger(getClass());

    private static final long SUCCESS_CODE = 20000L;

    private static final long TEN_MILLION = 10000000L;

    private final String DEFAULT_CHARSET = "UTF-8";

    @Resource
    private PuhuiConfig puhuiConfig;

    @Resource(name = "redisTemplate")
    private RedisAtomicClient redisAtomicClient;

    /**
     * Connection and socket timeouts are 5 seconds, and waiting for a pooled connection is limited
     * to 1 second.
     */
    private final RequestConfig config = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000).setConnectionRequestTimeout(1000).build();

    @Override
    public HttpRequestBase getVirtualRequest(SupplierRequest request) {
        try {
            String url = UrlUtils2.extractUrl(request.getHttpUrl());
            Map<String, String> originData = UrlUtils2.extractUrlParamsFromUrl(request.getHttpUrl());
            LOGGER.info("[浦惠到家]虚拟商品兑换originData = [{}]", JSON.toJSONString(originData));
            HttpPost httpPost = new HttpPost(url);
            JSONObject params = new JSONObject();
            // Each call to createHeaders uses up one serial number from the Redis counter.
            Header[] headers = createHeaders(PhAppSerialNoEnum.VIRTUAL);
            httpPost.setHeaders(headers);
            // The URL's "params" value becomes couponId and its "uid" value becomes phone.
            params.put("couponId", originData.get("params"));
            params.put("phone", originData.get("uid"));
            Map<String, String> extraMap = request.getParams();
            LOGGER.info("[浦惠到家]虚拟商品兑换extraMap = [{}]", JSON.toJSONString(extraMap));
            // Extra values are optional. ip is always copied when the map exists, and each key
            // from extraInfo is added only when it is not blank.
            if (Objects.nonNull(extraMap)) {
                params.put("ip", extraMap.get("ip"));
                String extraInfo = extraMap.get("extraInfo");
                if (StringUtils.isNotBlank(extraInfo)) {
                    JSONObject extJson = JSON.parseObject(extraInfo);
                    String eveSource = extJson.getString("eveSource");
                    if (StringUtils.isNotBlank(eveSource)) {
                        params.put("eveSource", eveSource);
                    }
                    String eveToken = extJson.getString("eveToken");
                    if (StringUtils.isNotBlank(eveToken)) {
                        params.put("eveToken", eveToken);
                    }
                    String eveSid = extJson.getString("eveSid");
                    if (StringUtils.isNotBlank(eveSid)) {
                        params.put("eveSid", eveSid);
                    }
                    String dvToken = extJson.getString("dvToken");
                    if (StringUtils.isNotBlank(dvToken)) {
                        params.put("dvToken", dvToken);
                    }
                }
            }
            LOGGER.info("[浦惠到家]虚拟商品headers={}, 兑换参数 = [{}]", JSON.toJSONString(headers), JSON.toJSONString(params));
            String paramStr = transferRequestParam(params);
            StringEntity stringEntity = new StringEntity(paramStr, DEFAULT_CHARSET);
            stringEntity.setContentEncoding(DEFAULT_CHARSET);
            stringEntity.setContentType("application/json");
            httpPost.setEntity(stringEntity);
            httpPost.setConfig(config);

            // authParams receives the encrypted wrapper ({"value": ...}), not the plain
            // parameters.
            Map<String, String> authParams = JSON.parseObject(paramStr, Map.class);
            request.setAuthParams(authParams);
            // The stored URL is replaced by its query-free form once the parameters have been
            // moved into the body.
            request.setHttpUrl(url);

            return httpPost;
        } catch (Exception e) {
            LOGGER.error("[浦惠到家]虚拟商品兑换请求生成失败 orderId=" + request.getOrderId(), e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getVirtualResponse(SupplierRequest request, String body) {
        JSONObject result = new JSONObject();
        try {
            JSONObject responseJson = JSON.parseObject(body);
            String value = responseJson.getString("value");

            // Every failure step throws, so that the catch below turns it into status "fail" with
            // the exception message as errorMessage.
            if (StringUtils.isBlank(value)) {
                throw new IllegalStateException("开发者返回value属性为空：" + body);
            }

            // The reply is decoded in the reverse order of transferRequestParam: AES-decrypt, then
            // URL-decode, then parse JSON.
            String afterDecrypt = AESEncodeUtil.aesDecrypt(value, puhuiConfig.getAesSecret());

            if (Objects.equals(afterDecrypt, "404")) {
                throw new IllegalStateException("开发者接口404");
            }

            String decoded = URLDecoder.decode(afterDecrypt, DEFAULT_CHARSET);
            LOGGER.info("[浦惠到家]解密后responseBody=[{}]", decoded);
            JSONObject jsonObject = JSON.parseObject(decoded);
            // A missing code becomes -1, which never equals SUCCESS_CODE, so it is reported as a
            // failure carrying the reply's message.
            Long responseCode = Optional.ofNullable(jsonObject.getLong("code")).orElse(-1L);

            if (responseCode != SUCCESS_CODE) {
                throw new IllegalStateException(jsonObject.getString("message"));
            }
            result.put("status", "success");
        } catch (Exception e) {
            result.put("status", "fail");
            result.put("errorMessage", e.getMessage());
            LOGGER.error("[浦惠到家]解析虚拟商品兑换请求结果异常 orderId=" + request.getOrderId(), e);
        }
        return result.toJSONString();
    }

    /**
     * Signs channelId, timestamp and serialNo with the MD5 secret. The sign is added after
     * signing, so it is not part of its own input.
     */
    public Header[] createHeaders(PhAppSerialNoEnum serialNoEnum) {
        Map<String, String> strMap = Maps.newHashMap();
        strMap.put("channelId", puhuiConfig.getChannelId());
        strMap.put("timestamp", DateUtils.getSecondStr(new Date()));
        strMap.put("serialNo", createSerialNo(serialNoEnum));
        String sign = PuhuiUtils.signToRequest(strMap, puhuiConfig.getMd5Secret());
        strMap.put("sign", sign);
        return PuhuiUtils.getHeaders(strMap);
    }

    public String createSerialNo(PhAppSerialNoEnum serialNoEnum) {
        String newKey = serialNoEnum.getKey() + DateUtils.getDayStr(new Date());
        Long startSerialNo = PhAppSerialNoEnum.SERIAL_NO__MAP.get(serialNoEnum.getKey()).getStartSerialNo();
        // The per-type counter key includes the day string and expires at midnight, so the count
        // restarts each day. The serial number counts down from the start value: the first call
        // returns start - 1.
        long value = startSerialNo - redisAtomicClient.incrBy(newKey, 1L, DateUtils.getToTomorrowSeconds(), TimeUnit.SECONDS);

        // 当日号段用尽或非生产环境时改用备用号段
        if ((value + TEN_MILLION < startSerialNo) || SpringEnvironmentUtils.isDevEnv() || SpringEnvironmentUtils.isTestEnv() || SpringEnvironmentUtils.isPreEnv()) {
            // The backup range is used once the day's counter passes 10,000,000. For example,
            // incrBy returning 10,000,001 gives value = start - 10,000,001, and value +
            // TEN_MILLION = start - 1 < start. The backup range is also always used in dev, test
            // and pre environments.
            startSerialNo = PhAppSerialNoEnum.BACKUPS.getStartSerialNo();
            newKey = PhAppSerialNoEnum.BACKUPS.getKey() + DateUtils.getDayStr(new Date());
            value = startSerialNo - redisAtomicClient.incrBy(newKey, 1L, DateUtils.getToTomorrowSeconds(), TimeUnit.SECONDS);
        }

        // The serial number is the channel id followed by the counter-derived value, joined as
        // strings.
        return puhuiConfig.getChannelId() + value;
    }

    /**
     * 请求报文加密，json格式并且URLEncoder编码
     *
     * @param params
     * @return
     */
    public String transferRequestParam(JSONObject params) {
        String requestJsonStr = JSON.toJSONString(params);
        LOGGER.info("[浦惠到家]请求入参加密前:{}", requestJsonStr);
        // If URL-encoding fails, an empty string is returned, and the caller sends that as the
        // body.
        String encoded = "";

        try {
            encoded = URLEncoder.encode(requestJsonStr, DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("[浦惠到家]参数加密失败", e);
            return encoded;
        }

        String value = AESEncodeUtil.aesEncrypt(encoded, puhuiConfig.getAesSecret());
        // The encrypted text is wrapped as {"value": ...}, the same shape getVirtualResponse
        // expects in replies.
        String resp = JSONObject.toJSONString(new JSONObject().fluentPut("value", value));
        LOGGER.info("[浦惠到家]请求入参加密后:{}", resp);
        return resp;
    }
}
