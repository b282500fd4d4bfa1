package cn.com.talrevex.dao;

/**
 * 第三方充值关联表
 */
public interface ThirdpartyRelationDAO {

    /**
     * 保存ORDER_NUM和ORDER_ID的关联关系
     * 
     * @param orderNum 订单编号，即ORDER_NUM
     */
    Long save(String orderNum);

    /**
     * 根据orderNum，查找消费的orderId
     * 
     * @param orderNum 订单编号
     * @return 消费订单id
     */
    Long findByOrderNum(String orderNum);
}
