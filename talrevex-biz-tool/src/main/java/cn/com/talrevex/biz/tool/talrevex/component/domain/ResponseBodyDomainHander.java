/*
 * Rewrites old mall host names in every response body before it is written. beforeBodyWrite turns
 * the body into a string, either as is or serialised with fastjson. It passes that string, with
 * the app id from RequestLocal, to processDeadDomain. That method loads the app's domain
 * configuration through DomainService and substitutes each old host it finds. It also reports
 * whether anything changed, so unchanged bodies pass through untouched.
 */
package cn.com.talrevex.biz.tool.talrevex.component.domain;

import cn.com.talrevex.biz.tool.talrevex.client.RequestLocal;
import cn.com.talrevex.developer.center.api.domain.dto.DomainConfigDto;

import com.alibaba.fastjson.JSONObject;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 响应体替换域名
 * 跳转地址替换成新域名
 */
@ControllerAdvice
public class ResponseBodyDomainHander implements ResponseBodyAdvice<Object> {

    private static final Logger LOG = LoggerFactory.getLogger(ResponseBodyDomainHander.class);

    /**
     * Old hosts are kept with a leading // so both http and https links match, and each maps to
     * one getter of DomainConfigDto.
     */
    private static final String ACTIVITY_DOMAIN = "//activity.m.mall.example";
    private static final String HOME_DOMAIN = "//home.m.mall.example";
    private static final String TRADE_DOMAIN = "//trade.m.mall.example";
    private static final String GOODS_DOMAIN = "//goods.m.mall.example";
    private static final String SECKILL_DOMAIN = "//seckill.mall.example";
    private static final String CDN_DOMAIN = "//yun.mall.example";

    private static final String EMBED_DOMAIN = "//embedlog.mall.example";

    private final DomainService domainService;

    public ResponseBodyDomainHander(DomainService domainService) {
        this.domainService = domainService;
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Returning true sends every controller response body through beforeBodyWrite, whatever
        // its type or converter.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        // A null body stays null and no domain lookup is made.
        if (body == null) {
            return null;
        }
        String strBody = null;
        if (body instanceof String) {
            strBody = (String) body;
        } else {
            // A body that fastjson cannot serialise is logged and returned as is, so the response
            // does not fail.
            try {
                strBody = JSONObject.toJSONString(body);
            } catch (Exception e) {
                LOG.warn("convert to json failed, type={}, url={}", body.getClass(), String.valueOf(request.getURI()));
                return body;
            }
        }
        Pair<Boolean, String> pair = processDeadDomain(strBody, RequestLocal.getAppId());
        // When no host was replaced, the original object goes back, so its type and formatting are
        // kept.
        if (!pair.getValue0()) {
            return body;
        }
        // A rewritten non-string body goes back parsed, so its converter writes it as JSON again.
        return body instanceof String ? pair.getValue1() : JSONObject.parse(pair.getValue1());
    }

    private Pair<Boolean, String> processDeadDomain(final String redirectUrl, final Long appId) {
        boolean replaced = false;
        String retUrl = redirectUrl;
        DomainConfigDto domainConfigDto = domainService.getSystemDomain(appId);
        if (retUrl.contains(HOME_DOMAIN)) {
            retUrl = retUrl.replaceAll(HOME_DOMAIN, domainConfigDto.getHomeDomain());
            replaced = true;
        }
        if (retUrl.contains(ACTIVITY_DOMAIN)) {
            // If the configured activity domain equals the old one, the replacement would change
            // nothing, so it is skipped and the flag is left unset.
            if (!ACTIVITY_DOMAIN.equals(domainConfigDto.getActivityDomain())) {
                retUrl = retUrl.replaceAll(ACTIVITY_DOMAIN, domainConfigDto.getActivityDomain());
                replaced = true;
            }
        }
        if (retUrl.contains(TRADE_DOMAIN)) {
            retUrl = retUrl.replaceAll(TRADE_DOMAIN, domainConfigDto.getTradeDomain());
            replaced = true;
        }

        if (retUrl.contains(GOODS_DOMAIN)) {
            retUrl = retUrl.replaceAll(GOODS_DOMAIN, domainConfigDto.getGoodsDomain());
            replaced = true;
        }

        if (retUrl.contains(SECKILL_DOMAIN)) {
            retUrl = retUrl.replaceAll(SECKILL_DOMAIN, domainConfigDto.getSeckillDomain());
            replaced = true;
        }

        if (retUrl.contains(EMBED_DOMAIN)) {
            retUrl = retUrl.replaceAll(EMBED_DOMAIN, domainConfigDto.getEmbedDomain());
            replaced = true;
        }

        if (retUrl.contains(CDN_DOMAIN)) {
            retUrl = retUrl.replaceAll(CDN_DOMAIN, domainConfigDto.getCdnDomain());
            replaced = true;
        }

        // The Boolean is true when at least one block ran its replacement.
        return Pair.with(replaced, retUrl);
    }
}
