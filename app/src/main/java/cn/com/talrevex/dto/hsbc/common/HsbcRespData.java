/*
 * Carries four required strings read from JSON, three of them under keys that differ from their
 * field names. Each must be non-blank when validated.
 */
package cn.com.talrevex.dto.hsbc.common;

import com.alibaba.fastjson.annotation.JSONField;

import org.hibernate.validator.constraints.NotBlank;

public class HsbcRespData {

    @NotBlank(message = "key不能为空")
    @JSONField(name = "key")
    private String aesKey;

    @NotBlank(message = "iv不能为空")
    @JSONField(name = "iv")
    private String aesIvps;

    @NotBlank(message = "signature不能为空")
    private String signature;

    /**
     * Read from the JSON key "bizData" and kept as a string.
     */
    @NotBlank(message = "bizData不能为空")
    @JSONField(name = "bizData")
    private String cipherText;

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getAesIvps() {
        return aesIvps;
    }

    public void setAesIvps(String aesIvps) {
        this.aesIvps = aesIvps;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCipherText() {
        return cipherText;
    }

    public void setCipherText(String cipherText) {
        this.cipherText = cipherText;
    }

}
