/*
 * Hooks for a custom CRECORD call: by default no custom handling is used, no request is built, and
 * the reply is passed on unchanged.
 */
package cn.com.talrevex.biz.credits.strategy;

import cn.com.talrevex.domain.AppDO;
import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;

import org.apache.http.client.methods.HttpRequestBase;

public interface CrecordApiStrategy {

    /**
     * 是否自定义CRECORD
     * @return boolean
     */
    default boolean isCustomCrecord(HttpRequestMessageDto msg) {
        return false;
    }

    /**
     * 获取自定义CRECORD请求
     * @return request实体
     */
    default org.apache.http.client.methods.HttpRequestBase getCrecordNotify(HttpRequestMessageDto msg, AppDO app) {
        return null;
    }

    /**
     * 处理自定义CRECORD响应
     * @return 按照DUIBA标准格式响应的booleanstring字符串
     */
    default String getCrecordResponse(String rspContent) {
        // Returning the input as it is keeps the reply untouched for strategies that don't
        // override this.
        return rspContent;
    };
}
