/*
 * Hex conversion helpers over Hutool: encoding gives uppercase digits, and decoding accepts either
 * case.
 */
package cn.com.talrevex.tool.boc;

import cn.hutool.core.util.HexUtil;

/**
 * 字节数组与十六进制串互转
 */
public class ConverTool {

    private ConverTool() {
    }

    /**
     * 字节数组转大写十六进制串
     */
    public static String parseByte2HexStr(byte[] buf) {
        // false selects uppercase, e.g. {0x0a, 0xff} becomes 0AFF.
        return HexUtil.encodeHexStr(buf, false);
    }

    /**
     * 十六进制串（大小写均可）转字节数组
     */
    public static byte[] parseHexStr2Byte(String hexStr) {
        return HexUtil.decodeHex(hexStr);
    }
}
