package cn.com.talrevex.service;

/**
 * 是否需要访问某账号的校验服务
 */
public interface AccessAcountService {

    /**
     * 是否允许访问该账号
     */
    Boolean canAccessAcount(Long acount);

}
