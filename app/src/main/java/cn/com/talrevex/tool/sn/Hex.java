/*
 * Hex conversions for the signer and verifier: encoding is lowercase, and decoding accepts either
 * case.
 */
package cn.com.talrevex.tool.sn;

import cn.hutool.core.util.HexUtil;

/**
 * 字节数组与十六进制串互转
 */
public class Hex {

	private Hex() {
	}

	/**
	 * 字节数组转小写十六进制串
	 */
	public static String toHex(byte[] bytes) {
		return HexUtil.encodeHexStr(bytes);
	}

	/**
	 * 十六进制串（大小写均可）转字节数组
	 */
	public static byte[] toByte(String hex) {
		return HexUtil.decodeHex(hex);
	}
}
