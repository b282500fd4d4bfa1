/*
 * Looks up per-app settings strings through a read-through in-memory cache. Each of the five
 * finders builds a key from the app id and a setting suffix and checks the shared cache. On a miss
 * it runs a named SQL select and caches only non-blank results, which expire one minute after they
 * are written. Because all finders share one Guava cache and their suffixes differ, their keys
 * never collide.
 */
package cn.com.talrevex.dao.impl;

import cn.com.talrevex.constant.DatabaseSchema;
import cn.com.talrevex.dao.AppNewExtraDao;
import cn.com.talrevex.dao.BaseDAO;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class AppNewExtraDaoImpl extends BaseDAO implements AppNewExtraDao{

    public static final String APPID = "appId";

    public static final String BD = "bd";

    public static final String DAILY_ACT_LOGIN_UV = "dailyActLoginUv";

    //运营时间
    public static final String ONLINE_DATE = "onlineDate";

    public static final String FLOWRULE = "flowRule";

    public static final String COUPON_STOCK_WARN = "couponStockWarn";

    public static final String OBJECT_STOCK_WARN = "objectStockWarn";

    public static final String NOT_LOGIN_PLAY_GAME = "notLoginPlayGame";

    public static final String SEC_KILL_VALIDATION_KEY= "secKillValidation";

    public static final String EXCHANGE_VALIDATION_KEY = "exchangeValidation";

    /**
     * The suffixes from CONSUME_VIRTUAL_CARD down are joined to the app id with an underscore,
     * e.g. appId 42 gives the cache key 42_consumeVirtualCard.
     */
    public static final String CONSUME_VIRTUAL_CARD= "consumeVirtualCard";

    public static final String CONSUME_VIRTUAL_CARD_NOTIFY= "consumeVirtualCardNotify";

    public static final String POSTSALE_NOTIFY = "postsaleNotify";

    /**
     * Unlike its camel-case siblings this value starts with a capital D, so appId 42 gives the key
     * 42_DeliverObjectOrderNotify.
     */
    public static final String DELIVER_OBJECT_ORDER_NOTIFY= "DeliverObjectOrderNotify";

    public static final String ACCESSACCOUNT= "accessAccount";

    /**
     * Cache写入后1分钟过期
     */
    private Cache<String, String> appCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    /** 获取开销类虚拟资产消耗是否需要请求Flag **/
    @Override
    public String findVirtualCardConsume(Long appId) {
        // String concatenation turns a null appId into the key null_consumeVirtualCard rather than
        // throwing.
        String val = appCache.getIfPresent(appId+"_"+CONSUME_VIRTUAL_CARD);
        if(val==null){
            val = getSqlSession().selectOne("findVirtualCardConsume", appId);
            // Blank or null results are not cached, so an app without a value goes to the database
            // on every call. A cached value can stay stale for up to a minute after the database
            // changes.
            if(StringUtils.isNotBlank(val)){
                appCache.put(appId+"_"+CONSUME_VIRTUAL_CARD,val);
            }
        }
        // May return null when the select finds nothing, so callers must handle null besides the
        // documented 0/1 flags.
        return val;
    }

    /** 获取开销类虚拟资产消耗Notify是否走json **/
    @Override
    public String findVirtualCardConsumeNotify(Long appId) {

        // Same read-through steps as findVirtualCardConsume, under the consumeVirtualCardNotify
        // suffix.
        String val = appCache.getIfPresent(appId+"_"+CONSUME_VIRTUAL_CARD_NOTIFY);
        if(val==null){
            val=  getSqlSession().selectOne("findVirtualCardConsumeNotify", appId);
            if(StringUtils.isNotBlank(val)){
                appCache.put(appId+"_"+CONSUME_VIRTUAL_CARD_NOTIFY,val);
            }
        }
        return val;
    }

    /** 获取实物型订单发货通知设置 **/
    @Override
    public String findDeliverObjectOrderNotify(Long appId) {

        // Same read-through steps, keyed by the capitalised DeliverObjectOrderNotify suffix.
        String val = appCache.getIfPresent(appId+"_"+DELIVER_OBJECT_ORDER_NOTIFY);
        if(val==null){
            val=  getSqlSession().selectOne("findDeliverObjectOrderNotify", appId);
            if(StringUtils.isNotBlank(val)){
                appCache.put(appId+"_"+DELIVER_OBJECT_ORDER_NOTIFY,val);
            }
        }
        return val;
    }

    /** 获取接入方式设置 1 URL 2 SDK **/
    @Override
    public String findAccessAccountStatus(Long appId) {
        // Same read-through steps under accessAccount. The cached value is the raw string, such as
        // 1 or 2, not a parsed number.
        String val = appCache.getIfPresent(appId+"_"+ACCESSACCOUNT);
        if(val==null){
            val=  getSqlSession().selectOne("findAccessAccountStatus", appId);
            if(StringUtils.isNotBlank(val)){
                appCache.put(appId+"_"+ACCESSACCOUNT,val);
            }
        }
        return val;
    }

    /** 获取售后通知是否使用最新方式 **/
    @Override
    public String findPostsaleNotify(Long appId) {
        // Same read-through steps under postsaleNotify. Two threads that miss at once may both
        // query the database, and the later put simply overwrites the earlier one.
        String val = appCache.getIfPresent(appId+"_"+POSTSALE_NOTIFY);
        if(val==null){
            val=  getSqlSession().selectOne("findPostsaleNotify", appId);
            if(StringUtils.isNotBlank(val)){
                appCache.put(appId+"_"+POSTSALE_NOTIFY,val);
            }
        }
        return val;
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        return DatabaseSchema.CREDITS;
    }
}
