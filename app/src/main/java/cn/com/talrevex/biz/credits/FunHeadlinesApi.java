package cn.com.talrevex.biz.credits;

import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Hooks for FunHeadlines apps. isFunHeadlines identifies the app. The other methods reshape deduct
 * and add credits messages and virtual-goods requests, parse credits and virtual replies, and may
 * replace the HTTP request used for virtual goods.
 */
public interface FunHeadlinesApi {
    /**
     * 判断应用ID是否为FunHeadlines应用
     *
     * @param appId
     * @return
     */
    Boolean isFunHeadlines(Long appId);

    /**
     * 扣积分请求处理
     *
     * @param message
     * @return
     */
    SubCreditsMsgWrapper getRequestCredits(SubCreditsMsgWrapper message);


    /**
     * 加积分请求处理
     *
     * @param message
     * @return
     */
    CreditsMessageDto getAddCreditsMessage(CreditsMessageDto message);

    /**
     * 发送虚拟请求
     *
     * @param virturalDto
     * @return
     */
    SupplierRequest getVirturalRequest(SupplierRequest virturalDto);

    /**
     * 发送虚拟请求返回
     *
     * @param message
     * @param virturalRsp
     * @return
     */
    String getVirturalResponse(SupplierRequest message, String virturalRsp);

    /**
     * 解析积分接口返回
     *
     * @param data
     * @return
     */
    String parseCreditsRsp(String data);

    /**
     * 重设虚拟商品请求的http
     *
     * @param message
     * @param http
     * @return 重设后的参数
     */
    HttpRequestBase resetFunHeadlinesVirtualHttpType(SupplierRequest message, HttpRequestBase http);
}
