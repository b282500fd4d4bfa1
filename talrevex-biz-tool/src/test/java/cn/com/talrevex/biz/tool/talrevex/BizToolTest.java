/*
 * Checks the biz-tool library against mock servlet objects. Login cookies from
 * TalrevexConsumerCookieClient must read back through three readers and be refused when stale or
 * missing. ResponseBodyDomainHander must rewrite reply hosts for the app held in RequestLocal.
 * DateUtil, RuleSceneEnum and GenePetGroupFoodParam must give the expected values. The reply test
 * sets RequestLocal before its requests, and each test clears it afterwards.
 */
package cn.com.talrevex.biz.tool.talrevex;

import cn.com.talrevex.biz.tool.talrevex.client.DateUtil;
import cn.com.talrevex.biz.tool.talrevex.client.RequestLocal;
import cn.com.talrevex.biz.tool.talrevex.client.TalrevexConsumerCookieClient;
import cn.com.talrevex.biz.tool.talrevex.component.domain.ResponseBodyDomainHander;
import cn.com.talrevex.biz.tool.talrevex.dto.ConsumerCookieDto;
import cn.com.talrevex.biz.tool.talrevex.enums.anticheat.RuleSceneEnum;
import cn.com.talrevex.biz.tool.talrevex.mq.signcenter.GenePetGroupFoodParam;
import cn.com.talrevex.consumer.center.api.dto.ConsumerDto;
import cn.com.talrevex.developer.center.api.domain.dto.DomainConfigDto;
import cn.com.talrevex.idmaker.service.api.remoteservice.kms.RemoteKmsServiceImpl;

import java.time.LocalDate;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

class BizToolTest {

    private final TalrevexConsumerCookieClient client = new TalrevexConsumerCookieClient(new RemoteKmsServiceImpl());

    /**
     * RequestLocal is per thread, so an app id left here would reach the next test run on this
     * thread; null removes it.
     */
    @AfterEach
    void clearRequestLocal() {
        RequestLocal.setAppId(null);
    }

    @Test
    void loginCookiesAreReadBackAndAnOldLoginIsRefused() {
        ConsumerDto consumer = new ConsumerDto();
        consumer.setId(7L);
        consumer.setAppId(3L);
        consumer.setPartnerUserId("p-7");
        MockHttpServletResponse login = new MockHttpServletResponse();
        // The yjq login goes into its own response so its cookies are read apart from the main
        // login's.
        client.injectConsumerInfoIntoCookie(consumer, request(), login, "mall.example", "old-key", false, 1);
        MockHttpServletResponse yjq = new MockHttpServletResponse();
        client.injectConsumerInfoIntoCookieForYjq(consumer, request(), yjq, "mall.example", "old-key");

        // The first two readers take the main login's cookies and the third takes the yjq cookies;
        // all must recover cid 7, app 3 and p-7.
        for (ConsumerCookieDto read : new ConsumerCookieDto[] {client.getConsumerCookieDto(request(login.getCookies())),
                client.getLzljConsumerCookieDto(request(login.getCookies())), client.getConsumerCookieDtoForYjq(request(yjq.getCookies()))}) {
            assertThat(read.getCid()).isEqualTo(7L);
            assertThat(read.getAppId()).isEqualTo(3L);
            assertThat(read.getPartnerUserId()).isEqualTo("p-7");
        }
        assertThat(login.getCookie("w_ts").getDomain()).isEqualTo("mall.example");
        // 25 * 3600 * 1000 = 90,000,000 ms, so this w_ts is 25 hours old; even with a valid wdata4
        // cookie the login must be refused.
        Cookie oldTs = new Cookie("w_ts", String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L));
        assertThat(client.getConsumerCookieDto(request(login.getCookie("wdata4"), oldTs))).isNull();
        // A request with no cookies must read as null, not throw.
        assertThat(client.getConsumerCookieDto(request())).isNull();
    }

    @Test
    void replyHostsAreRewrittenForTheRequestApp() throws Exception {
        // App N gets the home host //home.appN.example but keeps the default activity host, so
        // only home links should change.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new PageController()).setControllerAdvice(new ResponseBodyDomainHander(appId -> {
            DomainConfigDto d = new DomainConfigDto();
            d.setHomeDomain("//home.app" + appId + ".example");
            d.setActivityDomain("//activity.m.mall.example");
            return d;
        })).build();
        RequestLocal.setAppId(5L);
        mvc.perform(get("/home")).andExpect(content().string("https://home.app5.example/a"));
        // An app that keeps the default activity host gets the reply as it was written.
        mvc.perform(get("/activity")).andExpect(content().string("//activity.m.mall.example/b"));
        // An object reply stays a JSON object once its hosts are rewritten.
        mvc.perform(get("/link")).andExpect(content().string("{\"url\":\"https://home.app5.example/c\"}"));
    }

    @Test
    void datesScenesAndMessages() {
        // 2024 is a leap year, so February ends on the 29th; 10 Feb 2024 is a Saturday whose week
        // ends on Sunday 11 Feb, and a Sunday maps to itself.
        assertThat(DateUtil.getLastDayOfMonth(LocalDate.of(2024, 2, 10))).isEqualTo(LocalDate.of(2024, 2, 29));
        assertThat(DateUtil.getLastDayOfWeek(LocalDate.of(2024, 2, 10))).isEqualTo(LocalDate.of(2024, 2, 11));
        assertThat(DateUtil.getLastDayOfWeek(LocalDate.of(2024, 2, 11))).isEqualTo(LocalDate.of(2024, 2, 11));
        assertThat(RuleSceneEnum.getByType(1)).isEqualTo(RuleSceneEnum.TRADE);
        assertThat(RuleSceneEnum.getByType(9)).isNull();
        GenePetGroupFoodParam param = new GenePetGroupFoodParam();
        param.setCosumerId("42");
        param.setFromType(2);
        // Both fields must survive encode then decode; an empty message must decode to null.
        GenePetGroupFoodParam decoded = GenePetGroupFoodParam.decode(GenePetGroupFoodParam.encode(param));
        assertThat(decoded.getCosumerId()).isEqualTo("42");
        assertThat(decoded.getFromType()).isEqualTo(2);
        assertThat(GenePetGroupFoodParam.decode(new byte[0])).isNull();
    }

    /**
     * The server name is activity.m.mall.example; cookies are set only when some are passed.
     */
    private static MockHttpServletRequest request(Cookie... cookies) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.setServerName("activity.m.mall.example");
        if (cookies.length > 0) {
            request.setCookies(cookies);
        }
        return request;
    }

    @RestController
    static class PageController {

        @GetMapping("/home")
        String home() {
            return "https://home.m.mall.example/a";
        }

        @GetMapping("/activity")
        String activity() {
            return "//activity.m.mall.example/b";
        }

        @GetMapping("/link")
        Map<String, String> link() {
            return Map.of("url", "https://home.m.mall.example/c");
        }
    }
}
