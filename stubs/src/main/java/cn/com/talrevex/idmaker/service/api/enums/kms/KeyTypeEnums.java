// Stand-in for the id maker's KMS key types (another service's API, not served by any registry): the
// cipher and the key length of a time-based rolling key.
package cn.com.talrevex.idmaker.service.api.enums.kms;

public enum KeyTypeEnums {

    AES_128("AES", 16);

    private final String algorithm;
    private final int keyBytes;

    KeyTypeEnums(String algorithm, int keyBytes) {
        this.algorithm = algorithm;
        this.keyBytes = keyBytes;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getKeyBytes() {
        return keyBytes;
    }
}
