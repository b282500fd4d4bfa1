/*
 * Fixes BaseResponse's type argument to CustomerBasicInfo in a concrete, non-generic response
 * class.
 */
package cn.com.talrevex.dto.haoxiangni.resp;

import cn.com.talrevex.dto.haoxiangni.BaseResponse;
import cn.com.talrevex.dto.haoxiangni.resp.basis.CustomerBasicInfo;

public class CustomerBasicInfoGetResponse extends BaseResponse<CustomerBasicInfo> {
}
