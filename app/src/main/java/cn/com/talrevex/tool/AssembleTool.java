/*
 * Builds outgoing HTTP requests from a flat string map and parses query strings back into one.
 * assembleUrl and getUrlParams pair up through the private UTF-8 encode and decode helpers, while
 * assembleRequest builds a POST whose body form is picked by control keys inside the same map. No
 * state is held and no instance can be made.
 */
package cn.com.talrevex.tool;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import com.alibaba.fastjson.JSON;

/**
 * 拼装发往开发者/合作方的 http 请求：GET 的 url 参数、POST 的请求体，以及 url 参数的解析。
 */
public class AssembleTool {

    /** 请求参数里的控制项：raw 表示以 json 作为请求体，否则以表单提交 */
    private static final String POST_TYPE = "postType";
    private static final String POST_TYPE_RAW = "raw";
    /** 请求参数里的控制项：请求体的字符集，缺省 UTF-8 */
    private static final String UNICODE_TYPE = "unicodeType";
    /** 请求参数里的控制项：为 1 时请求体就是参数 body 的 json 原文（合作方定制积分的请求） */
    private static final String ZH_CREDITS_REQUEST = "isZhCreditsRequest";

    private AssembleTool() {
    }

    /**
     * 把参数按 k=v& 追加到 url 后（值做 UTF-8 url 编码）。url 已带 '?' 时接在 '&' 后面。
     * 结果总以分隔符结尾（'?' 或 '&'），例如 (http://h/p, {a=1}) 得到 http://h/p?a=1&。
     */
    public static String assembleUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        if (url.indexOf('?') < 0) {
            sb.append('?');
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            sb.append('&');
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue())).append('&');
            }
        }
        return sb.toString();
    }

    /**
     * POST 请求：params 中 postType=raw 时请求体为其余参数的 json（字符集取 unicodeType），
     * 否则为表单（application/x-www-form-urlencoded）。postType、unicodeType 本身不发送。
     * isZhCreditsRequest=1 时请求体为参数 body 的 json。
     */
    public static HttpRequestBase assembleRequest(String url, Map<String, String> params) {
        HttpPost post = new HttpPost(url);
        if (params == null) {
            return post;
        }
        // Checked before the other control keys, so postType and unicodeType are then ignored and
        // only the body entry is sent as JSON; StringEntity rejects null, so that entry must be
        // present.
        if ("1".equals(params.get(ZH_CREDITS_REQUEST))) {
            post.setEntity(new StringEntity(params.get("body"), ContentType.APPLICATION_JSON));
            return post;
        }
        // Copy so removing the control keys leaves the caller's map unchanged.
        Map<String, String> body = new HashMap<>(params);
        String postType = body.remove(POST_TYPE);
        String unicodeType = body.remove(UNICODE_TYPE);
        // An unknown charset name makes Charset.forName throw, so no request is built.
        Charset charset = StringUtils.isBlank(unicodeType) ? StandardCharsets.UTF_8 : Charset.forName(unicodeType);
        // E.g. {postType=raw, a=1} sends {"a":"1"} as JSON, while {a=1} alone sends the form body
        // a=1.
        if (POST_TYPE_RAW.equalsIgnoreCase(postType)) {
            post.setEntity(new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON.withCharset(charset)));
        } else {
            List<NameValuePair> pairs = new ArrayList<>();
            for (Map.Entry<String, String> entry : body.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            post.setEntity(new UrlEncodedFormEntity(pairs, charset));
        }
        return post;
    }

    /**
     * 解析 url 的查询串（'?' 之后的部分），值做 UTF-8 url 解码。返回可修改的 map；空串得到空 map。
     */
    public static Map<String, String> getUrlParams(String queryString) {
        Map<String, String> params = new HashMap<>();
        if (StringUtils.isBlank(queryString)) {
            return params;
        }
        // Splits on each '&', so an '&' inside a value must arrive as %26; empty pieces from '&&'
        // or a trailing '&' are skipped, and a repeated key keeps its last value.
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first '=' splits, so a=b=c gives key a with value b=c; a piece with no '='
            // gets an empty value.
            int index = pair.indexOf('=');
            if (index < 0) {
                params.put(decode(pair), "");
            } else {
                params.put(decode(pair.substring(0, index)), decode(pair.substring(index + 1)));
            }
        }
        return params;
    }

    private static String encode(String value) {
        // Null maps to an empty string, so a null key or value is sent as nothing.
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            // URLDecoder also turns '+' into a space, so a literal plus must arrive as %2B; a bad
            // escape such as %zz lands in the catch.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // 不是合法的 url 编码时保留原值
            return value;
        }
    }
}
