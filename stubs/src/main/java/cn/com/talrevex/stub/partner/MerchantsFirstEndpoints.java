// Part of the stand-in partner server (see PartnerServer): the endpoints of the merchants and strategies
// that CustomServiceImpl routes to (MerchantsFirst).
package cn.com.talrevex.stub.partner;

final class MerchantsFirstEndpoints {

    private MerchantsFirstEndpoints() {
    }

    static void register(PartnerServer partner) {
    }
}
