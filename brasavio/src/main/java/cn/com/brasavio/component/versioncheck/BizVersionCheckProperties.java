package cn.com.brasavio.component.versioncheck;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * jar 版本检测配置项
 */
@ConfigurationProperties(prefix = "talrevex.biztool.check.version")
public class BizVersionCheckProperties {

    /**
     * biz-tool 版本推荐
     */
    private String biztool;

    /**
     * talrevex-boot-ext 版本推荐
     */
    private String duibaext;

    /**
     * Minimum accepted versions, bound from talrevex.biztool.check.version.biztool and .duibaext;
     * null when not configured.
     */
    public String getBiztool() {
        return biztool;
    }

    public void setBiztool(String biztool) {
        this.biztool = biztool;
    }

    public String getDuibaext() {
        return duibaext;
    }

    public void setDuibaext(String duibaext) {
        this.duibaext = duibaext;
    }
}
