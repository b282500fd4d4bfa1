package cn.com.talrevex.thirdparty.api.cgb;

import cn.com.talrevex.thirdparty.dto.cgb.PushCouponDto;

import java.util.List;

/**
 * 广发银行推送（RPC）
 */
public interface RemoteCgbPushService {

    /**
     * 上架的优惠券推送给广发银行
     */
    void pushCouponMessage(Long appId, List<PushCouponDto> pushCouponDtos);
}
