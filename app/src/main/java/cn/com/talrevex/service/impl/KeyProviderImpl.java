/*
 * Loads a keystore from a classpath resource when constructed and serves keys and certificates
 * from it. The keystore type comes from the file suffix through a fixed table. The load must
 * succeed before any getter is used, and each getter checks this through the initialized flag.
 * Failures while loading or looking up entries are rethrown wrapped in a RuntimeException.
 */
package cn.com.talrevex.service.impl;

import cn.com.talrevex.service.KeyProvider;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

public class KeyProviderImpl implements KeyProvider {

    /**
     * Maps lower-cased file suffixes to KeyStore type names: ks and jks both map to jks, and pfx
     * and p12 both map to pkcs12.
     */
    private static final Map<String, String> SUPPORTED_KEY_TYPE = new HashMap<String, String>();

    static {
        SUPPORTED_KEY_TYPE.put("ks", "jks");
        SUPPORTED_KEY_TYPE.put("jks", "jks");
        SUPPORTED_KEY_TYPE.put("pfx", "pkcs12");
        SUPPORTED_KEY_TYPE.put("p12", "pkcs12");
    }

    private String file;

    private String password;

    private KeyStore keystore;

    private boolean initialized = false;

    public KeyProviderImpl(String file, String password) {
        Assert.notNull(file, "file is required; it must not be null");
        init(file, password);
    }

    private String resolveType(String file) {
        Assert.notNull(file, "file is required; it must not be null");
        // Takes the text after the last dot, so "certs/server.P12" gives "P12", which is
        // lower-cased to p12 and resolved to pkcs12. A name with no dot makes the whole name the
        // suffix.
        String suffix = file.substring(file.lastIndexOf(".") + 1);
        Assert.notNull(suffix, "suffix could not be resolved");
        String supportedType = SUPPORTED_KEY_TYPE.get(suffix.toLowerCase());
        Assert.notNull(supportedType, "unsupported key type");
        return supportedType;
    }

    private void init(String file, String password) {
        // The path is resolved by Class.getResourceAsStream, so it is relative to this class's
        // package unless it starts with a slash. try-with-resources closes the stream once loading
        // finishes.
        try (InputStream stream = new BufferedInputStream(KeyProviderImpl.class.getResourceAsStream(file))) {
            keystore = KeyStore.getInstance(resolveType(file));
            char[] pwd = password == null ? null : password.toCharArray();
            keystore.load(stream, pwd);
            initialized = true;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Key getKey(String id, String password) {
        Assert.isTrue(initialized, "keyProvider not been initialized");
        try {
            // With no id, the loop takes the last alias that is a key entry. After two aliases
            // have been examined, reaching a third one throws, so this lookup works only for
            // keystores holding at most two aliases.
            if (id == null) {
                Enumeration<String> aliases = keystore.aliases();
                int count = 0;
                while (aliases.hasMoreElements()) {
                    if (count > 1) {
                        throw new IllegalArgumentException("key id not specified");
                    }
                    String alias = aliases.nextElement();
                    if (keystore.isKeyEntry(alias)) {
                        id = alias;
                    }
                    count++;
                }
            }
            char[] pwd = password == null ? null : password.toCharArray();
            return keystore.getKey(id, pwd);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Certificate getCertificate(String id) {
        Assert.isTrue(initialized, "keyProvider not been initialized");
        try {
            return keystore.getCertificate(id);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Certificate[] getCertificateChain(String id) {
        Assert.isTrue(initialized, "keyProvider not been initialized");
        try {
            return keystore.getCertificateChain(id);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
