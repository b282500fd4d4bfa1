/*
 * Contract for a supplier identified by a type code, which turns a supplier request into an HTTP
 * request and parses the response text. Unless an implementation overrides them, submit does
 * nothing and the default error message is null.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.thirdparty.dto.SupplierRequestDto;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 虚拟供应商接口层
 */
public interface TalrevexVirtualSupplier {
    /*
        获取供应商类型代码
     */
    String getVirtualTypeCode();

    /*
        处理请求信息
     */
    HttpRequestBase getVirtualRequest(SupplierRequestDto virtualRequest);

    /*
        提交虚拟订单
     */
    default void submit(SupplierRequestDto virtualRequest){

    }


    /*
        处理响应信息
     */
    String getVirtualResponse(SupplierRequestDto virtualRequest,String responseStr);

    /*
        获取默认错误消息
     */
    default String getDefaultError4ConsumerMessage() {
        return null;
    }
}
