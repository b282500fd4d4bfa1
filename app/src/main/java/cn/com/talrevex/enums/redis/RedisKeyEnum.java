/*
 * Names the cache key prefixes. Each constant's toString() builds a namespaced prefix, and
 * getDesc() returns a text label.
 */
package cn.com.talrevex.enums.redis;

public enum RedisKeyEnum {
    K001("插件配置"),
    K002("甲品牌token缓存一天"),
    K003("甲品牌token分布式锁"),
    K004("乙品牌token缓存"),
    K5002("丙app【注册会员标识接口】流水号"),
    K5003("丙app【获取用户信息】流水号"),
    K5004("丙app【获取用户收货地址】流水号"),
    K5005("丙app【新增收货地址】流水号"),
    K5006("丙app【发送验证码】流水号"),
    K5007("丙app【注册】流水号"),
    K5008("丙app备用流水号"),
    K5009("丙app【第三方领券】流水号"),
    K6001("丁品牌token分布式锁"),
    K6002("丁品牌token缓存1小时");

    private String desc;

    /**
     * This namespace starts every key that toString() produces.
     */
    private static final String SPACE = "TPS";

    RedisKeyEnum(String description) {
        this.desc = description;
    }

    public String getDesc() {
        return this.desc;
    }

    /**
     * Enum's own toString() returns the constant name. So K002 gives "TPS_K002_", and appending an
     * id x gives "TPS_K002_x". Renaming a constant changes its keys, and existing cached entries
     * no longer match.
     */
    @Override
    public String toString() {
        return SPACE + "_" + super.toString() + "_";
    }

}
