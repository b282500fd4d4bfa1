/*
 * Keeps a process-wide, thread-safe map from appId to ApiStrategy. Strategies fill it through
 * register, and other flows read it through getApiStrategy.
 */
package cn.com.talrevex.biz.credits.strategy;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * appId到商户定制策略的路由表。策略在启动时按配置的appId注册自己，加减积分、通知、虚拟商品等流程再按appId取出对应的策略。
 */
public final class ApiStrategyRouter {

    private static final Map<Long, ApiStrategy> STRATEGY_MAP = new ConcurrentHashMap<>();

    private ApiStrategyRouter() {
    }

    /**
     * 注册策略，同一appId后注册的覆盖先注册的；未配置appId（null）时不注册
     */
    public static void register(Set<Long> appIds, ApiStrategy strategy) {
        if (appIds == null) {
            return;
        }
        for (Long appId : appIds) {
            // The set must hold only non-null ids, since ConcurrentHashMap throws
            // NullPointerException on a null key.
            STRATEGY_MAP.put(appId, strategy);
        }
    }

    /**
     * 按appId取策略，未注册的appId返回null，走标准流程
     */
    public static ApiStrategy getApiStrategy(Long appId) {
        return appId == null ? null : STRATEGY_MAP.get(appId);
    }
}
