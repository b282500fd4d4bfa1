/*
 * Answers whether an app id belongs to either of two configured sets. Both checks share the same
 * null-tolerant helper.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.constant.CiticBankConfig;
import cn.com.talrevex.constant.CiticBankXiAnConfig;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 中信银行及其西安分行：请求和通知走各自信任中信CA证书的专用连接池
 */
@Service
public class CiticBankApi {

    @Autowired
    private CiticBankConfig citicBankConfig;

    @Autowired
    private CiticBankXiAnConfig citicBankXiAnConfig;

    /**
     * appId是否在配置的中信银行应用集合中
     */
    public boolean isCiticBank(Long appId) {
        return contains(citicBankConfig.getAppIds(), appId);
    }

    /**
     * appId是否在配置的中信银行西安分行应用集合中
     */
    public boolean isXiAnApp(Long appId) {
        return contains(citicBankXiAnConfig.getAppIds(), appId);
    }

    private static boolean contains(Set<Long> appIds, Long appId) {
        // A null id, or a null or empty set, gives false, so an unconfigured set matches no app.
        // contains is reached only when both are present.
        return appId != null && CollectionUtils.isNotEmpty(appIds) && appIds.contains(appId);
    }
}
