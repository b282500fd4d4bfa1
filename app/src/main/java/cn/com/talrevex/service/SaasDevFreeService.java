/*
 * Contract answering, as a boxed Boolean, whether a given app id is listed.
 */
package cn.com.talrevex.service;

public interface SaasDevFreeService {

    /**
     * 查询应用是否ID在实验应用内
     */
    Boolean isExists(Long appId);
}
