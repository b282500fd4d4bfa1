/*
 * Builds the common envelope of a FuLu open API call. The constructor takes the app key from
 * FuLuConfig, the method name and the current time, and the fixed protocol fields keep their
 * defaults. The caller then sets bizContent and, only after that, sign, since the sign covers the
 * whole request. Gson writes each field under the snake_case name in its annotation.
 */
package cn.com.talrevex.dto.fulu;

import cn.com.talrevex.constant.nongzonghang.FuLuConfig;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公共请求参数：业务参数以 json 放在 biz_content，sign 为整个请求的签名
 */
public class FuLuBaseReq implements Serializable {

    private static final long serialVersionUID = 4512137830410566930L;

    @SerializedName("app_key")
    private String appKey;
    /**
     * 接口方法名
     */
    @SerializedName("method")
    private String method;
    /**
     * yyyy-MM-dd HH:mm:ss
     */
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("version")
    private String version = "2.0";
    @SerializedName("format")
    private String format = "json";
    @SerializedName("charset")
    private String charset = "utf-8";
    @SerializedName("sign_type")
    private String signType = "md5";
    @SerializedName("sign")
    private String sign;
    @SerializedName("biz_content")
    private String bizContent;

    public FuLuBaseReq(FuLuConfig config, String method) {
        this.appKey = config.getAppKey();
        this.method = method;
        // The timestamp is fixed when the object is built, in the JVM's default time zone. A
        // request built well before it is sent therefore carries that earlier time.
        this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public String getAppKey() {
        return appKey;
    }

    public String getMethod() {
        return method;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }

    public String getFormat() {
        return format;
    }

    public String getCharset() {
        return charset;
    }

    public String getSignType() {
        return signType;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getBizContent() {
        return bizContent;
    }

    public void setBizContent(String bizContent) {
        this.bizContent = bizContent;
    }
}
