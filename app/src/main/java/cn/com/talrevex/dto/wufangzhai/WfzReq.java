/*
 * Request envelope that holds an access token and a ciphertext string. Because of the fastjson
 * @JSONField annotation, serialising it gives {"access_token":...,"ciphertext":...}.
 */
package cn.com.talrevex.dto.wufangzhai;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class WfzReq implements Serializable {
    /**
     * The fixed serialVersionUID keeps Java-serialized forms compatible across recompiles, as long
     * as this value stays unchanged.
     */
    private static final long serialVersionUID = 3083652967960638941L;

    @JSONField(name = "access_token")
    private String accessToken;

    /**
     * This name matches the field name, so the JSON key does not change. Only accessToken is
     * renamed.
     */
    @JSONField(name = "ciphertext")
    private String ciphertext;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getCiphertext() {
        return ciphertext;
    }

    public void setCiphertext(String ciphertext) {
        this.ciphertext = ciphertext;
    }
}
