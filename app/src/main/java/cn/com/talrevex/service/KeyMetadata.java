/*
 * Holds the settings for loading one private key; all five fields are set only by the constructor,
 * and there are no setters.
 */
package cn.com.talrevex.service;

/**
 * 私钥描述：密钥库文件（classpath路径）、密钥库口令、密钥别名、密钥口令
 */
public class KeyMetadata {

    /**
     * Has no getter and is never read in this class.
     */
    private String id;

    private String file;

    private String keyStorePassword;

    /**
     * 为空时取密钥库中的私钥条目
     */
    private String alias;

    private String keyPassword;

    /**
     * Arguments are stored as given, without null or blank checks.
     */
    public KeyMetadata(String id, String file, String keyStorePassword, String alias, String keyPassword) {
        this.id = id;
        this.file = file;
        this.keyStorePassword = keyStorePassword;
        this.alias = alias;
        this.keyPassword = keyPassword;
    }

    public String getFile() {
        return file;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getAlias() {
        return alias;
    }

    public String getKeyPassword() {
        return keyPassword;
    }
}
