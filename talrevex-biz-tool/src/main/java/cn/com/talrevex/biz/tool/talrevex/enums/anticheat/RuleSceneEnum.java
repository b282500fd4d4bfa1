/*
 * Defines anti-fraud rule scenes, each pairing an integer type with a description and a
 * package-prefix string, and resolves a type back to its constant through a map filled once during
 * enum class initialization.
 */
package cn.com.talrevex.biz.tool.talrevex.enums.anticheat;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * @description 防刷规则场景枚举
 **/
public enum RuleSceneEnum {

    ACTIVITY(0, "活动风险检测", "cn.com.talrevex.activity"),
    TRADE(1, "交易风险检测", "cn.com.talrevex.trade");

    private Integer type;
    private String desc;
    private String pkg;

    /**
     * Keyed by type; if two constants shared a type, the later one in declaration order would
     * replace the earlier.
     */
    private static Map<Integer, RuleSceneEnum> typeMap = Maps.newHashMap();

    static {
        for (RuleSceneEnum typeClass : RuleSceneEnum.values()) {
            typeMap.put(typeClass.getType(), typeClass);
        }
    }


    RuleSceneEnum(Integer type, String desc, String pkg) {
        this.type = type;
        this.desc = desc;
        this.pkg  = pkg;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    public String getPkg() {
        return pkg;
    }

    /**
     * Returns null for a null key or any type not declared, such as 2.
     */
    public static RuleSceneEnum getByType(Integer key){
        return typeMap.get(key);
    }
}
