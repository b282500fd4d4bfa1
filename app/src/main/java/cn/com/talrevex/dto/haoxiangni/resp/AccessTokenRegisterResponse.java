/*
 * Fixes BaseResponse's type argument to AccessTokenDetail in a concrete, non-generic response
 * class.
 */
package cn.com.talrevex.dto.haoxiangni.resp;

import cn.com.talrevex.dto.haoxiangni.BaseResponse;
import cn.com.talrevex.dto.haoxiangni.resp.basis.AccessTokenDetail;

public class AccessTokenRegisterResponse extends BaseResponse<AccessTokenDetail> {
}
