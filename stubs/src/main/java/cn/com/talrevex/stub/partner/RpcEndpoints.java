// Part of the stand-in partner server (see PartnerServer): the endpoints of the rpc jobs.
package cn.com.talrevex.stub.partner;

final class RpcEndpoints {

    private RpcEndpoints() {
    }

    static void register(PartnerServer partner) {
    }
}
