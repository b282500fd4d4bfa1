package cn.com.talrevex.biz.credits;

import cn.com.talrevex.domain.SubCreditsMsgWrapper;

/**
 * Lets apps with custom third-party parameters reshape the deduct-credits message before it is
 * sent.
 */
public interface CustomParamService {

    /**
     * 处理扣积分请求消息
     *
     * @param creditsRequestDto
     * @return
     */
    SubCreditsMsgWrapper getSubCreditsMessage(SubCreditsMsgWrapper creditsRequestDto);

    /**
     * 是否是自定义三方参数应用
     * @param appId
     * @return true:是， false:不是
     */
    boolean isCustomParamApp(Long appId);
}
