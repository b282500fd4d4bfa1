package cn.com.talrevex.dto;

import cn.com.talrevex.domain.AppDO;

/**
 * The reduced app record. It is the record AppDAO.findAppSimple reads, so it is an AppDO under the
 * name AppService gives it.
 */
public class AppSimpleDto extends AppDO {
}
