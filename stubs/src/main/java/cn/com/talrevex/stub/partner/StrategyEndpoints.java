// Part of the stand-in partner server (see PartnerServer): the endpoints of the merchants and strategies
// that CustomServiceImpl routes to (Strategy).
package cn.com.talrevex.stub.partner;

final class StrategyEndpoints {

    private StrategyEndpoints() {
    }

    static void register(PartnerServer partner) {
    }
}
