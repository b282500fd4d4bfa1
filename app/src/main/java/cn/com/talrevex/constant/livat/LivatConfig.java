/*
 * Holds one app's Livat developer id and key pair as strings. fastjson fills it through the
 * setters when LivatConstant.init parses its config map, so the property names inside each JSON
 * entry map to these fields.
 */
package cn.com.talrevex.constant.livat;

/**
 * One app's account at the Livat merchant, an entry of {@link LivatConstant}'s config map.
 */
public class LivatConfig {

    private String developerAppId;

    private String developerPublicKey;

    private String developerPrivateKey;

    public String getDeveloperAppId() {
        return developerAppId;
    }

    public void setDeveloperAppId(String developerAppId) {
        this.developerAppId = developerAppId;
    }

    public String getDeveloperPublicKey() {
        return developerPublicKey;
    }

    public void setDeveloperPublicKey(String developerPublicKey) {
        this.developerPublicKey = developerPublicKey;
    }

    public String getDeveloperPrivateKey() {
        return developerPrivateKey;
    }

    public void setDeveloperPrivateKey(String developerPrivateKey) {
        this.developerPrivateKey = developerPrivateKey;
    }
}
