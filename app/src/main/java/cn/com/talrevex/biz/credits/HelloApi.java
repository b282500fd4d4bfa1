/*
 * Redirects a virtual-goods request to the configured host when its params query value starts with
 * "HLHF-", keeping the original query string. For example, params=HLHF-7&uid=9 becomes the host
 * plus ?params=HLHF-7&uid=9, and any other request is returned unchanged.
 */
package cn.com.talrevex.biz.credits;

import cn.com.talrevex.config.HelloConfig;
import cn.com.talrevex.domain.SupplierRequest;
import cn.com.talrevex.tool.AssembleTool;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HelloApi {

    private static Logger log = LoggerFactory.getLogger(HelloApi.class);

    @Autowired
    private HelloConfig helloConfig;

    public SupplierRequest getVirtualRequest(SupplierRequest request) {
        String url = request.getHttpUrl();
        String params = url.substring(url.indexOf('?') + 1, url.length());
        Map<String, String> crediMap = AssembleTool.getUrlParams(params);
        String keys = crediMap.get("params");
        // StringUtils.startsWith is false for a null value, so a query without params leaves the
        // request untouched.
        if (!StringUtils.startsWith(keys, "HLHF-")) {
            return request;
        }

        String host = helloConfig.getHlhfUrl();
        String requestUrl = host + '?' + params;
        log.info("哈喽虚拟商品请求参数, newURL={}",requestUrl);
        request.setHttpUrl(requestUrl);
        return request;
    }
}
