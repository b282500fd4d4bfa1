// Part of the stand-in partner server (see PartnerServer): the endpoints of the notify jobs.
package cn.com.talrevex.stub.partner;

final class NotifyEndpoints {

    private NotifyEndpoints() {
    }

    static void register(PartnerServer partner) {
    }
}
