/*
 * Holds fixed HTTPS endpoint addresses as string constants, grouped by host: one host serves
 * delivery-address, district, token-validation, push-message and protocol calls; a second serves
 * the points, order and product services; a third serves the blind-box check and write-off calls.
 * Nothing here sends a request. The class only supplies these strings to whatever code performs
 * the calls. Every address is hard-coded, so moving to another environment means editing each
 * value.
 */
package cn.com.talrevex.constant.zhiji;

/**
 * Every field is a public static final String initialized with a literal, which makes it a
 * compile-time constant that Java copies into each class that reads it, so changing a value needs
 * callers rebuilt too. Note that QUERY_ADDRESS_LIST_URL points at the order-list path, not an
 * address path.
 */
public class ZhiJiConstant {


    /**
     * 保存收货地址
     */

    public static final String SAVE_ADDRESS_URL = "https://app-uat.carmaker.example/umc-tsp/address/add";

    /**
     * 更新收货地址
     */
    public static final String UPDATE_ADDRESS_URL = "https://app-uat.carmaker.example/umc-tsp/address/update";


    /**
     * 查询收货地址
     */
    public static final String SELECT_ADDRESS_URL = "https://app-uat.carmaker.example/umc-tsp/address/query";

    /**
     * 删除收货地址
     */
    public static final String REMOVE_ADDRESS_URL = "https://app-uat.carmaker.example/umc-tsp/address/remove";

    /**
     * 查询省市区
     */
    public static final String SELECT_DISTRICT_URL = "https://app-uat.carmaker.example/gis/baseDistrict";

    /**
     * 查询用户信息
     */
    public static final String QUERY_USER_INFO_URL = "https://app-uat.carmaker.example/token/validate";

    /**
     * 推送消息
     */
    public static final String PUSH_MESSAGE_URL = "https://app-uat.carmaker.example/msg/sendPush";

    /**
     * 扣减积分
     */
    public static final String SUB_CREDITS_URL = "https://crm-uat.carmaker.example/siebel/v1.0/service/IMMemberCenterTransaction/IMRedeemPoints";


    /**
     * 增加积分
     */
    public static final String ADD_CREDITS_URL = "https://crm-uat.carmaker.example/siebel/v1.0/service/IMMemberCenterTransaction/IMAccruePoints";

    /**
     * 查询积分
     */
    public static final String GET_USER_CREDITS_URL = "https://crm-uat.carmaker.example/siebel/v1.0/service/points/getPoints";

    /**
     * 同步订单
     */
    public static final String SYNC_ORDER_URL = "https://crm-uat.carmaker.example/siebel/v1.0/service/weborderService/createWebOrderDetail";


    /**
     * 同步订单状态
     */
    public static final String SYNC_ORDER_STATUS_URL = "https://crm-uat.carmaker.example/siebel/v1.0/service/weborderService/updateWebOrderStatus";

    /**
     * 同步商品
     */
    public static final String SYNC_GOODS_URL = "https://crm-uat.carmaker.example/siebel/v1.0/service/weborderService/createWebProdutDetail";

    /**
     * 查询订单列表
     */
    public static final String QUERY_ADDRESS_LIST_URL = "https://crm-uat.carmaker.example/siebel/v1.0/service/weborderService/queryWebOrderList";


    /**
     * 盲盒商品校验
     */
    public static final String BLIND_BOX_VERIFY_URL = "https://ops-uat.carmaker.example/fortunebox/api/app/external/validated/gift";

    /**
     * 通知盲盒核销
     */
    public static final String NOTIFY_BLIND_BOX_URL = "https://ops-uat.carmaker.example/fortunebox/api/app/external/writeOff/gift";

    /**
     * 查询协议
     */
    public static final String QUERY_PROTOCOL_URL = "https://app-uat.carmaker.example/cmc-protocol/protocol/query";

}
