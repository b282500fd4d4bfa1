package cn.com.talrevex.service.impl;

import cn.com.talrevex.api.bo.credits.CreditsRequest;
import cn.com.talrevex.api.bo.credits.CreditsResponse;
import cn.com.talrevex.thirdparty.dto.ConsumerCreditsLogSaveDto;

/**
 * 消耗积分日志解析器
 */
interface CreditsLogExtractor {

    /**
     * 判断该积分日志解析是否适合当前的请求和响应
     *
     * @param request  消耗积分请求
     * @param response 消耗积分响应
     * @return 返回true表示该实现适用于特定的请求和响应结果，返回false时调用下一个解析器
     */
    boolean supports(CreditsRequest request, CreditsResponse response);

    /**
     * 进行真正的解析处理
     *
     * @param request  消耗积分请求
     * @param response 消耗积分响应
     * @return 返回解析后的积分日志，解析后若不适合作为积分日志输出则返回null，否则返回需要输出的积分日志信息
     */
    ConsumerCreditsLogSaveDto extract(CreditsRequest request, CreditsResponse response);
}
