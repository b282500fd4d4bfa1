/*
 * Reads this library's version from the Implementation-Version manifest entry of the jar that
 * holds this class.
 */
package cn.com.brasavio.component.versioncheck;

/**
 * 获取 jar 包的版本号
 */
public class BizToolVersion {
    private BizToolVersion() {

    }

    public static String getVersion() {
        Package pkg = BizToolVersion.class.getPackage();
        return pkg != null ? pkg.getImplementationVersion() : null;
    }
}
