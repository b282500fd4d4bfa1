/*
 * Fixes BaseResponse's type argument to CustomerPointInfo, keeping the reduce response's payload
 * identical to the add response's.
 */
package cn.com.talrevex.dto.haoxiangni.resp;

import cn.com.talrevex.dto.haoxiangni.BaseResponse;
import cn.com.talrevex.dto.haoxiangni.resp.basis.CustomerPointInfo;

public class PointReduceResponse extends BaseResponse<CustomerPointInfo> {
}
