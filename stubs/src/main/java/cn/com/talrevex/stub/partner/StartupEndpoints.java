// Part of the stand-in partner server (see PartnerServer): the endpoints of the startup jobs.
package cn.com.talrevex.stub.partner;

final class StartupEndpoints {

    private StartupEndpoints() {
    }

    static void register(PartnerServer partner) {
    }
}
