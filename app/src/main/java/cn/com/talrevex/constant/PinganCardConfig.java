package cn.com.talrevex.constant;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Ping An card centre merchant, re-read on a config refresh.
 */
@Configuration
@RefreshScope
public class PinganCardConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${pingancard.appIds}")
    private Set<Long> appIds;

    @Value("${pingancard.thirdPart}")
    private String thirdPart;

    @Value("${pingancard.interfaceKey}")
    private String interfaceKey;

    @Value("${pingancard.channel}")
    private String channel;

    /**
     * our RSA private key (Base64 PKCS#8) the token request is signed with
     */
    @Value("${pingancard.privateKey}")
    private String privateKey;

    /**
     * token address, ending with ? since the query is appended
     */
    @Value("${pingancard.accessTokenUrl}")
    private String accessTokenUrl;

    public Set<Long> getAppIds() {
        return appIds;
    }

    public String getThirdPart() {
        return thirdPart;
    }

    public String getInterfaceKey() {
        return interfaceKey;
    }

    public String getChannel() {
        return channel;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }

}
