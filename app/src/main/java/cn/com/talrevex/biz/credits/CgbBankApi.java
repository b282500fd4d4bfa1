/*
 * Reports whether an app id is in the configured id set, giving false for a null id or a null or
 * empty set.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.constant.CgbBankConfig;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CgbBankApi {

    @Autowired
    private CgbBankConfig cgbBankConfig;

    /**
     * appId是否在配置的应用集合中
     * @param appId
     * @return
     */
    public boolean isCgbBank(Long appId) {
        return appId != null && CollectionUtils.isNotEmpty(cgbBankConfig.getAppIdSet()) && cgbBankConfig.getAppIdSet().contains(appId);
    }
}
