/*
 * Contract for a card supplier: checks an app id, and builds and parses virtual-goods recharge
 * calls.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.domain.SupplierRequest;

public interface PinganCardApi {

    // 判断appId是否属于该接入方
    Boolean isPingan(Long appId);

    // 虚拟商品充值
    SupplierRequest getVirturalRequest(SupplierRequest supplierRequest);

    String getVirturalResponse(String body);
}
