// Part of the stand-in partner server (see PartnerServer): the endpoints of the virtual jobs.
package cn.com.talrevex.stub.partner;

final class VirtualEndpoints {

    private VirtualEndpoints() {
    }

    static void register(PartnerServer partner) {
    }
}
