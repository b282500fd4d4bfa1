/*
 * Exposes the remote hotel interface as a REST controller and hands each user-info query, keyed by
 * token, to the injected MingYuJiuDianApi.
 */
package cn.com.talrevex.remoteimpl.mingyu;

import cn.com.talrevex.biz.credits.MingYuJiuDianApi;
import cn.com.talrevex.thirdparty.api.mingyu.RemoteMingyuHotelServcie;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteMingyuHotelServcieImpl implements RemoteMingyuHotelServcie {

    @Autowired
    private MingYuJiuDianApi mingYuJiuDianApi;

    @Override
    public String queryUserInfo(String token) {
        // The token is passed through without checks, and the API's string is returned unchanged.
        return mingYuJiuDianApi.getUserInfo(token);
    }
}
