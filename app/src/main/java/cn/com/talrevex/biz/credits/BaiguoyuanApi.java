/*
 * Adapts three outgoing requests for the apps listed in BaiguoyuanConfig: sub-credits, add-credits
 * and virtual recharge. Each builder returns the request unchanged when it has no extra params.
 * Otherwise it ensures an activityId, copies the configured param keys into the auth params,
 * re-signs them with the app secret and rebuilds the GET URL from the part before '?' plus the new
 * auth params. The builders change and return the object they are given.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.api.bo.subcredits.SubCreditsMsgDto;
import cn.com.talrevex.constant.BaiguoyuanConfig;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;

import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BaiguoyuanApi {

    public static final Logger LOGGER=LoggerFactory.getLogger(BaiguoyuanApi.class);

    @Autowired
    private AppDAO appDAO;

    @Autowired
    private BaiguoyuanConfig baiguoyuanConfig;

    /**
     * 是否是配置中的该商户appId
     */
    public boolean isBaiguoyuan(Long appId) {
        // A null or empty configured list means no app matches.
        if (CollectionUtils.isEmpty(baiguoyuanConfig.getAppIds())) {
            return false;
        }

        return baiguoyuanConfig.getAppIds().contains(appId);
    }

    /**
     * 扣减消息处理
     */
    public SubCreditsMsgWrapper getSubCreditsMessage(SubCreditsMsgWrapper subCreditsMsgWrapper) {
        SubCreditsMsgDto subCreditsMsg = subCreditsMsgWrapper.getSubCreditsMsg();
        Map<String, String> params = subCreditsMsg.getParams();
        if (params == null || params.isEmpty()) {
            return subCreditsMsgWrapper;
        }
        // Auth params come from the consume params, not the URL. activityId goes straight into
        // this auth map, so it is signed whatever paramsKeys holds, whereas the other two builders
        // put it in params, where it is signed only if listed.
        Map<String, String> map = subCreditsMsg.getCreditConsumeParams().toRequestMap(subCreditsMsg.getAppSecret());
        // E.g. relationType msg "A" and relationId "42" give "A_42"; an existing activityId is
        // kept.
        map.putIfAbsent("activityId", combineActivityId(subCreditsMsg.getRelationId(), subCreditsMsg.getRelationType().getMsg()));

        // 1、将新增参数抓取出来
        // 2、再次签名
        Map<String, String> newAuth = addParamsAndReSign(subCreditsMsg.getAppSecret(), map, params);
        // 3、url重新计算
        LOGGER.info("BaiguoyuanApi getSubCreditsMessage before url={}", subCreditsMsgWrapper.getHttpUrl());
        subCreditsMsgWrapper.setHttpUrl(getNewHttpUrl4Get(getPureUrl(subCreditsMsgWrapper.getHttpUrl()), newAuth));
        LOGGER.info("BaiguoyuanApi getSubCreditsMessage after url={}", subCreditsMsgWrapper.getHttpUrl());
        return subCreditsMsgWrapper;
    }

    /**
     * 加积分请求拼装
     */
    public CreditsMessageDto getAddCreditsMessage(CreditsMessageDto request) {
        Map<String, String> params = request.getParams();
        if (params == null || params.isEmpty()) {
            return request;
        }
        // The secret comes from the cached app record, since this DTO carries none.
        String appSecret = getAppSecret(Long.valueOf(request.getAppId()));
        params.putIfAbsent("activityId", combineActivityId(request.getRelationId(), request.getRelationType()));
        request.setAuthParams(addParamsAndReSign(appSecret, request.getAuthParams(), params));

        LOGGER.info("BaiguoyuanApi getAddCreditsMessage before url={}", request.getHttpUrl());
        request.setHttpUrl(getNewHttpUrl4Get(getPureUrl(request.getHttpUrl()), request.getAuthParams()));
        LOGGER.info("BaiguoyuanApi getAddCreditsMessage after url={}", request.getHttpUrl());
        return request;
    }

    /**
     * 获取自己拼装的顺便充值请求
     */
    public SupplierRequest getVirtualRequest(SupplierRequest request) {
        Map<String, String> params = request.getParams();
        if (params == null || params.isEmpty()) {
            return request;
        }
        // No relation type is passed, so activityId is the supplier order id alone.
        params.putIfAbsent("activityId", combineActivityId(request.getSupplierOrderId(), null));

        String url = request.getHttpUrl();
        // Takes the query after '?'; without a '?', indexOf gives -1, so the whole URL would be
        // parsed as the query.
        String requestParams = url.substring(url.indexOf('?') + 1);
        Map<String, String> authParams = AssembleTool.getUrlParams(requestParams);
        String appSecret = getAppSecret(Long.valueOf(request.getAppId()));
        // 1、将新增参数抓取出来
        // 2、再次签名
        request.setAuthParams(addParamsAndReSign(appSecret, authParams, params));
        LOGGER.info("BaiguoyuanApi getVirtualRequest before url={}", request.getHttpUrl());
        // 3、url重新计算
        request.setHttpUrl(getNewHttpUrl4Get(getPureUrl(request.getHttpUrl()), request.getAuthParams()));
        LOGGER.info("BaiguoyuanApi getVirtualRequest after url={}", request.getHttpUrl());
        return request;
    }

    private String getAppSecret(Long appId) {
        AppDO appDO = appDAO.getAppByCache(appId);
        return appDAO.getAppSecret(appDO);
    }

    @NotNull
    private static String getNewHttpUrl4Get(String pureUrl, Map<String, String> authParams) {
        return AssembleTool.assembleUrl(pureUrl, authParams);
    }

    private Map<String, String> addParamsAndReSign(String appSecret, Map<String, String> authParams, Map<String, String> params) {
        // The old sign is removed first so it isn't part of the newly signed map.
        authParams.remove("sign");
        // 1、将新增参数抓取出来，并根据配置放入待签名的map
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Only keys listed in paramsKeys are copied, replacing any auth value with the same
            // key; e.g. keys {a} with params {a:7, b:1} add only a.
            if (baiguoyuanConfig.getParamsKeys().contains(entry.getKey())) {
                authParams.put(entry.getKey(), entry.getValue());
            }
        }
        // 再次签名
        authParams.put("appSecret", appSecret);
        authParams.put("sign", SignTool.sign(authParams));
        authParams.remove("appSecret");
        return authParams;
    }

    /**
     * Requires a '?' in the URL; without one, substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    private static String getPureUrl(String urlWithParams) {
        return urlWithParams.substring(0, urlWithParams.indexOf('?'));
    }

    private static String combineActivityId(String relationId, String relationType) {
        // A blank or null type gives the relation id alone, e.g. null and "42" give "42".
        if (StringUtils.isBlank(relationType)) {
            return relationId;
        }
        return String.format("%s_%s", relationType, relationId);
    }
}
