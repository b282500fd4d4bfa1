package cn.com.talrevex.thirdparty.api.mng;

/**
 * 新供应商 access token（RPC）
 */
public interface RemoteNewMngService {

    /**
     * 当前 access token
     */
    String getAccessToken();

    /**
     * 刷新并返回新的 access token
     */
    String refreshAccessToken();
}
