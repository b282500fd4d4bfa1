// Stand-in for the Zhejiang Tailong Commercial Bank open-platform SDK's MD5Util (a bank SDK, not served by
// any registry), as used by RemoteTaiLongServiceImpl for its random keys: the MD5 of the UTF-8 text as
// 32 lowercase hex digits.
package com.zjtlcb.fcloud.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public final class MD5Util {

    private MD5Util() {
    }

    public static String md5_(String text) {
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
