package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the CITIC Bank Xi'an branch apps, bound from citicbankxian.* and registered by the
 * HTTP client factory that enables it. The trust store is a Base64 JKS holding the bank's CA
 * certificate.
 */
@ConfigurationProperties(prefix = "citicbankxian")
public class CiticBankXiAnConfig {

    /**
     * the bank's app ids
     */
    private Set<Long> appIds;

    private String caCertBase64;

    private String keyStorePass;

    public Set<Long> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<Long> appIds) {
        this.appIds = appIds;
    }

    public String getCaCertBase64() {
        return caCertBase64;
    }

    public void setCaCertBase64(String caCertBase64) {
        this.caCertBase64 = caCertBase64;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }

    public void setKeyStorePass(String keyStorePass) {
        this.keyStorePass = keyStorePass;
    }

}
