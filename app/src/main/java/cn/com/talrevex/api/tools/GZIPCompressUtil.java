/*
 * Turns a gzip byte array back into UTF-8 text. It returns null instead of throwing on bad input.
 */
package cn.com.talrevex.api.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * gzip 消息体解压
 */
public final class GZIPCompressUtil {

    private GZIPCompressUtil() {
    }

    /**
     * 解压 gzip 字节并按 UTF-8 转为字符串；空输入或非 gzip 数据返回 null
     */
    public static String ungzip(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The loop uses >= 0 so it keeps reading until read reports -1 at the end of the
            // stream.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
