/*
 * Holds per-app settings: a set of app ids, string maps from app id to configured values, and two
 * maps from app id to parsed java.security key objects. The string-valued maps use String keys
 * while appIds and the key-object maps use Long, so a lookup must use the matching key type; a
 * Long 5 will not find an entry stored under "5". The set and all maps are kept by reference and
 * filled by the caller.
 */
package cn.com.talrevex.thirdparty.dto.hsbc;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;
import java.util.Set;

/**
 * 汇丰接入配置
 */
public class HsbcConfigDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Nothing here checks that the app ids used in the maps are members of this set.
     */
    private Set<Long> appIds;
    /**
     * Values are plain strings; nothing here validates or parses them.
     */
    private Map<String, String> appId2HsbcKeyConfMap;
    private Map<String, String> appId2JwtKeyConfMap;
    private Map<String, String> appId2UserInfoUrlMap;
    private Map<String, String> appId2PointTaskListUrlMap;
    private Map<String, String> appId2PointTaskStatusUrlMap;
    private Map<String, String> appId2RsaTalrevexPrivateKeyConfMap;
    /**
     * The two key-object maps are filled separately from the string maps; setting
     * appId2HsbcKeyConfMap or appId2RsaTalrevexPrivateKeyConfMap does not parse keys into them or
     * keep them in step.
     */
    private Map<Long, PublicKey> appId2HsbcPublicKeyMap;
    private Map<Long, PrivateKey> appId2RsaTalrevexPrivateKeyMap;

    public Set<Long> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<Long> appIds) {
        this.appIds = appIds;
    }

    public Map<String, String> getAppId2HsbcKeyConfMap() {
        return appId2HsbcKeyConfMap;
    }

    public void setAppId2HsbcKeyConfMap(Map<String, String> appId2HsbcKeyConfMap) {
        this.appId2HsbcKeyConfMap = appId2HsbcKeyConfMap;
    }

    public Map<String, String> getAppId2JwtKeyConfMap() {
        return appId2JwtKeyConfMap;
    }

    public void setAppId2JwtKeyConfMap(Map<String, String> appId2JwtKeyConfMap) {
        this.appId2JwtKeyConfMap = appId2JwtKeyConfMap;
    }

    public Map<String, String> getAppId2UserInfoUrlMap() {
        return appId2UserInfoUrlMap;
    }

    public void setAppId2UserInfoUrlMap(Map<String, String> appId2UserInfoUrlMap) {
        this.appId2UserInfoUrlMap = appId2UserInfoUrlMap;
    }

    public Map<String, String> getAppId2PointTaskListUrlMap() {
        return appId2PointTaskListUrlMap;
    }

    public void setAppId2PointTaskListUrlMap(Map<String, String> appId2PointTaskListUrlMap) {
        this.appId2PointTaskListUrlMap = appId2PointTaskListUrlMap;
    }

    public Map<String, String> getAppId2PointTaskStatusUrlMap() {
        return appId2PointTaskStatusUrlMap;
    }

    public void setAppId2PointTaskStatusUrlMap(Map<String, String> appId2PointTaskStatusUrlMap) {
        this.appId2PointTaskStatusUrlMap = appId2PointTaskStatusUrlMap;
    }

    public Map<String, String> getAppId2RsaTalrevexPrivateKeyConfMap() {
        return appId2RsaTalrevexPrivateKeyConfMap;
    }

    public void setAppId2RsaTalrevexPrivateKeyConfMap(Map<String, String> appId2RsaTalrevexPrivateKeyConfMap) {
        this.appId2RsaTalrevexPrivateKeyConfMap = appId2RsaTalrevexPrivateKeyConfMap;
    }

    public Map<Long, PublicKey> getAppId2HsbcPublicKeyMap() {
        return appId2HsbcPublicKeyMap;
    }

    public void setAppId2HsbcPublicKeyMap(Map<Long, PublicKey> appId2HsbcPublicKeyMap) {
        this.appId2HsbcPublicKeyMap = appId2HsbcPublicKeyMap;
    }

    public Map<Long, PrivateKey> getAppId2RsaTalrevexPrivateKeyMap() {
        return appId2RsaTalrevexPrivateKeyMap;
    }

    public void setAppId2RsaTalrevexPrivateKeyMap(Map<Long, PrivateKey> appId2RsaTalrevexPrivateKeyMap) {
        this.appId2RsaTalrevexPrivateKeyMap = appId2RsaTalrevexPrivateKeyMap;
    }
}
