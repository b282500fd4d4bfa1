/*
 * Turns a goods code and per-app configuration into a signed JSON POST that grants points to one
 * mini-app user, and maps the endpoint's reply to a status string. The goods code has
 * underscore-separated segments: the second picks the configuration's business type and the third
 * gives the point amount. getUnionJiDianGoodsConfig resolves the configuration that
 * buildUnionJiDianRequest then takes as input. The built request is returned unsent; the caller
 * executes it and passes the body to buildUnionJiDianResponse.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.UnionJiDianConstant;
import cn.com.talrevex.constant.UnionPayConstants;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.DES3Tool;
import cn.com.talrevex.tool.UnionPayBankUtil;
import cn.com.talrevex.vo.union.UnionJiDianConfig;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnionJiDianApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnionJiDianApi.class);

    /**
     * Prefix used in every log line of this class.
     */
    public static final String LOG_NAME = "银联积点虚拟商品";

    @Autowired
    private UnionJiDianConstant unionJiDianConstant;

    @Autowired
    private UnionPayConstants unionPayConstants;

    @Autowired
    private UnionCommonApi unionCommonApi;

    /**
     * 组装银联积点虚拟商品发奖参数
     *
     * @param authParams 授权参数
     * @param request 发货信息
     * @param unionJiDianConfig 发货档位配置
     * @return HttpRequestBase
     */
    public HttpRequestBase buildUnionJiDianRequest(Map<String, String> authParams, SupplierRequest request,
                                                   UnionJiDianConfig unionJiDianConfig) {
        String talrevexAppId = request.getAppId();
        String unionAppId = unionJiDianConfig.getMiniAppId();
        // 根据消费者id查询小程序对应的openId和手机号
        Pair<String, String> userOpenIdAndMobile = unionCommonApi.getUserOpenIdAndMobile(Long.valueOf(request.getConsumerId()), unionAppId);
        String openId = userOpenIdAndMobile.getKey();
        String mobile = userOpenIdAndMobile.getValue();
        // This fails when both values are blank; the identifier chosen below is checked again.
        if (StringUtils.isBlank(openId) && StringUtils.isBlank(mobile)) {
            LOGGER.error("{}, appId={}, consumerId={}, 用户参数缺失", LOG_NAME, talrevexAppId, request.getConsumerId());
            throw new RuntimeException("用户信息参数缺失");
        }
        // The third segment of the goods code is the point amount, kept as a string; for
        // "G_VIP_500" it is "500".
        Pair<String, String> businessTypeAndPoint = getBusinessTypeAndPoint(authParams.get("params"));
        String jidianNum = businessTypeAndPoint.getValue();
        // A blank send type or exactly "openId" sends by openId; any other value sends by mobile.
        boolean sendByOpenId = StringUtils.isBlank(unionJiDianConfig.getSendUserIdType()) || "openId".equals(unionJiDianConfig.getSendUserIdType());
        // The earlier check only ensures that one of the two identifiers exists, so the one
        // actually chosen is checked again.
        if (StringUtils.isBlank(sendByOpenId ? openId : mobile)) {
            LOGGER.error("{}, appId={}, consumerId={}, 用户参数缺失", LOG_NAME, talrevexAppId, request.getConsumerId());
            throw new RuntimeException("用户信息参数缺失");
        }
        Map<String, String> params = new HashMap<>();
        params.put("appId", unionAppId);
        params.put("sysId", unionJiDianConfig.getSysId());
        if (sendByOpenId) {
            params.put("openId", openId);
        } else {
            params.put("mobile", mobile);
        }
        params.put("getSource", unionJiDianConfig.getGetSource());
        params.put("transSeqId", authParams.get("orderNum"));
        // transTs is a wall-clock timestamp to the second, while timestamp below is Unix epoch
        // seconds.
        params.put("transTs", DateUtil.format(new Date(), "yyyyMMddHHmmss"));
        params.put("pointAt", jidianNum);
        params.put("transDigest", unionJiDianConfig.getTransDigest());
        params.put("descCode", unionJiDianConfig.getDescCode());
        params.put("inMode", unionJiDianConfig.getInMode());
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));
        params.put("nonceStr", UnionPayBankUtil.createNonceStr());
        // The signature is computed while pointAt and mobile still hold their plain values; they
        // are replaced with encrypted values only after signing.
        params.put("signature", UnionPayBankUtil.sign(params, unionPayConstants.getSignPrivateKey(unionAppId)));
        LOGGER.info("{},请求参数, orderId={}, params={}", LOG_NAME, request.getOrderId(), JSON.toJSONString(params));
        try {
            // The symmetric key is looked up per mini-app id; the point amount is always
            // encrypted, the mobile only when it is the identifier sent, and openId is sent
            // unencrypted.
            String symmetricKey = unionPayConstants.getSymmetricKey(unionAppId);
            params.put("pointAt", DES3Tool.getEncryptedValue(jidianNum, symmetricKey));
            if (!sendByOpenId) {
                params.put("mobile", DES3Tool.getEncryptedValue(mobile, symmetricKey));
            }
        } catch (Exception e) {
            LOGGER.warn("{}, 银联积点虚拟商品加密失败, orderId={}", LOG_NAME, request.getOrderId(), e);
            // Any encryption error becomes a ThirdpatyException, and the original cause appears
            // only in the log.
            throw new ThirdpatyException("银联积点虚拟商品, 加密失败");
        }
        // The POST is built but not executed here.
        HttpPost post = new HttpPost(unionJiDianConstant.getJiDianSendUrl());
        post.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
        return post;
    }

    /**
     * 组装银联积点虚拟商品请求结果
     * resp为00视为成功，其余视为失败
     *
     * @param request 发货信息
     * @param body    银联发货返回body
     * @return String
     */
    public String buildUnionJiDianResponse(SupplierRequest request, String body) {
        // A blank body throws instead of producing a "fail" status.
        if (StringUtils.isBlank(body)) {
            throw new ThirdpatyException("银联积点,虚拟商品定制,返回结果为空");
        }
        LOGGER.info("{}, 银联积点响应参数, orderId={}, body={}", LOG_NAME, request.getOrderId(), body);
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject jsonObject = JSON.parseObject(body);
            // Only a resp of exactly "00" counts as success, so a missing or different code yields
            // "fail"; msg is HTML-unescaped before it is passed on.
            map.put("status", Objects.equals("00", jsonObject.getString("resp")) ? "success" : "fail");
            map.put("errorMessage", StringEscapeUtils.unescapeHtml4(jsonObject.getString("msg")));
        } catch (Exception e) {
            LOGGER.error("{}，虚拟商品定制，结果解析错误:{}", LOG_NAME, body, e);
            map.put("status", "fail");
            map.put("errorMessage", "虚拟商品充值接口响应解析错误");
        }
        return JSON.toJSONString(map);
    }

    /**
     * 根据商品参数获取业务类型和积点数
     *
     * @param params params
     * @return pair
     */
    private Pair<String, String> getBusinessTypeAndPoint(String params) {
        // For "G_VIP_500" this yields ("VIP", "500"); segments after the third are ignored, and
        // fewer than three segments throw.
        String[] goodsNum = params.split("_");
        if (goodsNum.length < 3) {
            throw new ThirdpatyException("银联积点商品编码错误");
        }
        return Pair.of(goodsNum[1], goodsNum[2]);
    }

    /**
     * 配置：根据appId和split customParam获取配置
     *
     * @return UnionJiDianConfig
     */
    public UnionJiDianConfig getUnionJiDianGoodsConfig(String goodsParams, String talrevexAppId) {
        // The configuration list is parsed again from its JSON string on every call.
        List<UnionJiDianConfig> unionJiDianConfigs = JSON.parseArray(unionJiDianConstant.getMiniAppConfigs(), UnionJiDianConfig.class);
        // Entries are first narrowed to this app; if none match, null is returned before the goods
        // code is even split.
        List<UnionJiDianConfig> appConfigs = unionJiDianConfigs.stream().filter(item -> talrevexAppId.equals(item.getAppId())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(appConfigs)) {
            return null;
        }
        Pair<String, String> businessTypeAndPoint = getBusinessTypeAndPoint(goodsParams);
        String businessType = businessTypeAndPoint.getKey();
        // The first entry whose business type matches the goods code is chosen, and null is
        // returned when none matches.
        UnionJiDianConfig unionBusConfig = appConfigs.stream().filter(item -> businessType.equals(item.getBusinessType())).findFirst().orElse(null);
        if (unionBusConfig == null) {
            return null;
        }
        return unionBusConfig;
    }


}
