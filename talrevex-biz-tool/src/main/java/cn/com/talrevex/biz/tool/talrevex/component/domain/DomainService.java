/*
 * Looks up an application's domain configuration by its app id.
 */
package cn.com.talrevex.biz.tool.talrevex.component.domain;

import cn.com.talrevex.developer.center.api.domain.dto.DomainConfigDto;

public interface DomainService {

    DomainConfigDto getSystemDomain(Long appId);
}
