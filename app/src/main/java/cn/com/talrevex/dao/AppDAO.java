/*
 * Looks up an application record by id, either directly or cache first, and returns an
 * application's secret from its record.
 */
package cn.com.talrevex.dao;

import cn.com.talrevex.domain.AppDO;

public interface AppDAO {

    /**
     * 根据应用id获取应用信息
     */
    AppDO findAppSimple(Long appId);

    /**
     * 根据应用id获取应用信息，优先读缓存
     */
    AppDO getAppByCache(Long appId);

    /**
     * 根据app获取appSecret
     */
    String getAppSecret(AppDO app);

}
