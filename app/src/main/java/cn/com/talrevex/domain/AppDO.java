/*
 * A mutable bean that carries an app's identity and integration settings: its id, owning developer
 * id, two notify URLs, key, secret and two extra numeric fields. Every field is a boxed type with
 * no default, so each one is null until it is set.
 */
package cn.com.talrevex.domain;

public class AppDO {

    /** ID **/
    private Long id;

    /** 开发者id **/
    private Long developerId;

    /** 积分兑换通知地址 **/
    private String creditsConsumeNotifyUrl;

    /** 积分流水通知地址 **/
    private String recordNotifyUrl;

    /** app应用的key **/
    private String appKey;

    /** 加密密钥 **/
    private String secretCode;
    
    /**
     * Boxed Long, so getAppSwitch can return null and unboxing it without a check would throw.
     */
    private Long appSwitch;

    /**
     * 应用主体
     */
    private Integer subject;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreditsConsumeNotifyUrl() {
        return creditsConsumeNotifyUrl;
    }

    public void setCreditsConsumeNotifyUrl(String creditsConsumeNotifyUrl) {
        this.creditsConsumeNotifyUrl = creditsConsumeNotifyUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSecretCode() {
        return secretCode;
    }

    public void setSecretCode(String secretCode) {
        this.secretCode = secretCode;
    }

    public String getRecordNotifyUrl() {
        return recordNotifyUrl;
    }

    public void setRecordNotifyUrl(String recordNotifyUrl) {
        this.recordNotifyUrl = recordNotifyUrl;
    }

    public Long getDeveloperId() {
        return developerId;
    }

    public void setDeveloperId(Long developerId) {
        this.developerId = developerId;
    }

    public Long getAppSwitch() {
        return appSwitch;
    }
    public void setAppSwitch(Long appSwitch) {
        this.appSwitch = appSwitch;
    }

    /**
     * subject is a boxed Integer that may be null, and it is the one field toString leaves out.
     */
    public Integer getSubject() {
        return subject;
    }

    public void setSubject(Integer subject) {
        this.subject = subject;
    }

    /**
     * Prints every field except subject. String fields are wrapped in single quotes, and a null
     * field prints as null.
     */
    @Override
    public String toString() {
        return "AppDO{" +
                "id=" + id +
                ", developerId=" + developerId +
                ", creditsConsumeNotifyUrl='" + creditsConsumeNotifyUrl + '\'' +
                ", recordNotifyUrl='" + recordNotifyUrl + '\'' +
                ", appKey='" + appKey + '\'' +
                ", secretCode='" + secretCode + '\'' +
                ", appSwitch=" + appSwitch +
                '}';
    }
}
