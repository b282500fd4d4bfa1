package cn.com.talrevex.thirdparty.api.boc;

import cn.com.talrevex.thirdparty.dto.boc.BocTaskDto;
import cn.com.talrevex.thirdparty.dto.boc.BocTaskRequestDto;
import cn.com.talrevex.thirdparty.dto.boc.GetWxCardDto;
import cn.com.talrevex.thirdparty.dto.boc.UseWxCardDto;

import java.util.List;

/**
 * 福建中行（RPC）
 */
public interface RemoteBocService {

    /**
     * 用户当月是否入榜
     */
    Boolean queryConsumerRank(String partnerUserId, String month, Long appId);

    /**
     * 领取立减金，失败返回 null
     */
    GetWxCardDto getWxCard(String merOrderNo, String userNo, String cardId, String activityId, String activityName);

    /**
     * 使用立减金，失败返回 null
     */
    UseWxCardDto useWxCard(String cardNo, String userNo, String merOrderNo);

    /**
     * 任务查询，失败返回 null
     */
    List<BocTaskDto> queryTaskInfo(String unionNo, List<BocTaskRequestDto> taskList);
}
