/*
 * Computes SM3 digests through Hutool and renders bytes as lowercase hex.
 */
package cn.com.talrevex.tool.boc;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SmUtil;

/**
 * SM3 摘要
 */
public class SM3 {

    private SM3() {
    }

    /**
     * 32 字节的 SM3 摘要
     */
    public static byte[] hash(byte[] data) {
        // The 32-byte result becomes 64 characters once passed to byteArrayToHexString.
        return SmUtil.sm3().digest(data);
    }

    /**
     * 字节数组转小写十六进制串（验签原文按字节比对，大小写须与对方一致）
     */
    public static String byteArrayToHexString(byte[] bytes) {
        return HexUtil.encodeHexStr(bytes);
    }
}
