/*
 * Exposes the HSBC operations as a REST controller. It validates the incoming arguments and hands
 * each call to HsbcApiStrategy. Missing arguments end differently depending on the method:
 * getUserInfo and getNewsByPage return null, queryTaskList returns an empty list, and
 * doTaskStatusQuery throws. getHsbcConfig returns a DTO built from the injected HsbcConfig rather
 * than calling the strategy.
 */
package cn.com.talrevex.remoteimpl.hsbc;

import cn.com.talrevex.biz.credits.strategy.Impl.HsbcApiStrategy;
import cn.com.talrevex.constant.hsbc.HsbcConfig;
import cn.com.talrevex.thirdparty.api.hsbc.RemoteHsbcBankServcie;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcConfigDTO;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcNewsPageDto;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcNewsPageParam;
import cn.com.talrevex.thirdparty.dto.hsbc.HsbcPointTask;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusQuery;
import cn.com.talrevex.thirdparty.dto.hsbc.TaskStatusRespData;
import cn.com.talrevex.thirdparty.dto.hsbc.UserInfoDto;
import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteHsbcBankServcieImpl implements RemoteHsbcBankServcie {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteHsbcBankServcieImpl.class);

    @Autowired
    private HsbcApiStrategy hsbcApiStrategy;
    @Autowired
    private HsbcConfig hsbcConfig;

    @Override
    public UserInfoDto getUserInfo(String hsbcOpenId, String hsbcAppId, Long talrevexAppId) {
        // A blank openId or HSBC app id is logged and answered with null, and no remote call is
        // made. talrevexAppId is not checked here.
        if (StringUtils.isBlank(hsbcOpenId) || StringUtils.isBlank(hsbcAppId)) {
            LOGGER.warn("获取汇丰用户信息，参数有误，hsbcOpenId={} hsbcAppId={}", hsbcOpenId, hsbcAppId);
            return null;
        }
        return this.hsbcApiStrategy.getUserInfo(hsbcOpenId, hsbcAppId, talrevexAppId);
    }


    @Override
    public List<HsbcPointTask> queryTaskList(Long talrevexAppId) {
        // A null app id yields Collections.emptyList(), which is immutable, so callers cannot add
        // to it.
        if (Objects.isNull(talrevexAppId)) {
            return Collections.emptyList();
        }
        return hsbcApiStrategy.queryPointTaskList(talrevexAppId);
    }

    @Override
    public TaskStatusRespData doTaskStatusQuery(TaskStatusQuery queryParams) {
        // Unlike the other methods, this one throws on a missing partner user id or app id. The
        // message includes the whole query as JSON.
        if (StringUtils.isBlank(queryParams.getPartnerUserId())
                || Objects.isNull(queryParams.getTalrevexAppId())) {
            throw new IllegalArgumentException(
                    String.format("[hsbc]参数异常 queryParams = %s", JSON.toJSONString(queryParams)));
        }

        return hsbcApiStrategy.doTaskStatusQuery(queryParams);

    }

    @Override
    public HsbcConfigDTO getHsbcConfig() {
        // copyProperties fills the DTO's same-named properties from HsbcConfig. The per-app maps
        // and appIds are then set explicitly from the HsbcConfig getters, whatever the copy did
        // with them.
        HsbcConfigDTO
                hsbcConfigDTO = BeanUtil.copyProperties(hsbcConfig, HsbcConfigDTO.class);
        hsbcConfigDTO.setAppId2HsbcKeyConfMap(hsbcConfig.getAppId2HsbcKeyConfMap());
        hsbcConfigDTO.setAppId2JwtKeyConfMap(hsbcConfig.getAppId2JwtKeyConfMap());
        hsbcConfigDTO.setAppId2PointTaskListUrlMap(hsbcConfig.getAppId2PointTaskListUrlMap());
        hsbcConfigDTO.setAppId2PointTaskStatusUrlMap(hsbcConfig.getAppId2PointTaskStatusUrlMap());
        hsbcConfigDTO.setAppId2RsaTalrevexPrivateKeyConfMap(hsbcConfig.getAppId2RsaTalrevexPrivateKeyConfMap());
        hsbcConfigDTO.setAppId2RsaTalrevexPrivateKeyMap(hsbcConfig.getAppId2RsaTalrevexPrivateKeyMap());
        hsbcConfigDTO.setAppId2UserInfoUrlMap(hsbcConfig.getAppId2UserInfoUrlMap());
        hsbcConfigDTO.setAppId2HsbcPublicKeyMap(hsbcConfig.getAppId2HsbcPublicKeyMap());
        hsbcConfigDTO.setAppIds(hsbcConfig.getAppIds());
        return hsbcConfigDTO;
    }

    @Override
    public HsbcNewsPageDto getNewsByPage(HsbcNewsPageParam pageParam, Long appId) {
        // Returns null if the page parameters or app id are missing, or if the column list is null
        // or empty, since CollectionUtils.isEmpty treats null as empty.
        if(pageParam == null || appId == null || CollectionUtils.isEmpty(pageParam.getColumns())){
            return null;
        }
        return hsbcApiStrategy.queryNewsByPage(pageParam,appId);
    }
}
