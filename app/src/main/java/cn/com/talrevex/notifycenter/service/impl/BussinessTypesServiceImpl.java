/*
 * Builds the notice for one queue row in three steps. It loads the app, copies the row into
 * CreditNotifyParams, then computes the sign and lets CustomService shape the request.
 */
package cn.com.talrevex.notifycenter.service.impl;

import cn.com.talrevex.credits.sdk.CreditNotifyParams;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.notifycenter.service.BussinessTypesService;
import cn.com.talrevex.service.CustomService;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单结果通知的请求：发往应用的兑换结果通知地址（creditsConsumeNotifyUrl），参数按应用密钥签名，
 * 请求形式由 CustomService 按应用给出。应用不存在或没有通知地址时返回 null，该通知直接结束。
 */
@Service
public class BussinessTypesServiceImpl implements BussinessTypesService {

    @Autowired
    private AppDAO appDAO;
    @Autowired
    private CustomService customService;

    @Override
    public HttpUriRequest getRequest(NotifyQueueDO notifyQueue) {
        AppDO app = appDAO.findAppSimple(notifyQueue.getAppId());
        if (app == null || StringUtils.isBlank(app.getCreditsConsumeNotifyUrl())) {
            return null;
        }
        CreditNotifyParams params = new CreditNotifyParams();
        // Boolean.TRUE.equals stops a null result from unboxing into a NullPointerException; null
        // is sent as a failure.
        params.setSuccess(Boolean.TRUE.equals(notifyQueue.getResult()));
        params.setErrorMessage(notifyQueue.getError4developer());
        params.setBizId(notifyQueue.getDeveloperBizId());
        params.setAppKey(app.getAppKey());
        params.setUid(notifyQueue.getPartnerUserId());
        params.setOrderNum(notifyQueue.getTalrevexOrderNum());
        params.setTransfer(notifyQueue.getTransfer());
        // toRequestMap is used only to obtain the sign computed with the app secret; the rest of
        // that map is discarded. CustomService gets the sign and the params separately.
        String sign = params.toRequestMap(appDAO.getAppSecret(app)).get("sign");
        // The URL is trimmed so that spaces stored around it do not end up in the request.
        return customService.getRequestNotify(app.getCreditsConsumeNotifyUrl().trim(), notifyQueue, sign, app, params);
    }
}
