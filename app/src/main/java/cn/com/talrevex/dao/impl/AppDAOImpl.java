/*
 * Looks up applications in the DEVELOPER_APP schema, with a local cache in front of the database
 * read. It also pulls the secret out of an app that is already loaded.
 */
package cn.com.talrevex.dao.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.dao.BaseDAO;
import cn.com.talrevex.domain.AppDO;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Repository;

/**
 * 应用信息，存于开发者后台库。getAppByCache 读一分钟的本地缓存，未找到的应用不缓存。
 */
@Repository
public class AppDAOImpl extends BaseDAO implements AppDAO {

    /**
     * The cache belongs to this DAO instance and has no size bound. An app changed in the database
     * can be served from it unchanged until its entry expires.
     */
    private Cache<Long, AppDO> appCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    @Override
    public AppDO findAppSimple(Long appId) {
        return selectOne("findAppSimple", appId);
    }

    @Override
    public AppDO getAppByCache(Long appId) {
        // The check and the load are separate steps, so two threads that miss at once both query
        // and both put, and the later put stays.
        AppDO app = appCache.getIfPresent(appId);
        if (app == null) {
            app = findAppSimple(appId);
            if (app != null) {
                appCache.put(appId, app);
            }
        }
        return app;
    }

    @Override
    public String getAppSecret(AppDO app) {
        // A null app gives a null secret instead of throwing, so getAppSecret(getAppByCache(id))
        // is null for an unknown id.
        return app == null ? null : app.getSecretCode();
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.DEVELOPER_APP;
    }
}
