// Stand-in for the id maker's KMS remote service (another service's RPC API, not served by any registry).
// RemoteKmsServiceImpl beside it is the working stand-in a caller hands in.
package cn.com.talrevex.idmaker.service.api.remoteservice.kms;

import cn.com.talrevex.idmaker.service.api.dto.kms.TimeBasedRollingKeyDto;
import cn.com.talrevex.idmaker.service.api.enums.kms.KeyTypeEnums;
import cn.com.talrevex.idmaker.service.api.enums.kms.KeyUseTypeEnums;

public interface RemoteKmsService {

    /**
     * The key of this use and type for the time window that holds timestamp (milliseconds); the same
     * window always gives the same key.
     */
    TimeBasedRollingKeyDto getTimeBasedRollingKey(KeyUseTypeEnums keyUseType, KeyTypeEnums keyType, long timestamp);
}
