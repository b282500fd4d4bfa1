package cn.com.talrevex.constant;

import cn.com.talrevex.tool.huawei.SignUtils;

import java.security.PrivateKey;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the Huawei Vmall merchant, re-read on a config refresh. The paths are appended to
 * the address of the app's own credits or virtual goods URL.
 */
@Configuration
@RefreshScope
public class HuaweiConfig {

    /**
     * comma list of the merchant's app ids
     */
    @Value("${huawei.appIds}")
    private Set<Long> appIds;

    /**
     * virtual goods types, upper case: the code of a goods is TYPE-VALUE
     */
    @Value("${huawei.virtualTypeCredits}")
    private String virtualTypeCredits;

    @Value("${huawei.virtualTypeCouponBatch}")
    private String virtualTypeCouponBatch;

    @Value("${huawei.virtualTypeCouponCode}")
    private String virtualTypeCouponCode;

    @Value("${huawei.receiveCouponCodeUrl}")
    private String receiveCouponCodeUrl;

    @Value("${huawei.receiveCouponBatchUrl}")
    private String receiveCouponBatchUrl;

    @Value("${huawei.addCreditsPath}")
    private String addCreditsPath;

    @Value("${huawei.huaweiAppId}")
    private String huaweiAppId;

    @Value("${huawei.addCreditsActCode}")
    private String addCreditsActCode;

    /**
     * activity code of credits added for a sign-in
     */
    @Value("${huawei.signAddCreditsActCode}")
    private String signAddCreditsActCode;

    @Value("${huawei.consumeCreditsActCode}")
    private String consumeCreditsActCode;

    @Value("${huawei.serviceUnit}")
    private String serviceUnit;

    @Value("${huawei.vmallDeviceType}")
    private String vmallDeviceType;

    @Value("${huawei.vmallDeviceAccount}")
    private String vmallDeviceAccount;

    @Value("${huawei.vmallDevicePassword}")
    private String vmallDevicePassword;

    /**
     * its SHA-256 is the HMAC key of the device password header
     */
    @Value("${huawei.encryptSecret}")
    private String encryptSecret;

    /**
     * our RSA private key (Base64 PKCS#8), signs the credits requests
     */
    @Value("${huawei.privateKey}")
    private String privateKey;

    public boolean isHuaweiApp(Long appId) {
        return appId != null && appIds.contains(appId);
    }

    public PrivateKey getPrivateKeyInstance() throws Exception {
        return SignUtils.getPrivateKey(privateKey);
    }

    public String getVirtualTypeCredits() {
        return virtualTypeCredits;
    }

    public String getVirtualTypeCouponBatch() {
        return virtualTypeCouponBatch;
    }

    public String getVirtualTypeCouponCode() {
        return virtualTypeCouponCode;
    }

    public String getReceiveCouponCodeUrl() {
        return receiveCouponCodeUrl;
    }

    public String getReceiveCouponBatchUrl() {
        return receiveCouponBatchUrl;
    }

    public String getAddCreditsPath() {
        return addCreditsPath;
    }

    public String getHuaweiAppId() {
        return huaweiAppId;
    }

    public String getAddCreditsActCode() {
        return addCreditsActCode;
    }

    public String getSignAddCreditsActCode() {
        return signAddCreditsActCode;
    }

    public String getConsumeCreditsActCode() {
        return consumeCreditsActCode;
    }

    public String getServiceUnit() {
        return serviceUnit;
    }

    public String getVmallDeviceType() {
        return vmallDeviceType;
    }

    public String getVmallDeviceAccount() {
        return vmallDeviceAccount;
    }

    public String getVmallDevicePassword() {
        return vmallDevicePassword;
    }

    public String getEncryptSecret() {
        return encryptSecret;
    }

}
