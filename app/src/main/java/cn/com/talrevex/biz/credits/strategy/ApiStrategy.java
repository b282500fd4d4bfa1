/*
 * Declares the hooks a points-service strategy can provide: building HTTP requests and parsing
 * replies for queued point changes, exchange-result notices and virtual-item calls, plus an app id
 * check. Every method has a default body returning null, so an implementation overrides only the
 * hooks it supports. It also inherits the custom CRECORD hooks from CrecordApiStrategy.
 */
package cn.com.talrevex.biz.credits.strategy;

import cn.com.talrevex.domain.SubCreditsMsgWrapper;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;

import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public interface ApiStrategy extends CrecordApiStrategy {
    /**
     * MQ异步加减积分，获取请求
     * @return request实体
     */
     default org.apache.http.client.methods.HttpRequestBase getMqSubCreditsHttpRequest(SubCreditsMsgWrapper message) {
        // Returning null means no subtract request is built by default.
        return null;
     }

    /**
     * MQ异步加减积分，解析响应
     * @return 按照DUIBA标准格式响应的json字符串
     */
     default String parseCreditsRsp(String rspContent, Boolean addCredits, Map<String, String> authParams) {
         // The default gives no parsed result; implementations return a JSON string and use
         // addCredits and authParams to tell which change the reply belongs to.
         return null;
     }

    /**
     * MQ异步加积分，获取请求
     * @return request实体
     */
     default org.apache.http.client.methods.HttpRequestBase getAddCreditsMessageRequest(CreditsMessageDto message) {
         return null;
     }

    /**
     * 获取兑换结果通知
     */
     default org.apache.http.client.methods.HttpRequestBase getRequestNotify(String  url, NotifyQueueDO queue) {
        return null;
    };

    //解析返回结果
     default String  getResponseNotify(String rspContent) {
        return null;
    };

     //虚拟接口
     default org.apache.http.client.methods.HttpRequestBase getVirtualRequest(SupplierRequest supplierRequest) {
        return null;
    };

    //解析虚拟返回参数
     default String getVirtualResponse(SupplierRequest supplierRequest, String content) {
        return null;
    };

     default Boolean appIdCheck(Long appId){
        // The default is a null Boolean, not true or false.
        return null;
    };

}
