package cn.com.talrevex.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the SPDB credit card centre coupon merchant, re-read on a config refresh. Keys are
 * hex: SM2 private key the 64-digit scalar, SM2 public key 04||x||y, SM4 key 32 digits.
 */
@Configuration
@RefreshScope
public class SpdBankConfig {

    /**
     * the merchant's app id
     */
    @Value("${spdbank.pdCardAppId}")
    private Long pdCardAppId;

    @Value("${spdbank.channel}")
    private String channel;

    /**
     * address of the coupon call
     */
    @Value("${spdbank.apiUrl}")
    private String apiUrl;

    @Value("${spdbank.clientId}")
    private String clientId;

    /**
     * SM4 key of the request and response bodies
     */
    @Value("${spdbank.sm4Secret}")
    private String sm4Secret;

    /**
     * our SM2 private key, signs the requests
     */
    @Value("${spdbank.hzfPrivateKey}")
    private String hzfPrivateKey;

    /**
     * the bank's SM2 public key, verifies the responses
     */
    @Value("${spdbank.kzxPublicKey}")
    private String kzxPublicKey;

    /**
     * Coupon send status (sendStatus) of the coupon call: 1 sent, 4 processing, others failed.
     */
    public enum ResultMessageEnum {
        SUCCESS("1", "发券成功"),
        PROCESSING("4", "发券处理中");

        private final String code;

        private final String message;

        ResultMessageEnum(String code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * The text of a status; a status not listed here reads as a failure with its code.
         */
        public static String getMessageByCode(String code) {
            for (ResultMessageEnum value : values()) {
                if (value.code.equals(code)) {
                    return value.message;
                }
            }
            return "发券失败，sendStatus=" + code;
        }
    }

    public Long getPdCardAppId() {
        return pdCardAppId;
    }

    public String getChannel() {
        return channel;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSm4Secret() {
        return sm4Secret;
    }

    public String getHzfPrivateKey() {
        return hzfPrivateKey;
    }

    public String getKzxPublicKey() {
        return kzxPublicKey;
    }

}
