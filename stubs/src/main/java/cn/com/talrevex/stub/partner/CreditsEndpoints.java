// Part of the stand-in partner server (see PartnerServer): the endpoints of the credits jobs.
package cn.com.talrevex.stub.partner;

final class CreditsEndpoints {

    private CreditsEndpoints() {
    }

    static void register(PartnerServer partner) {
    }
}
