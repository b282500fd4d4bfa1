/*
 * Decodes hexadecimal text into bytes, accepting upper- or lowercase digits.
 */
package cn.com.talrevex.tool.kunshanRCB;

import cn.hutool.core.util.HexUtil;

/**
 * 十六进制串转字节数组
 */
public class Util {

    private Util() {
    }

    /**
     * 十六进制串（大小写均可）转字节数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        // E.g. "0aFF" gives the two bytes 0x0a and 0xff.
        return HexUtil.decodeHex(hexString);
    }
}
