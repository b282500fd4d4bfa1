/*
 * Fixes BaseResponse's type argument to CouponSendInfo in a concrete, non-generic response class.
 */
package cn.com.talrevex.dto.haoxiangni.resp;

import cn.com.talrevex.dto.haoxiangni.BaseResponse;
import cn.com.talrevex.dto.haoxiangni.resp.basis.CouponSendInfo;

public class CouponSendListResponse extends BaseResponse<CouponSendInfo> {
}
