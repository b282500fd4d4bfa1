/*
 * SM4 in ECB mode over UTF-8 strings, with the key cut or padded to 16 bytes on every call.
 */
package cn.com.talrevex.tool.sn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.SM4;

/**
 * SMS4（SM4/ECB/PKCS5Padding）加解密。SM4 密钥为 16 字节：更长的密钥取前 16 字节，更短的右补 0。
 */
public class SMS4Util {

	private SMS4Util() {
	}

	public static byte[] encodeSMS4(String plain, byte[] key) {
		// E.g. a 20-byte key keeps bytes 0..15, so decodeSMS4toString must get the same raw key to
		// derive the same 16 bytes.
		return new SM4(Mode.ECB, Padding.PKCS5Padding, Arrays.copyOf(key, 16)).encrypt(plain.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeSMS4toString(byte[] cipher, byte[] key) {
		return new String(new SM4(Mode.ECB, Padding.PKCS5Padding, Arrays.copyOf(key, 16)).decrypt(cipher), StandardCharsets.UTF_8);
	}
}
