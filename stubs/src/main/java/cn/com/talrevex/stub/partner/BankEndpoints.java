// Part of the stand-in partner server (see PartnerServer): the endpoints of the bank jobs.
package cn.com.talrevex.stub.partner;

final class BankEndpoints {

    private BankEndpoints() {
    }

    static void register(PartnerServer partner) {
    }
}
