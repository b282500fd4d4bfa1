/*
 * Turns an add-credits request into a signed GET call for apps listed in SINA_APPIDS, and turns
 * that gateway's reply into an ok/fail status document. getAddCreditsMessage uses convertParam to
 * map the request's auth params onto the gateway's parameter names plus configured values. It then
 * signs the sorted map with getSign and the configured secret, adds the sign fields, and rebuilds
 * the URL from the part before '?' plus the map. The request object is changed in place.
 * parseResponse is independent and reads only the reply body.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.boot.exception.BizException;
import cn.com.talrevex.config.SinaCreditsConfig;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.JsonTool;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SinaCreditsApi {

    private static final Logger LOGGRER = LoggerFactory.getLogger(SinaCreditsApi.class);

    public static final String SIGN_TYPE = "md5";

    /**
     * isSinaApp checks this set, so only the one listed app id takes this route.
     */
    public static final Set<Long> SINA_APPIDS = Sets.newHashSet(56617L);

    private static final String DELIMITER = "?";

    @Autowired
    private SinaCreditsConfig sinaCreditsConfig;

    /**
     * A null app id simply returns false, since a HashSet accepts a null lookup.
     */
    public boolean isSinaApp(Long appId) {
        return SINA_APPIDS.contains(appId);
    }

    /**
     * The signature is computed before "sign" and "sign_type" are added, so those two keys are not
     * part of the signed string. Reordering these lines would change the signature.
     */
    public CreditsMessageDto getAddCreditsMessage(CreditsMessageDto request) throws BizException {
        Map<String, String> originAuthParams = request.getAuthParams();
        TreeMap<String, String> treeMap = convertParam(originAuthParams);

        String sign = getSign(treeMap, sinaCreditsConfig.getSecertKey());
        treeMap.put("sign", sign);
        treeMap.put("sign_type", SIGN_TYPE);

        request.setAuthParams(treeMap);
        request.setHttpType("get");
        // Drops any existing query from the URL, so the new URL carries only the parameters in the
        // tree map.
        String host = getGateway(request.getHttpUrl());
        request.setHttpUrl(AssembleTool.assembleUrl(host, treeMap));
        return request;
    }

    /**
     * The output always has status "ok" or "fail", with the raw body under "data". An empty body
     * or a JSON-array body fails without parsing. If parsing throws or gives null, the empty object
     * gives a null code and so "fail".
     */
    public String parseResponse(String body) {
        Map<String, String> talrevexDoc = new HashMap<>();
        JSONObject resultJson = new JSONObject();
        if (StringUtils.isEmpty(body) || body.trim().startsWith("[")) {
            talrevexDoc.put("status", "fail");
            talrevexDoc.put("message", "返回体 body 异常");
            LOGGRER.info("[SinaCreditsApi-parseResponse]新浪微博响应异常[body={}]", body);
            return JsonTool.objectToJson(talrevexDoc);
        }
        try {
            resultJson = ObjectUtils.defaultIfNull(JSONObject.parseObject(body), resultJson);
        } catch (Exception e) {
            LOGGRER.error("新浪微博转账加积分接口返回 json反序列化失败, body={}", body, e);
        }

        String code = resultJson.getString("code");
        // Only this exact code string counts as success, and only then is transfer_id copied.
        // Anything else, including a missing code, produces "fail" with the reply's msg.
        if ("100000".equals(code)) {
            talrevexDoc.put("status", "ok");
            talrevexDoc.put("transfer_id", resultJson.getString("transfer_id"));
        } else {
            talrevexDoc.put("status", "fail");
            talrevexDoc.put("message", resultJson.getString("msg"));
        }
        talrevexDoc.put("data", body);
        return JsonTool.objectToJson(talrevexDoc);
    }

    /**
     * Maps orderNum, uid, credits and description to out_apply_id, granted_uid, jf and subject,
     * and adds source, type and grant_uid from config. It throws BizException when orderNum or uid
     * is empty or credits is not numeric: "10" passes, while "ten" or null fails. A blank
     * description falls back to the configured default subject.
     */
    public TreeMap<String, String> convertParam(Map<String, String> originAuthParams) throws BizException {
        //第三方唯一订单号
        String out_apply_id = originAuthParams.get("orderNum");
        //用户id（转入账号）
        String granted_uid = originAuthParams.get("uid");
        String jf = originAuthParams.get("credits");
        String subject = originAuthParams.get("description");

        if (StringUtils.isEmpty(out_apply_id) || StringUtils.isEmpty(granted_uid) || !NumberUtils.isNumber(jf)) {
            LOGGRER.info("sinaCredit request params: " + JSONObject.toJSONString(originAuthParams));
            throw new BizException("请求参数异常");
        }

        TreeMap<String, String> treeMap=new TreeMap<>();
        treeMap.put("source",sinaCreditsConfig.getSource());
        treeMap.put("type",sinaCreditsConfig.getDefaultType());
        treeMap.put("out_apply_id",out_apply_id);
        treeMap.put("grant_uid",sinaCreditsConfig.getGrantUid());
        treeMap.put("granted_uid",granted_uid);
        treeMap.put("jf",jf);
        treeMap.put("subject", StringUtils.isNotBlank(subject) ? subject: sinaCreditsConfig.getDefaultSubject());
        return treeMap;
    }

    /**
     * Writes two hex digits per byte, so byte 0x0A becomes "0A". The upper-casing is undone by
     * getSign's toLowerCase.
     */
    private String byte2hex(byte[] bytes) {
        StringBuilder hs = new StringBuilder();
        String stmp;
        for (byte aByte : bytes) {
            stmp = Integer.toHexString(aByte & 0XFF);
            if (stmp.length() == 1)
                hs.append("0").append(stmp);
            else
                hs.append(stmp);
        }
        return hs.toString().toUpperCase();
    }

    /**
     * Joins "key=value&" in key order, writing blank values as just "key=", drops the last '&',
     * and appends the secret before taking the MD5. For example, {a=1, b=""} with secret S hashes
     * "a=1&b=S". An empty map would fail at the substring, but convertParam always supplies seven
     * keys. A digest error returns null.
     */
    private String getSign(TreeMap<String, String> params, String secret) {
        //签名步骤一：按字典序排序参数
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        StringBuilder orgin = new StringBuilder();
        for (String key : keys) {
            orgin.append(key).append("=");
            if (StringUtils.isNotBlank(params.get(key))) {
                orgin.append(params.get(key));
            }
            orgin.append("&");
        }
        //sign代入密钥最后进行md5加密
        String paramStr = orgin.substring(0, orgin.length() - 1) + secret;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return byte2hex(md.digest(paramStr.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the part before the first '?'. The URL comes back unchanged when it is blank, has no
     * '?', or starts with '?'.
     */
    private String getGateway(String url) {
        if (StringUtils.isNotBlank(url)) {
            int index = url.indexOf(DELIMITER);
            if (index > 0) {
                return url.substring(0, index);
            }
        }
        return url;
    }
}
