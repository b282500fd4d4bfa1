/*
 * On every Spring context refresh, sets up the signing tools in a fixed order: first the
 * environment, then the merchant key file and its passwords, then the merchant codes and the bank
 * public key. The order matters because the later steps build file names from the environment
 * suffix that the first step sets.
 */
package cn.com.talrevex.tool.sn;

import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class ApplicationStartup implements ApplicationListener<ContextRefreshedEvent> {



    private static final String keyStore = "<KEYSTORE_PASSWORD>";

    private static final String key = "<KEY_PASSWORD>";

    private static final String appCode = "<APP_CODE>";

    private static final String channelId = "<CHANNEL_ID>";

    /**
     * This can run more than once; each run repeats the setup, but the bank public key stays
     * cached after its first successful load.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {

        /*
         * 开发、测试环境使用sit环境
         */
        SnbSignUtil.setEnv(SpringEnvironmentUtils.isDevEnv() || SpringEnvironmentUtils.isTestEnv() ?
                InitData.ENV.sit : (SpringEnvironmentUtils.isPreEnv() ? InitData.ENV.uat : InitData.ENV.prd));

        /*
         * 自有平台密钥
         * 密钥库口令、密钥口令，若设置了商户私钥路径（相当于自有平台密钥路径）则自有密钥路径生效
         */
        SnbSignUtil.setKeyMetadata(keyStore, key, null);


        // 设置商户号和交易渠道
        SnbSignUtil.initApi(appCode, channelId);
    }

}
