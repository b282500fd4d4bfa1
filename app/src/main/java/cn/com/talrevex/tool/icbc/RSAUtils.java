package cn.com.talrevex.tool.icbc;

import java.nio.charset.StandardCharsets;

import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;

/**
 * RSA 公钥加密
 */
public class RSAUtils {

    private RSAUtils() {
    }

    /**
     * 用公钥（X.509 的 Base64，可带 PEM 头尾和换行）做 RSA/ECB/PKCS1Padding 加密，
     * 超过一个块的数据分段加密后拼接，返回 Base64 密文
     */
    public static String encodeByPublicKeyFormat(String data, String publicKey) throws Exception {
        String key = publicKey.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        return new RSA(null, key).encryptBase64(data, StandardCharsets.UTF_8, KeyType.PublicKey);
    }
}
