package cn.com.talrevex.thirdparty.api.hsbc;

import cn.com.talrevex.thirdparty.dto.hsbc.HsbcConfigDTO;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcNewsPageDto;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcNewsPageParam;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcPointTask;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusQuery;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusRespData;
import cn.com.talrevex.thirdparty.dto.hsbc.UserInfoDto;

import java.util.List;

/**
 * 汇丰银行（RPC）
 */
public interface RemoteHsbcBankServcie {

    /**
     * 汇丰用户信息
     */
    UserInfoDto getUserInfo(String hsbcOpenId, String hsbcAppId, Long talrevexAppId);

    /**
     * 积分任务列表
     */
    List<HsbcPointTask> queryTaskList(Long talrevexAppId);

    /**
     * 任务状态查询
     */
    TaskStatusRespData doTaskStatusQuery(TaskStatusQuery queryParams);

    /**
     * 汇丰接入配置
     */
    HsbcConfigDTO getHsbcConfig();

    /**
     * 资讯分页查询
     */
    HsbcNewsPageDto getNewsByPage(HsbcNewsPageParam pageParam, Long appId);
}
