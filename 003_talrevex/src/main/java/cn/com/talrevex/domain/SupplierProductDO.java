/*
 * Holds the string keys that name each supplier integration, grouped by kind: recharge and data
 * suppliers, the platform's own product types, and third-party virtual cards. The keys are plain
 * strings, so callers must match their text exactly, and every key defined here is distinct from
 * the others.
 */
package cn.com.talrevex.domain;

/**
 * 供应商产品配置
 *
 */
public class SupplierProductDO {

    //QB充值
    public static final String SupplierQBTencent = "qb-tencent";//腾讯官方对接
    public static final String SupplierQBEnlian = "qb-enlian";
    public static final String SupplierPhonebillLiulianggo = "phonebill-go";//歌华秒充
    public static final String SupplierCallflowGo = "callflow-go";//歌华流量
    public static final String SupplierAlipayCodeHuichang = "alipaycode-huichang";//支付宝二维码对接回昌
    public static final String SupplierPhonebillGyjx = "phonebill-gyjx";//话费供应商-共业讲信
    public static final String SupplierAlipayFastOufei = "alipayfast-oufei";//支付宝转账-欧非
    public static final String SupplierGameCardGyjx = "gamecard-gyjx";//游戏点卡
    public static final String SupplierPhoneflowOufei = "phoneflow-oufei";//欧非供应商流量直充供应商
    public static final String SupplierPhonebillSududa = "phonebill-sududa";//速度达话费供应商对接
    public static final String SupplierPhonebillOufei = "phonebill-oufei";//欧非话费供应商对接
    //兑吧平台产品
    public static final String SupplierTalrevexObject = "talrevex-object";//兑吧平台--虚拟卡券类
    /**
     * The developer keys mark products that the developer supplies itself, unlike the talrevex
     * keys, which mark the platform's own products.
     */
    public static final String SupplierDeveloperObject = "developer-object";//开发者自己的发服务和发实物类型
    public static final String SupplierDeveloperVirtual = "developer-virtual";//开发者
    public static final String SupplierTalrevexCoupon = "talrevex-coupon";//兑吧的优惠券
    public static final String SupplierDeveloperCoupon = "developer-coupon";//客户自己质量的优惠券接口,一般不是CPS兑换

    //第三方虚拟卡券
    public static final String SupplierAlipayOfficial = "alipay-official";//第三方虚拟卡券，按照传入的总额进行支付宝转账
    public static final String SupplierQBGouka = "qb-gouka";// 购卡QB

    // lianlian环境
    public static final String SupplierPhonebillLianlian = "phonebill-lianlian-new";

    public static final String SupplierPhonebillNewLianlian = "phonebill-lianlian-new-platform";// 新联联话费直充

    public static final String SupplierPhoneflowMoPin = "phoneflow-mopin";// 魔聘流量直充


}
