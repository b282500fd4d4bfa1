package cn.com.talrevex.dao;

/**
 * Per-app settings returned as string codes. Callers compare them as text, and get null when the
 * app has no row.
 */
public interface AppNewExtraDao {
    /**
     * 查询开销类虚拟资产消耗是否需要请求 0 不需要 1 需要
     **/
    public String findVirtualCardConsume(Long appId);

    /**
     * 查询开销类虚拟资产消耗success通知是否走json 1 json
     **/
    public String findVirtualCardConsumeNotify(Long appId);
    /**查询实物型订单发货通知设置**/
    String findDeliverObjectOrderNotify(Long appId);
    /**查询接入方式设置 1 URL 2 SDK**/
    String findAccessAccountStatus(Long appId);
    /**查询售后是否按照最新方式通知使用**/
    String findPostsaleNotify(Long appId);
}
