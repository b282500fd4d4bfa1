package cn.com.talrevex.thirdparty.api.boc;

import cn.com.talrevex.thirdparty.dto.boc.IdentityDataDto;
import cn.com.talrevex.thirdparty.dto.boc.LabelDataReqParam;
import cn.com.talrevex.thirdparty.dto.boc.PublicDataReqParam;
import cn.com.talrevex.thirdparty.dto.boc.UnionNoReqParam;
import cn.com.talrevex.thirdparty.dto.boc.UserJoinActivityDataDto;
import cn.com.talrevex.thirdparty.dto.boc.UserPvAndUvDataDto;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * 福建中行数据交换（RPC）
 */
public interface RemoteFjBocService {

    /**
     * 实名数据批量上送
     */
    JSONObject talrevexDataUpload(List<IdentityDataDto> dataDtoList) throws IOException;

    /**
     * 公众号数据导出
     */
    JSONObject wxDataExport(PublicDataReqParam publicDataReqParam) throws IOException;

    /**
     * 标签数据导出
     */
    JSONObject labelDataExport(LabelDataReqParam dataRerParam) throws IOException;

    /**
     * 获取 union_no
     */
    JSONObject getUnionNo(UnionNoReqParam getUnionNoReqParam) throws IOException;

    /**
     * 用户校验页面地址
     */
    String verifyUser(String openId);

    /**
     * 每日用户参与活动数据上送
     */
    JSONObject sendUserJoinActivityDailyData(List<UserJoinActivityDataDto> userJoinActivityDataList);

    /**
     * 每日活动 PV/UV 数据上送
     */
    JSONObject sendUserPvAndUvDailyData(List<UserPvAndUvDataDto> userPvAndUvDataList);
}
