/*
 * Converts objects to JSON text and back with fastjson; parse errors become a warning log instead
 * of an exception.
 */
package cn.com.talrevex.tool;

import com.alibaba.fastjson.JSON;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * json 序列化/反序列化（fastjson）
 */
public class JsonTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonTool.class);

    private JsonTool() {
    }

    public static String objectToJson(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * 解析失败时返回 null，不抛异常
     */
    public static <T> T jsonToObject(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            // The whole JSON text is logged with the exception, and the caller only sees null, so
            // it must check for it.
            LOGGER.warn("json解析失败, class={}, json={}", clazz.getName(), json, e);
            return null;
        }
    }
}
