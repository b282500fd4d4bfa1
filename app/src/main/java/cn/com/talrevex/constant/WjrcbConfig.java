package cn.com.talrevex.constant;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Mutual TLS stores of the Wujiang rural bank, bound from wjrcb.* and registered by
 * WjrcbHttpClientFactory. Both stores are Base64 JKS: the key store holds our client key, the
 * trust store the bank's certificate.
 */
@ConfigurationProperties(prefix = "wjrcb")
public class WjrcbConfig {

    private String keyStoreValue;

    private String keyStorePassword;

    private String trustStoreValue;

    private String trustStorePassword;

    public String getKeyStoreValue() {
        return keyStoreValue;
    }

    public void setKeyStoreValue(String keyStoreValue) {
        this.keyStoreValue = keyStoreValue;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getTrustStoreValue() {
        return trustStoreValue;
    }

    public void setTrustStoreValue(String trustStoreValue) {
        this.trustStoreValue = trustStoreValue;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

}
