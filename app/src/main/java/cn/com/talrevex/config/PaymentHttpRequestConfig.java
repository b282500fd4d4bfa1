/*
 * Holds timeout and connection-limit settings for the wxpay and alipay HTTP clients, each read
 * from a payment property with no default, so every property must be defined. @RefreshScope makes
 * a context refresh rebuild the bean from the current property values.
 */
package cn.com.talrevex.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * All eight fields are int, so each property must convert to a whole number when the bean is
 * created.
 */
@Configuration
@RefreshScope
public class PaymentHttpRequestConfig {

    //微信连接超时时间
    @Value("${payment.wxpay.connection.timeout}")
    private int wxPayConnectionTimeout;

    //微信接收数据超时时间
    @Value("${payment.wxpay.socket.timeout}")
    private int wxPayHttpTimeout;

    //微信请求池超时时间
    @Value("${payment.wxpay.connection.request.timeout}")
    private int wxPayConnectionRequestTimeout;

    //微信httpClient最大连接数
    @Value("${payment.wxpay.maxconnection}")
    private int wxPayMaxConnection;

    //支付宝连接超时时间
    @Value("${payment.alipay.connection.timeout}")
    private int aliPayConnectionTimeout;

    //支付宝接收数据超时时间
    @Value("${payment.alipay.socket.timeout}")
    private int aliPayHttpTimeout;

    //支付宝请求池超时时间
    @Value("${payment.alipay.connection.request.timeout}")
    private int aliPayConnectionRequestTimeout;

    //支付宝httpClient最大连接数
    @Value("${payment.alipay.maxconnection}")
    private int aliPayMaxConnection;

    public int getWxPayConnectionTimeout() {
        return wxPayConnectionTimeout;
    }

    /**
     * Setters overwrite the injected value on the current bean instance only; once a refresh
     * rebuilds the bean, the property value applies again.
     */
    public void setWxPayConnectionTimeout(int wxPayConnectionTimeout) {
        this.wxPayConnectionTimeout = wxPayConnectionTimeout;
    }

    /**
     * Backed by the socket.timeout property, despite the HttpTimeout name.
     */
    public int getWxPayHttpTimeout() {
        return wxPayHttpTimeout;
    }

    public void setWxPayHttpTimeout(int wxPayHttpTimeout) {
        this.wxPayHttpTimeout = wxPayHttpTimeout;
    }

    /**
     * Backed by the connection.request.timeout property.
     */
    public int getWxPayConnectionRequestTimeout() {
        return wxPayConnectionRequestTimeout;
    }

    public void setWxPayConnectionRequestTimeout(int wxPayConnectionRequestTimeout) {
        this.wxPayConnectionRequestTimeout = wxPayConnectionRequestTimeout;
    }

    public int getAliPayConnectionTimeout() {
        return aliPayConnectionTimeout;
    }

    public void setAliPayConnectionTimeout(int aliPayConnectionTimeout) {
        this.aliPayConnectionTimeout = aliPayConnectionTimeout;
    }

    /**
     * Backed by payment.alipay.socket.timeout, the alipay counterpart of the wxpay HttpTimeout.
     */
    public int getAliPayHttpTimeout() {
        return aliPayHttpTimeout;
    }

    public void setAliPayHttpTimeout(int aliPayHttpTimeout) {
        this.aliPayHttpTimeout = aliPayHttpTimeout;
    }

    public int getAliPayConnectionRequestTimeout() {
        return aliPayConnectionRequestTimeout;
    }

    public void setAliPayConnectionRequestTimeout(int aliPayConnectionRequestTimeout) {
        this.aliPayConnectionRequestTimeout = aliPayConnectionRequestTimeout;
    }

    /**
     * Read from payment.wxpay.maxconnection.
     */
    public int getWxPayMaxConnection() {
        return wxPayMaxConnection;
    }

    public void setWxPayMaxConnection(int wxPayMaxConnection) {
        this.wxPayMaxConnection = wxPayMaxConnection;
    }

    /**
     * Read from payment.alipay.maxconnection, separate from the wxpay limit, so the two clients
     * are sized independently.
     */
    public int getAliPayMaxConnection() {
        return aliPayMaxConnection;
    }

    public void setAliPayMaxConnection(int aliPayMaxConnection) {
        this.aliPayMaxConnection = aliPayMaxConnection;
    }
}
