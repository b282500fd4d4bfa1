// Part of the stand-in partner server (see PartnerServer): the endpoints of the messages jobs.
package cn.com.talrevex.stub.partner;

final class MessagesEndpoints {

    private MessagesEndpoints() {
    }

    static void register(PartnerServer partner) {
    }
}
