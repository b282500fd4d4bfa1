/*
 * SM4 in CBC mode with PKCS5 padding through Hutool; each call builds a fresh cipher from the
 * given key and IV.
 */
package cn.com.talrevex.tool.cgb;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.SM4;

/**
 * SM4/CBC/PKCS5Padding 加解密，密钥与向量均为 16 字节
 */
public class SM4Util {

	private SM4Util() {
	}

	/**
	 * Padding makes the output a multiple of 16 bytes, and the same key and IV must be given to
	 * decryptCBC.
	 */
	public static byte[] encryptCBC(byte[] data, byte[] key, byte[] iv) {
		return new SM4(Mode.CBC, Padding.PKCS5Padding, key, iv).encrypt(data);
	}

	public static byte[] decryptCBC(byte[] data, byte[] key, byte[] iv) {
		return new SM4(Mode.CBC, Padding.PKCS5Padding, key, iv).decrypt(data);
	}
}
