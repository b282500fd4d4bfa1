/*
 * Data object for an app: its id, developer id, two notification URLs, app key, secret code and a
 * switch value held as a Long. It has only plain getters and setters plus toString, and it checks
 * nothing, so any field may be null.
 */
package cn.com.talrevex.domain;

public class AppDO {

    private Long id;

    private Long developerId;

    private String creditsConsumeNotifyUrl;

    private String recordNotifyUrl;

    private String appKey;

    private String secretCode;

    /**
     * Stored and returned as is; this class gives the number no meaning.
     */
    private Long appSwitch;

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
     * Prints all seven fields. String fields sit in single quotes, so a null string shows as
     * 'null' and an empty one as ''.
     */
    @Override
    public String toString() {
        return "AppDO{" + "id=" + id + ", developerId=" + developerId + ", creditsConsumeNotifyUrl='"
                + creditsConsumeNotifyUrl + '\'' + ", recordNotifyUrl='" + recordNotifyUrl + '\'' + ", appKey='"
                + appKey + '\'' + ", secretCode='" + secretCode + '\'' + ", appSwitch=" + appSwitch + '}';
    }
}
