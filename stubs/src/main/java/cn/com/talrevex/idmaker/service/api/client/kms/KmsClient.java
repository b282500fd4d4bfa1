// Stand-in for the id maker's KMS client (another service's client library, not served by any registry):
// gets time-based rolling keys from RemoteKmsService, keeps them in memory, and encrypts and decrypts text
// with them (the JDK's AES/GCM; the text out is URL-safe Base64 of the IV and the cipher text).
package cn.com.talrevex.idmaker.service.api.client.kms;

import cn.com.talrevex.idmaker.service.api.dto.kms.TimeBasedRollingKeyDto;
import cn.com.talrevex.idmaker.service.api.enums.kms.KeyTypeEnums;
import cn.com.talrevex.idmaker.service.api.enums.kms.KeyUseTypeEnums;
import cn.com.talrevex.idmaker.service.api.remoteservice.kms.RemoteKmsService;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KmsClient {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final RemoteKmsService remoteKmsService;

    private final List<TimeBasedRollingKeyDto> cache = new CopyOnWriteArrayList<>();

    private final SecureRandom random = new SecureRandom();

    public KmsClient(RemoteKmsService remoteKmsService) {
        this.remoteKmsService = remoteKmsService;
    }

    /**
     * The key of this use and type whose window holds timestamp, from the cache or else from the service.
     */
    public TimeBasedRollingKeyDto getCachedTimeBasedRollingKey(KeyUseTypeEnums keyUseType, KeyTypeEnums keyType, long timestamp) {
        for (TimeBasedRollingKeyDto key : cache) {
            if (key.getKeyUseType() == keyUseType && key.getKeyType() == keyType
                    && key.getStartTime() <= timestamp && timestamp < key.getEndTime()) {
                return key;
            }
        }
        TimeBasedRollingKeyDto key = remoteKmsService.getTimeBasedRollingKey(keyUseType, keyType, timestamp);
        cache.add(key);
        return key;
    }

    public String encrypt(String plainText, TimeBasedRollingKeyDto key) {
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("kms encrypt failed", e);
        }
    }

    /**
     * The text encrypt gave with the same key; throws IllegalArgumentException for text it did not make.
     */
    public String decrypt(String cipherText, TimeBasedRollingKeyDto key) {
        try {
            byte[] data = Base64.getUrlDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("kms decrypt failed", e);
        }
    }

    private static SecretKeySpec secretKey(TimeBasedRollingKeyDto key) {
        return new SecretKeySpec(Base64.getDecoder().decode(key.getKey()), key.getKeyType().getAlgorithm());
    }
}
