/*
 * Sends a GET to a configured URL with the token as a query parameter, using the shared
 * httpClient. It returns the response body as text whatever the status code, and returns null on a
 * blank token or any exception.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.constant.MingYuJiuDianConfig;
import cn.com.talrevex.tool.HttpUtils;

import java.net.URI;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 明宇酒店api
 */
@Service
public class MingYuJiuDianApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(MingYuJiuDianApi.class);

    @Autowired
    private MingYuJiuDianConfig mingYuJiuDianConfig;

    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    /**
     * 用明宇酒店登录token查询会员信息
     *
     * @param token 明宇酒店登录token
     * @return 明宇酒店接口原样返回的会员信息，token为空或请求异常时为null
     */
    public String getUserInfo(String token) {
        if (StringUtils.isBlank(token)) {
            LOGGER.warn("明宇酒店，查询会员信息，token为空");
            return null;
        }
        URI uri = UriComponentsBuilder.fromHttpUrl(mingYuJiuDianConfig.getUserInfoUrl())
                .queryParam("token", token)
                .encode().build().toUri();
        HttpGet request = new HttpGet(uri);
        HttpUtils.resetTimeOut(request);
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            // The status is only logged. An error page is returned as the body in the same way as
            // a success.
            LOGGER.info("明宇酒店，查询会员信息，status={}, body={}", response.getStatusLine().getStatusCode(), body);
            return body;
        } catch (Exception e) {
            // Logs the configured URL rather than the built one, so the token does not appear in
            // this line.
            LOGGER.warn("明宇酒店，查询会员信息，请求异常，url={}", mingYuJiuDianConfig.getUserInfoUrl(), e);
            return null;
        }
    }
}
