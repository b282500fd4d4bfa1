/*
 * The three terminal outcomes match the completed, failed and cancelled methods of an async
 * FutureCallback.
 */
package cn.com.talrevex.api.enums;

/**
 * 异步HTTP请求的结束方式
 */
public enum HttpRequestResultType {
    COMPLETED,
    FAILED,
    CANCELLED
}
