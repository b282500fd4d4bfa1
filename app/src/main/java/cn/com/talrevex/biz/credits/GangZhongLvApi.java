/*
 * A single check of whether an app id is in a configured set. A null id, or a null or empty set,
 * answers false.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.constant.GangZhongLvConfig;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 港中旅：请求走专用的ctsHttpAsyncClient（socket超时20秒）及其线程池
 */
@Service
public class GangZhongLvApi {

    @Autowired
    private GangZhongLvConfig gangZhongLvConfig;

    /**
     * appId是否在配置的港中旅应用集合中
     */
    public boolean isGangZhongLv(Long appId) {
        return appId != null && CollectionUtils.isNotEmpty(gangZhongLvConfig.getAppIds()) && gangZhongLvConfig.getAppIds().contains(appId);
    }
}
