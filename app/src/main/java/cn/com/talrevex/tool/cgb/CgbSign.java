package cn.com.talrevex.tool.cgb;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 广发报文的 SM2 签名、验签与加密。
 * 密钥按文件名从 classpath 读取：私钥文件为 PKCS#8，公钥文件为 X.509 SubjectPublicKeyInfo，
 * 内容可以是 DER 二进制，也可以是其 Base64 文本（可带 PEM 头尾）。签名与密文均以 Base64 输出。
 */
public class CgbSign {

	private CgbSign() {
	}

	/**
	 * 用私钥对 data 做 SM2 签名（默认 userId），返回 Base64 的 DER 签名
	 */
	public static String sign(String data, String privateKeyName, String encoding) throws Exception {
		byte[] privateKey = SM2Util.getPrivateKey(readKey(privateKeyName));
		return Base64.getEncoder().encodeToString(SM2Util.sign(privateKey, data.getBytes(encoding)));
	}

	/**
	 * 用公钥 SM2 加密 data，返回 Base64 的 DER（C1C3C2）密文
	 */
	public static String sm2EncryptString(String data, String publicKeyName, String encoding) throws Exception {
		byte[] publicKey = SM2Util.getPublicKey(readKey(publicKeyName));
		return Base64.getEncoder().encodeToString(SM2Util.encrypt(publicKey, data.getBytes(encoding)));
	}

	/**
	 * 用公钥验证 data 的 Base64 签名
	 */
	public static boolean veryfySign(String data, String signature, String publicKeyName, String encoding) throws Exception {
		byte[] publicKey = SM2Util.getPublicKey(readKey(publicKeyName));
		return SM2Util.verifySign(publicKey, data.getBytes(encoding), Base64.getDecoder().decode(signature.trim()));
	}

	private static byte[] readKey(String keyName) throws IOException {
		byte[] content;
		try (InputStream in = CgbSign.class.getClassLoader().getResourceAsStream(keyName)) {
			if (in == null) {
				throw new FileNotFoundException("classpath:" + keyName);
			}
			content = in.readAllBytes();
		}
		// DER 以 SEQUENCE(0x30) 开头；否则按 Base64 文本处理
		if (content.length > 0 && content[0] == 0x30) {
			return content;
		}
		String text = new String(content, StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
		return Base64.getDecoder().decode(text);
	}
}
