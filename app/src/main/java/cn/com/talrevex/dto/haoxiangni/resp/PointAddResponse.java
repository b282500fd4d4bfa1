/*
 * Fixes BaseResponse's type argument to CustomerPointInfo, the same payload type the point-info
 * response uses.
 */
package cn.com.talrevex.dto.haoxiangni.resp;

import cn.com.talrevex.dto.haoxiangni.BaseResponse;
import cn.com.talrevex.dto.haoxiangni.resp.basis.CustomerPointInfo;

public class PointAddResponse extends BaseResponse<CustomerPointInfo> {
}
