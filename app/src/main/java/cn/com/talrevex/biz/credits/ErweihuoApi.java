/*
 * Tests membership in a configured app set and provides a signed balance query plus a parser for
 * its response. The query carries appKey and uid from the request's authParams and a current
 * timestamp. It also carries a sign computed while the app's secret is in the map; the secret is
 * removed before the URL is built.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.constant.ErweihuoConfig;
import cn.com.talrevex.credits.sdk.SignTool;
import cn.com.talrevex.dao.AppDAO;
import cn.com.talrevex.thirdparty.dto.CreditsMessageDto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 二维火api：加积分接口不返回用户积分余额，加积分结束后另行查询余额
 */
@Service
public class ErweihuoApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErweihuoApi.class);

    @Autowired
    private ErweihuoConfig erweihuoConfig;

    @Autowired
    private AppDAO appDAO;

    /**
     * appId是否在配置的二维火应用集合中
     */
    public boolean isErweihuo(Long appId) {
        // A null id, or a null or empty configured set, gives false.
        return appId != null && CollectionUtils.isNotEmpty(erweihuoConfig.getAppIds()) && erweihuoConfig.getAppIds().contains(appId);
    }

    /**
     * 查询积分余额请求：GET 配置的地址，参数 appKey、uid、timestamp 及按应用密钥计算的 sign
     */
    public HttpRequestBase getQueryCreditsRequest(CreditsMessageDto request) {
        Map<String, String> authParams = request.getAuthParams();
        Map<String, String> params = new HashMap<>();
        params.put("appKey", authParams.get("appKey"));
        params.put("uid", authParams.get("uid"));
        // The timestamp is epoch milliseconds taken now, so two builds for the same request
        // produce different signs.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("appSecret", appDAO.getAppSecret(appDAO.getAppByCache(Long.valueOf(request.getAppId()))));
        params.put("sign", SignTool.sign(params));
        // The secret is in the map only while sign is computed. Removing it here keeps it out of
        // the query string.
        params.remove("appSecret");

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(erweihuoConfig.getQueryCreditsUrl());
        // Each remaining entry (appKey, uid, timestamp and sign) becomes one query parameter.
        params.forEach(builder::queryParam);
        // encode() percent-encodes the parameter values before the URI is built.
        return new HttpGet(builder.encode().build().toUri());
    }

    /**
     * 解析积分余额响应 {"status":"ok","credits":100}
     *
     * @return 积分余额，查询失败时为null
     */
    public Long parseQueryCreditsRsp(String body) {
        if (StringUtils.isBlank(body)) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(body);
            // Uses the same case-insensitive ok/success test as the add-credits check. A missing
            // credits field yields null.
            if ("ok".equalsIgnoreCase(json.getString("status")) || "success".equalsIgnoreCase(json.getString("status"))) {
                return json.getLong("credits");
            }
            LOGGER.warn("二维火，查询积分余额失败，body={}", body);
        } catch (Exception e) {
            // Covers bodies that are not JSON, and a JSON null body, whose parsed object is null.
            LOGGER.warn("二维火，查询积分余额响应解析错误，body={}", body, e);
        }
        return null;
    }
}
