/*
 * Looks up a consumer's extension JSON through the remote consumer-extra service and reads two
 * values from it: the mobile number, and the openId stored under a given UnionPay mini-program
 * appId. getUserOpenIdAndMobile relies on getConsumerExtJson. That helper turns a null id, a
 * failed or empty remote result and any exception into null, so callers get a pair of nulls rather
 * than an error.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.consumer.center.api.dto.ConsumerExtraDto;
import cn.com.talrevex.consumer.center.api.remoteservice.RemoteConsumerExtraService;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.hutool.core.lang.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 银联小程序各业务（积点、通用红包、积点积分）共用的部分
 */
@Service
public class UnionCommonApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnionCommonApi.class);

    /**
     * 用户扩展信息json中，按银联小程序appId存放用户openId的对象
     */
    private static final String UNION_OPEN_IDS_KEY = "unionOpenIds";

    /**
     * 用户扩展信息json中的手机号
     */
    private static final String MOBILE_KEY = "mobile";

    @Resource
    private RemoteConsumerExtraService remoteConsumerExtraService;

    /**
     * 根据消费者id查询用户在银联小程序下的openId及手机号。
     * 两者取自用户扩展信息json：{"unionOpenIds":{"银联小程序appId":"openId"},"mobile":"手机号"}
     *
     * @param consumerId 消费者id
     * @param unionAppId 银联小程序appId
     * @return key为openId，value为手机号；查不到的一项为null
     */
    public Pair<String, String> getUserOpenIdAndMobile(Long consumerId, String unionAppId) {
        JSONObject extJson = getConsumerExtJson(consumerId);
        if (extJson == null) {
            return Pair.of(null, null);
        }
        // A missing unionOpenIds object or a null unionAppId gives a null openId, but the mobile
        // is still read. For example, {"unionOpenIds":{"a1":"o1"}} with appId "a1" yields ("o1",
        // null).
        JSONObject openIds = extJson.getJSONObject(UNION_OPEN_IDS_KEY);
        String openId = openIds == null || unionAppId == null ? null : openIds.getString(unionAppId);
        return Pair.of(openId, extJson.getString(MOBILE_KEY));
    }

    private JSONObject getConsumerExtJson(Long consumerId) {
        if (consumerId == null) {
            return null;
        }
        try {
            DubboResult<ConsumerExtraDto> result = remoteConsumerExtraService.findByConsumerId(consumerId);
            // Each of these cases is logged and treated as no data, including a json that is only
            // whitespace.
            if (result == null || !result.isSuccess() || result.getResult() == null || StringUtils.isBlank(result.getResult().getJson())) {
                LOGGER.warn("银联小程序，查询用户扩展信息为空，consumerId={}", consumerId);
                return null;
            }
            return JSON.parseObject(result.getResult().getJson());
        } catch (Exception e) {
            LOGGER.warn("银联小程序，查询用户扩展信息异常，consumerId={}", consumerId, e);
            return null;
        }
    }
}
