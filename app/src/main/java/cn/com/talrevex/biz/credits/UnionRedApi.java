/*
 * Builds and interprets calls to a UnionPay general red-packet issuing service for virtual goods.
 * getUnionRedConfig picks a per-app, per-business-type configuration from a JSON list held in
 * UnionRedConstant, keyed by the business-type segment of an underscore-separated goods code.
 * buildUnionRedRequest uses that configuration to look up the consumer's openId or mobile,
 * assembles and signs the request fields, encrypts the mobile when it is the send key, and returns
 * an unexecuted JSON POST. buildUnionRedResponse then turns the raw reply into a small status and
 * errorMessage JSON string. The goods-code parser is shared by the first two, so both need a code
 * with at least three segments.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.UnionPayConstants;
import cn.com.talrevex.constant.UnionRedConstant;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.DES3Tool;
import cn.com.talrevex.tool.UnionPayBankUtil;
import cn.com.talrevex.vo.union.UnionRedConfig;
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

/**
 * Spring singleton whose only state is the injected collaborators below, so its methods can be
 * called concurrently.
 */
@Service
public class UnionRedApi {

    /**
     * Prefix put in front of every log line from this class so red-packet entries can be filtered
     * together.
     */
    private static final String LOG_NAME = "银联通用红包虚拟商品";
    private static final Logger LOGGER = LoggerFactory.getLogger(UnionRedApi.class);


    /**
     * Supplies the raw JSON list of red-packet configurations and the send URL used for the POST.
     */
    @Autowired
    private UnionRedConstant unionRedConstant;
    /**
     * Supplies the signing private key and the symmetric key, both looked up by mini-app id.
     */
    @Autowired
    private UnionPayConstants unionPayConstants;
    /**
     * Resolves a consumer id plus mini-app id into an openId and mobile pair.
     */
    @Autowired
    private UnionCommonApi unionCommonApi;


    /**
     * 获取银联config
     */
    public UnionRedConfig getUnionRedConfig(String goodsParams, String talrevexAppId) {
        // 获取广告主维度整体红包默认参数
        List<UnionRedConfig> unionRedConfigs = JSON.parseArray(unionRedConstant.getMiniAppConfigs(), UnionRedConfig.class);
        // The configuration JSON is reparsed on every call, so a changed constant takes effect
        // without a restart.
        List<UnionRedConfig> unionRedMiniConfig = unionRedConfigs.stream().filter(item ->
                talrevexAppId.equals(item.getAppId())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(unionRedMiniConfig)) {
            return null;
        }
        // 业务类型编码 红包点数
        Pair<String, String> businessTypeAndPoint = getBusinessTypeAndPoint(goodsParams);
        // The goods code is split before the business type is matched, so a code with fewer than
        // three segments throws ThirdpatyException instead of returning null.
        String businessType = businessTypeAndPoint.getKey();

        // 更具业务类型、 封装到业务维度红包配置参数
        UnionRedConfig unionBusConfig = unionRedMiniConfig.stream()
                .filter(item ->  businessType.equals(item.getBusinessType()))
                .findFirst().orElse(null);
        // A known app without a matching business type also yields null, so callers cannot tell
        // the two misses apart.
        if(unionBusConfig == null) {
            return null;
        }
        return unionBusConfig;
    }

    // 解析 商品编码跟 点数
    private Pair<String, String> getBusinessTypeAndPoint(String params) {
        // Segments beyond the third are ignored; for example "ch_bt_10" gives key "bt" and value
        // "10".
        String[] goodsNum = params.split("_");
        if (goodsNum.length < 3) {
            throw new ThirdpatyException("银联红包商品编码错误");
        }
        // 第一段是 渠道编码
        // 第二段是 业务类型编码
        // 第三段是 红包点数
        return Pair.of(goodsNum[1], goodsNum[2]);
    }

    /**
     * 构建 银联小程序通用红包请求参数
     */
    public HttpRequestBase buildUnionRedRequest(Map<String, String> authParamMap, SupplierRequest request, UnionRedConfig unionRedConfig) {

        // 获取小程序appId
        String miniAppId = unionRedConfig.getMiniAppId();

        // 根据consumerId获取小程序的openId及手机号
        Pair<String, String> userOpenIdAndMobile = unionCommonApi.getUserOpenIdAndMobile(Long.valueOf(request.getConsumerId()), miniAppId);
        String openId = userOpenIdAndMobile.getKey();
        String mobile = userOpenIdAndMobile.getValue();
        // 判断用户标识是否存在
        if (StringUtils.isBlank(openId) && StringUtils.isBlank(mobile)) {
            LOGGER.error("{}, appId={}, consumerId={}, 用户参数缺失", LOG_NAME, request.getAppId(), request.getConsumerId());
            throw new RuntimeException("用户信息参数缺失");
        }

        // 业务红包配置如果为空 或者 openId 则使用openId发放 (优先使用openId发放)
        boolean sendByOpenId = StringUtils.isBlank(unionRedConfig.getSendUserIdType())
                || "openId".equals(unionRedConfig.getSendUserIdType());
        // 发放所用的用户标识也须存在
        if (StringUtils.isBlank(sendByOpenId ? openId : mobile)) {
            LOGGER.error("{}, appId={}, consumerId={}, 用户参数缺失", LOG_NAME, request.getAppId(), request.getConsumerId());
            throw new RuntimeException("用户信息参数缺失");
        }

        // 点数
        // 第一段是渠道编码 第二段是业务类型编码 第三段是红包点数
        String goodsNum = authParamMap.get("params");
        // The point value is read from the "params" entry of authParamMap, not from the goods code
        // passed to getUnionRedConfig, so both must carry the same business-type layout.
        Pair<String, String> businessTypeAndPoint = getBusinessTypeAndPoint(goodsNum);
        // 金额
        String pointAt = businessTypeAndPoint.getValue();

        // 拼装请求参数
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("appId", miniAppId);                              // 业务合作方ID
        // The order number is reused as the partner serial number, so retrying the same order
        // sends the same serial.
        requestParams.put("transSeqId", authParamMap.get("orderNum"));            // 合作方请求流水（唯一）
        requestParams.put("transTs", DateUtil.format(new Date(), "yyyyMMddHHmmss"));    // 请求时间戳 YYYYMMDDHHMMSS
        requestParams.put("nonceStr", UnionPayBankUtil.createNonceStr());
        requestParams.put("insAcctId", unionRedConfig.getInsAcctId());   // 机构id
        requestParams.put("pointId", unionRedConfig.getPointId());       // 营销未计划id
        requestParams.put("pointAt", pointAt);                                        // 营销金额
        requestParams.put("transDigest", unionRedConfig.getTransDigest());     // 流水摘要描述
        // Unlike transTs, this is epoch seconds, derived from milliseconds by integer division.
        requestParams.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));


        // 根据传递 openId/mobile
        if (sendByOpenId) {
            // The account-entity type follows the identifier sent: "03" goes with openId and "01"
            // with mobile.
            requestParams.put("openId", openId);
            requestParams.put("acctEntityTp", "03");
        } else {
            requestParams.put("mobile", mobile);
            requestParams.put("acctEntityTp", "01");
        }

        // 营销业务活动ID及名称
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("campaignId",unionRedConfig.getCampaignId());    // 营销业务活动ID
        jsonObject.put("campaignName",unionRedConfig.getCampaignName());// 营销业务活动名称
        // busiInfo is sent as a JSON string nested inside the outer JSON, not as a nested object.
        requestParams.put("busiInfo", jsonObject.toJSONString());

        if(StringUtils.isNotBlank(unionRedConfig.getRemark())){
            requestParams.put("remark", unionRedConfig.getRemark());
        }
        // The validity window is sent only when both ends are set; one alone is dropped.
        if(StringUtils.isNotBlank(unionRedConfig.getValidBeginTs())
                && StringUtils.isNotBlank(unionRedConfig.getValidEndTs())) {
            requestParams.put("validBeginTs", unionRedConfig.getValidBeginTs());
            requestParams.put("validEndTs", unionRedConfig.getValidEndTs());
        }

        // 生成签名
        requestParams.put("signature", UnionPayBankUtil
                .sign(requestParams, unionPayConstants.getSignPrivateKey(miniAppId)));

        // Logged after signing but before encryption, so the log shows the exact field values that
        // were signed.
        LOGGER.info("{}, orderId={}, 请求参数={}", LOG_NAME, request.getOrderId(), JSON.toJSONString(requestParams));

        // 加密 使用则加密手机号
        try {
            // Encryption replaces the mobile only after the signature was computed, so the
            // signature covers the plaintext mobile; moving this step earlier would change what
            // gets signed.
            if (!sendByOpenId) {
                requestParams.put("mobile",
                        DES3Tool.getEncryptedValue(mobile, unionPayConstants.getSymmetricKey(miniAppId)));
            }
        } catch (Exception e) {
            LOGGER.warn("{}, 虚拟商品参数加密失败, orderId={}", LOG_NAME, request.getOrderId(), e);
            throw new ThirdpatyException("银联通用红包虚拟商品, 加密失败");
        }

        // Ps:参数传递方式 以上传递为JSON类型
        HttpPost post = new HttpPost(unionRedConstant.getRedSendUrl());
        // The signature travels as an ordinary field of the JSON body; the request is returned
        // unexecuted for the caller to send.
        post.setEntity(new StringEntity(JSON.toJSONString(requestParams), ContentType.APPLICATION_JSON));
        return post;
    }

    /**
     * 构建返回银联结果
     *
     * `status` STRING '派发结果单据状态  success=成功；fail=失败；',
     * `errorMessage` STRING '派发失败原因',
     * @param body {
     * 	"appId": "your-app-id",
     * 	"busiInfo": {
     * 		"campaignId": "79470894505934848",
     * 		"campaignName": "招募活动"
     *        },
     * 	  "history": {
     * 		"sequenceId": "20210625180410050301440459906"
     *      },
     * 	  "msg": "&#x7CFB;&#x7EDF;&#x5F02;&#x5E38;&#xFF0C;&#x4E0D;&#x80FD;&#x63D0;&#x4EA4;&#xFF0C;&#x5373;&#x8D85;&#x51FA;&#x4E00;&#x4E2A;&#x7968;&#x636E;&#x6700;&#x5927;&#x53EF;&#x9886;&#x91D1;&#x989D;&#x4E0A;&#x9650;2000.00&#x5143;&#xFF0C;&#x60A8;&#x5DF2;&#x8D85;&#x8FC72000.00&#x5143;",
     * 		  "timestamp": "1624617850",
     * 	  "resp": "XCF999",
     * 	  "nonceStr": "1624617850",
     * 	  "responseStatusCode": 200
     *   * }
     */
    public String buildUnionRedResponse(SupplierRequest request, String body) {

        // A blank body is an error for the caller, unlike a malformed body, which is reported as a
        // fail result below.
        if (StringUtils.isBlank(body)) {
            throw new ThirdpatyException("银联红包，虚拟商品定制，返回结果为空");
        }

        LOGGER.info("{}, 银联红包响应参数, orderId={}, body={}", LOG_NAME, request.getOrderId(), body);
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject jsonObject = JSON.parseObject(body);
            // 判别结果
            map.put("status", Objects.equals("00", jsonObject.getString("resp")) ? "success" : "fail");
            // The service returns msg as HTML character entities, so it is unescaped to readable
            // text before being passed on.
            map.put("errorMessage", StringEscapeUtils.unescapeHtml4(jsonObject.getString("msg")));
        } catch (Exception e) {
            LOGGER.error("{}，虚拟商品定制，结果解析错误:{}", LOG_NAME, body, e);
            // A parse error is still reported in the normal status and errorMessage shape rather
            // than thrown.
            map.put("status", "fail");
            map.put("errorMessage", "虚拟商品充值接口响应解析错误");
        }
        return JSON.toJSONString(map);
    }
}
