// Stand-in for the id maker's KMS service behind RemoteKmsService (another service, reached over RPC in
// production): a rolling-key store in this process. Time is cut into windows of WINDOW_MILLIS; the first
// request for a window makes a random key for it, which is kept and given for that window from then on.
package cn.com.talrevex.idmaker.service.api.remoteservice.kms;

import cn.com.talrevex.idmaker.service.api.dto.kms.TimeBasedRollingKeyDto;
import cn.com.talrevex.idmaker.service.api.enums.kms.KeyTypeEnums;
import cn.com.talrevex.idmaker.service.api.enums.kms.KeyUseTypeEnums;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteKmsServiceImpl implements RemoteKmsService {

    /** One key per hour. */
    public static final long WINDOW_MILLIS = 3600 * 1000L;

    private final Map<String, TimeBasedRollingKeyDto> keys = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();

    @Override
    public TimeBasedRollingKeyDto getTimeBasedRollingKey(KeyUseTypeEnums keyUseType, KeyTypeEnums keyType, long timestamp) {
        long start = Math.floorDiv(timestamp, WINDOW_MILLIS) * WINDOW_MILLIS;
        return keys.computeIfAbsent(keyUseType + ":" + keyType + ":" + start, k -> {
            byte[] bytes = new byte[keyType.getKeyBytes()];
            random.nextBytes(bytes);
            TimeBasedRollingKeyDto key = new TimeBasedRollingKeyDto();
            key.setKeyUseType(keyUseType);
            key.setKeyType(keyType);
            key.setStartTime(start);
            key.setEndTime(start + WINDOW_MILLIS);
            key.setKey(Base64.getEncoder().encodeToString(bytes));
            return key;
        });
    }
}
