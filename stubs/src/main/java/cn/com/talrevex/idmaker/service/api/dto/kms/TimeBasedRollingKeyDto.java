// Stand-in for the id maker's time-based rolling key (another service's API, not served by any registry):
// the key of one use and type for the time window [startTime, endTime), in milliseconds.
package cn.com.talrevex.idmaker.service.api.dto.kms;

import cn.com.talrevex.idmaker.service.api.enums.kms.KeyTypeEnums;
import cn.com.talrevex.idmaker.service.api.enums.kms.KeyUseTypeEnums;

import java.io.Serializable;

public class TimeBasedRollingKeyDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private KeyUseTypeEnums keyUseType;
    private KeyTypeEnums keyType;
    private long startTime;
    private long endTime;
    /** The key bytes, Base64. */
    private String key;

    public KeyUseTypeEnums getKeyUseType() {
        return keyUseType;
    }

    public void setKeyUseType(KeyUseTypeEnums keyUseType) {
        this.keyUseType = keyUseType;
    }

    public KeyTypeEnums getKeyType() {
        return keyType;
    }

    public void setKeyType(KeyTypeEnums keyType) {
        this.keyType = keyType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
