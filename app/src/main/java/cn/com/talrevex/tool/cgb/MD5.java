package cn.com.talrevex.tool.cgb;

import cn.hutool.crypto.SecureUtil;

/**
 * MD5 摘要
 */
public class MD5 {

	private MD5() {
	}

	/**
	 * 字符串（UTF-8）的 MD5，32 位小写十六进制
	 */
	public static String getMD5(String str) {
		return SecureUtil.md5(str);
	}
}
