// Stand-in for the maker's boot-ext version holder (not served by any registry): the version from the
// stubs jar's manifest (Implementation-Version), or null when the manifest names none.
package cn.com.duibaboot.ext.autoconfigure;

public final class TalrevexBootVersion {

    private TalrevexBootVersion() {
    }

    public static String getVersion() {
        Package pkg = TalrevexBootVersion.class.getPackage();
        return pkg == null ? null : pkg.getImplementationVersion();
    }
}
