/*
 * Looks up per-app string settings by app id and caches each non-blank result for one minute after
 * it is written. Each finder builds a cache key from the app id, an underscore and one of the key
 * constants. On a miss it runs the MyBatis statement named after the method and stores the value
 * only if it is not blank. chooseSchema sends those statements to the CREDITS schema.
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
public class AppNewExtraDaoImpl extends BaseDAO implements AppNewExtraDao {

    public static final String APPID="appId";
    public static final String BD="bd";
    public static final String DAILY_ACT_LOGIN_UV="dailyActLoginUv";
    public static final String ONLINE_DATE="onlineDate";
    public static final String FLOWRULE="flowRule";
    public static final String COUPON_STOCK_WARN="couponStockWarn";
    public static final String OBJECT_STOCK_WARN="objectStockWarn";
    public static final String NOT_LOGIN_PLAY_GAME="notLoginPlayGame";
    public static final String SEC_KILL_VALIDATION_KEY="secKillValidation";
    public static final String EXCHANGE_VALIDATION_KEY="exchangeValidation";

    public static final String CONSUME_VIRTUAL_CARD="consumeVirtualCard";
    public static final String CONSUME_VIRTUAL_CARD_NOTIFY="consumeVirtualCardNotify";
    public static final String DELIVER_OBJECT_ORDER_NOTIFY="DeliverObjectOrderNotify";
    /**
     * Holds up to one minute of entries, so a database change can take that long to show. Keys
     * look like "42_consumeVirtualCard" and "null_consumeVirtualCard" for a null id.
     */
    private Cache<String,String> appCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();

    @Override
    public String findVirtualCardConsume(Long appId) {
        String val=appCache.getIfPresent(appId+"_"+CONSUME_VIRTUAL_CARD);
        if(val==null){
            val=getSqlSession().selectOne("findVirtualCardConsume",appId);
            // Null and blank results are not cached, so an app with no setting hits the database
            // on every call, and a blank value is still returned as is.
            if(StringUtils.isNotBlank(val)){
                appCache.put(appId+"_"+ CONSUME_VIRTUAL_CARD,val);
            }
        }
        return val;
    }

    @Override
    public String findVirtualCardConsumeNotify(Long appId) {
        String val=appCache.getIfPresent(appId+"_"+CONSUME_VIRTUAL_CARD_NOTIFY);
        if(val==null){
            val=getSqlSession().selectOne("findVirtualCardConsumeNotify",appId);
            if(StringUtils.isNotBlank(val)){
                appCache.put(appId+"_"+ CONSUME_VIRTUAL_CARD_NOTIFY,val);
            }
        }
        return val;
    }

    @Override
    public String findDeliverObjectOrderNotify(Long appId) {
        String val=appCache.getIfPresent(appId+"_"+DELIVER_OBJECT_ORDER_NOTIFY);
        if(val==null){
            val=getSqlSession().selectOne("findDeliverObjectOrderNotify",appId);
            if(StringUtils.isNotBlank(val)){
                appCache.put(appId+"_"+ DELIVER_OBJECT_ORDER_NOTIFY,val);
            }
        }
        return val;
    }

    @Override
    protected DatabaseSchema chooseSchema() {
        // Every statement this DAO runs goes to this schema.
        return DatabaseSchema.CREDITS;
    }
}
