/*
 * Checks a hex signature in either case over UTF-8 text with a JCA public key; the algorithm must
 * match the one used by the signer.
 */
package cn.com.talrevex.tool.sn;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/**
 * 验签：SignatureSigner 的逆过程，signature 为十六进制签名
 */
public class SignatureVerifier {

	public boolean verify(String plain, String signature, String algorithm, PublicKey publicKey) {
		try {
			Signature verifier = Signature.getInstance(algorithm);
			verifier.initVerify(publicKey);
			verifier.update(plain.getBytes(StandardCharsets.UTF_8));
			// A signature that does not match returns false; algorithm, key and signature-format
			// errors from JCA are wrapped as IllegalStateException.
			return verifier.verify(Hex.toByte(signature));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("验签失败", e);
		}
	}
}

