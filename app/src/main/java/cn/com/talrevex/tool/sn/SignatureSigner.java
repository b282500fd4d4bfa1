/*
 * Signs text with any JCA signature algorithm and private key, returning the signature as
 * lowercase hex through Hex.
 */
package cn.com.talrevex.tool.sn;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * 签名：plain 的 UTF-8 字节按 algorithm（如 SHA256withRSA）签名，返回十六进制签名
 */
public class SignatureSigner {

	public String sign(String plain, String algorithm, PrivateKey privateKey) {
		try {
			Signature signature = Signature.getInstance(algorithm);
			signature.initSign(privateKey);
			signature.update(plain.getBytes(StandardCharsets.UTF_8));
			return Hex.toHex(signature.sign());
		} catch (GeneralSecurityException e) {
			// Unknown algorithm names, unusable keys and signing errors come back as unchecked
			// IllegalStateException with the cause attached.
			throw new IllegalStateException("签名失败", e);
		}
	}
}
