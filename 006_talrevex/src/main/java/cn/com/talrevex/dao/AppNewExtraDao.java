/*
 * Declares three lookups, each mapping a Long identifier to a String result.
 */
package cn.com.talrevex.dao;

public interface AppNewExtraDao {
    String findVirtualCardConsume(Long id);
    String findVirtualCardConsumeNotify(Long id);
    String findDeliverObjectOrderNotify(Long appId);
}
