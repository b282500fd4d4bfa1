package cn.com.talrevex.dao;

/**
 * 开发者免费额度
 */
public interface SaasDevFreeDAO {

    /**
     * 根据开发者id，查找免费额度数量
     * 
     * @param developerId 开发者ID
     * @return 免费额度数量
     */
    Long countByDeveloperId(Long developerId);

}
