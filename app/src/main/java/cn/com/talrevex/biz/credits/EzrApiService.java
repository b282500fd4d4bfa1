package cn.com.talrevex.biz.credits;

import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Hooks for Ezr apps. isEzr identifies the app, and the other methods reshape deduct and add
 * credits messages, parse the credits reply, and build the HTTP request for a make-up
 * notification.
 */
public interface EzrApiService {
    /**
     * 判断应用ID是否为Ezr应用
     *
     * @param appId
     * @return
     */
    Boolean isEzr(Long appId);

    /**
     * 扣积分请求处理
     *
     * @param message
     * @return
     */
    SubCreditsMsgWrapper getRequestCredits(SubCreditsMsgWrapper message);

    /**
     * 解析积分接口返回
     *
     * @param data
     * @return
     */
    String parseCreditsRsp(String data);

    /**
     * 加积分请求处理
     *
     * @param message
     * @return
     */
    CreditsMessageDto getAddCreditsMessage(CreditsMessageDto message);

    /**
     * 构造补单请求
     *
     * @param uri   补单请求地址
     * @param queue 通知队列实体
     * @param app   应用实体
     */
    HttpRequestBase getRequestNotify(String uri, NotifyQueueDO queue, AppDO app);
}
