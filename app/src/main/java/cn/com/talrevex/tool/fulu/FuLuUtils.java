package cn.com.talrevex.tool.fulu;

import cn.com.talrevex.dto.fulu.FuLuBaseReq;
import cn.hutool.crypto.SecureUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * 福禄接口的 json 序列化（gson，按 @SerializedName 命名）与签名
 */
public class FuLuUtils {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private FuLuUtils() {
    }

    /**
     * gson 序列化（不转义 html 字符），null 字段不输出
     */
    public static String toJSON(Object object) {
        return GSON.toJson(object);
    }

    /**
     * 签名：请求（sign 置空后不参与序列化）的 json 拼接 sysSecret，取 32 位小写 MD5
     */
    public static String sign(String sysSecret, FuLuBaseReq req) {
        return SecureUtil.md5(toJSON(req) + sysSecret);
    }
}
