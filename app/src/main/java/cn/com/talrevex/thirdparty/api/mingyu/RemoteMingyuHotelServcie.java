package cn.com.talrevex.thirdparty.api.mingyu;

/**
 * 明宇酒店（RPC）
 */
public interface RemoteMingyuHotelServcie {

    /**
     * 按用户 token 查询用户信息
     */
    String queryUserInfo(String token);
}
