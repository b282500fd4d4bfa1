/*
 * Holds shared constants for the signing tools: the charset, the signature algorithm, a shared
 * JSON mapper and the default merchant key folder. It also holds static merchant fields behind
 * getters and setters.
 */
package cn.com.talrevex.tool.sn;

import com.fasterxml.jackson.databind.ObjectMapper;

public class InitData {

    /**
     * SnbSignUtil.setEnv turns this into a file-name suffix: sit and uat add their own name, and
     * prd adds nothing.
     */
    public enum ENV {
        sit,
        uat,
        prd
    }

    /**
     * Api 固定初始化数据,准备资料后请换成自己的数据
     */
    private static String appCode = "";
    private static String channelId = "";

    private static String merchantNo = "";
    private static String productCode = "";
    private static String sysCode = "";

    public static String CHARSET_UTF8 = "UTF-8";
    public static String Algorithm = "SHA256withRSA";
    public static ObjectMapper OBJECTMAPPER = new ObjectMapper();
    /**
     * Classpath folder used when SnbSignUtil.setKeyMetadata gets a null path; because it already
     * ends in a slash, no extra slash is added.
     */
    public static String MerPriKeyPath = "/selfKey/";

    static public String getAppCode() {
        return appCode;
    }

    static public void setAppCode(String app_code) {
        appCode = app_code;
    }

    static public String getChannelId() {
        return channelId;
    }

    static public void setChannelId(String channel_id) {
        channelId = channel_id;
    }

    static public String getMerchantNo() {
        return merchantNo;
    }

    static public void setMerchantNo(String merchant_no) {
        merchantNo = merchant_no;
    }

    static public String getProductCode() {
        return productCode;
    }

    static public void setProductCode(String product_code) {
        productCode = product_code;
    }

    static public String getSysCode() {
        return sysCode;
    }

    static public void setSysCode(String sys_code) {
        sysCode = sys_code;
    }
}
