// Part of the stand-in partner server (see PartnerServer): the endpoints of the merchants and strategies
// that CustomServiceImpl routes to (MerchantsSecond).
package cn.com.talrevex.stub.partner;

final class MerchantsSecondEndpoints {

    private MerchantsSecondEndpoints() {
    }

    static void register(PartnerServer partner) {
    }
}
