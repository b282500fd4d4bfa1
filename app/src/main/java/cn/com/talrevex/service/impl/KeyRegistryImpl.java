/*
 * Caches one provider per key store file, created on the first getKey for that file;
 * getCertificate searches only providers already created.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.service.KeyMetadata;
import cn.com.talrevex.service.KeyProvider;
import cn.com.talrevex.service.KeyRegistry;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one KeyProvider per key store file, loaded on first use, and looks keys and certificates
 * up in them.
 */
public class KeyRegistryImpl implements KeyRegistry {

    private final Map<String, KeyProvider> providers = new ConcurrentHashMap<>();

    @Override
    public Key getKey(KeyMetadata keyMetadata) {
        // Keyed by file alone, so the store password used is the one from the first request for
        // that file, and later requests reuse that provider.
        KeyProvider provider = providers.computeIfAbsent(keyMetadata.getFile(),
                file -> new KeyProviderImpl(file, keyMetadata.getKeyStorePassword()));
        return provider.getKey(keyMetadata.getAlias(), keyMetadata.getKeyPassword());
    }

    /**
     * 在已加载的密钥库中查找，找不到返回null
     */
    @Override
    public Certificate getCertificate(String alias) {
        // Returns the first match, but map iteration order is unspecified, so with one alias in
        // two stores either certificate may come back.
        for (KeyProvider provider : providers.values()) {
            Certificate certificate = provider.getCertificate(alias);
            if (certificate != null) {
                return certificate;
            }
        }
        return null;
    }
}
