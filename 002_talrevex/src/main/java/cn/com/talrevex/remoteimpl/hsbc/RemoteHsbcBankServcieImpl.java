/*
 * Exposes a REST controller for a remote user-info lookup. Calls whose open ID or app ID is blank
 * are rejected with null; all others are delegated to the injected strategy bean, which produces
 * the result.
 */
package cn.com.talrevex.remoteimpl.hsbc;

import cn.com.talrevex.biz.credits.strategy.Impl.HsbcApiStrategy;
import cn.com.talrevex.thirdparty.api.hsbc.RemoteHsbcBankServcie;
import cn.com.talrevex.thirdparty.dto.hsbc.UserInfoDto;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteHsbcBankServcieImpl implements RemoteHsbcBankServcie{

    private static final Logger LOGGER= LoggerFactory.getLogger(RemoteHsbcBankServcieImpl.class);

    @Autowired
    private HsbcApiStrategy hsbcApiStrategy;

    @Override
    public UserInfoDto getUserInfo(String hsbcOpenId,String hsbcAppId,Long talrevexAppId){
        // Blank means null, empty or whitespace only. The third argument is not checked and is
        // passed through exactly as given, so a null Long still reaches the strategy.
        if(StringUtils.isBlank(hsbcOpenId) || StringUtils.isBlank(hsbcAppId)){
            LOGGER.warn("获取汇丰用户信息，参数有误，hsbcOpenId={} hsbcAppId={}",hsbcOpenId,hsbcAppId);
            return null;
        }
        return hsbcApiStrategy.getUserInfo(hsbcOpenId, hsbcAppId, talrevexAppId);
    }

}
