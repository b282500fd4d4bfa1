/*
 * Stops startup outside production when the biz-tool or ext library on the classpath is below the
 * minimum versions bound into BizVersionCheckProperties. checkVersion runs when the main context
 * refresh event fires. It reads each library's manifest version and compares it with the
 * configured floor through BizToolJarVersionUtils. A version that is too low logs errors and ends
 * the JVM with exit code 1. A missing or malformed version throws, warns or exits, depending on
 * the library.
 */
package cn.com.brasavio.component.versioncheck;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;
import cn.com.brasavio.tools.BizToolJarVersionUtils;
import cn.com.duibaboot.ext.autoconfigure.TalrevexBootVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

/**
 * 检测 jar 包配置的逻辑
 */
@Configuration
@ConditionalOnClass({MainContextRefreshedEvent.class, SpringEnvironmentUtils.class})
@EnableConfigurationProperties(BizVersionCheckProperties.class)
public class JarVersionCheckConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(JarVersionCheckConfiguration.class);

    private static final String EXIT_MSG = "启动失败,应用关闭......";

    @Autowired
    private BizVersionCheckProperties bizVersionCheckProperties;

    @EventListener(MainContextRefreshedEvent.class)
    public void checkVersion() {
        // In production every check is skipped, so a low version never blocks a production start.
        if (SpringEnvironmentUtils.isProdEnv()) {
            return;
        }

        // 检测 biz-tool 版本号
        String bizToolVersion = BizToolVersion.getVersion();
        // Null means no Implementation-Version was found. For biz-tool this throws instead of
        // exiting.
        if (bizToolVersion == null) {
            throw new IllegalArgumentException("未检测到biz-tool版本号,请联系@张三 进行排查");
        }
        String bizToolBaseVersion = bizVersionCheckProperties.getBiztool();
        Boolean adopt = BizToolJarVersionUtils.isJarVersionEqualOrGreaterThan(bizToolVersion, bizToolBaseVersion);
        // A null comparison result is logged as a malformed version definition and ends the JVM.
        if (adopt == null) {
            LOG.error("检测到项目当前引入biz-tool版本:{},版本定义不符合要求,请升至:{}或以上", bizToolVersion, bizToolBaseVersion);
            LOG.error(EXIT_MSG);
            System.exit(1);
        }
        if (!adopt){
            LOG.error("检测到项目当前引入biz-tool版本:{}过低,请升至:{}或以上", bizToolVersion, bizToolBaseVersion);
            LOG.error(EXIT_MSG);
            System.exit(1);
        }

        // 检测 ext 版本号
        String talrevexExtVersion = TalrevexBootVersion.getVersion();
        // Unlike biz-tool, a missing ext version only warns and skips the ext comparison.
        if (talrevexExtVersion == null) {
            LOG.warn("未检测到duiba-boot-ext版本号,请联系@张三 排查");
            return;
        }
        String talrevexBootBaseVersion = bizVersionCheckProperties.getDuibaext();
        adopt = BizToolJarVersionUtils.isJarVersionEqualOrGreaterThan(talrevexExtVersion, talrevexBootBaseVersion);
        if (adopt == null) {
            // For ext, a malformed definition throws rather than calling System.exit.
            throw new IllegalArgumentException("检测到项目当前引入duiba-boot-ext版本:" + talrevexExtVersion + ",版本定义不符合要求,请确保版本不低于:" + talrevexBootBaseVersion);
        }
        if (!adopt){
            LOG.error("检测到项目当前引入duiba-boot-ext版本:{}过低,请升至:{}或以上", talrevexExtVersion, talrevexBootBaseVersion);
            LOG.error(EXIT_MSG);
            System.exit(1);
        }
    }

}
