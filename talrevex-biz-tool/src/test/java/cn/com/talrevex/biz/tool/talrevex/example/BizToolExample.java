/*
 * Prints what the biz-tool library does, using mock servlet objects and MockMvc instead of a
 * server. It writes a consumer's login cookies, reads them back three ways and shows a stale
 * login. It then runs a controller reply through ResponseBodyDomainHander for app 1 and prints
 * sample results of DateUtil, RuleSceneEnum and GenePetGroupFoodParam. The reply step depends on
 * RequestLocal holding the app id while the request runs.
 */
package cn.com.talrevex.biz.tool.talrevex.example;

import cn.com.talrevex.biz.tool.talrevex.client.DateUtil;
import cn.com.talrevex.biz.tool.talrevex.client.RequestLocal;
import cn.com.talrevex.biz.tool.talrevex.client.TalrevexConsumerCookieClient;
import cn.com.talrevex.biz.tool.talrevex.component.domain.DomainService;
import cn.com.talrevex.biz.tool.talrevex.component.domain.ResponseBodyDomainHander;
import cn.com.talrevex.biz.tool.talrevex.enums.anticheat.RuleSceneEnum;
import cn.com.talrevex.biz.tool.talrevex.mq.signcenter.GenePetGroupFoodParam;
import cn.com.talrevex.consumer.center.api.dto.ConsumerDto;
import cn.com.talrevex.developer.center.api.domain.dto.DomainConfigDto;
import cn.com.talrevex.idmaker.service.api.remoteservice.kms.RemoteKmsServiceImpl;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import javax.servlet.http.Cookie;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * What the biz-tool library does with a consumer's login, a controller reply and a few values.
 */
public class BizToolExample {

    public static void main(String[] args) throws Exception {
        TalrevexConsumerCookieClient client = new TalrevexConsumerCookieClient(new RemoteKmsServiceImpl());
        ConsumerDto consumer = new ConsumerDto();
        consumer.setId(1001L);
        consumer.setAppId(1L);
        consumer.setPartnerUserId("user-1001");

        System.out.println("== login cookies of consumer 1001 (app 1), domain mall.example");
        MockHttpServletResponse login = new MockHttpServletResponse();
        // Writes the login cookies for domain mall.example into this response, then prints every
        // cookie as name=value.
        client.injectConsumerInfoIntoCookie(consumer, request(), login, "mall.example", "old-consumer-key", false, 1);
        for (Cookie c : login.getCookies()) {
            System.out.println("  " + c.getName() + "=" + c.getValue());
        }
        // Each read builds a fresh request from the response's cookies; the yjq login uses its own
        // response and is read back only with its own reader.
        System.out.println("read back (wdata4):    " + JSONObject.toJSONString(client.getConsumerCookieDto(request(login.getCookies()))));
        System.out.println("read back (lzlj_info): " + JSONObject.toJSONString(client.getLzljConsumerCookieDto(request(login.getCookies()))));
        MockHttpServletResponse yjq = new MockHttpServletResponse();
        client.injectConsumerInfoIntoCookieForYjq(consumer, request(), yjq, "mall.example", "old-consumer-key");
        System.out.println("read back (yjq_info):  " + JSONObject.toJSONString(client.getConsumerCookieDtoForYjq(request(yjq.getCookies()))));
        // The w_ts value is 25 * 3600 * 1000 = 90,000,000 ms before now; BizToolTest expects this
        // pairing of a valid wdata4 cookie and an old w_ts to read back as null.
        Cookie oldTs = new Cookie("w_ts", String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L));
        System.out.println("login 25 hours old:    " + client.getConsumerCookieDto(request(login.getCookie("wdata4"), oldTs)));

        System.out.println("== reply of /page for app 1, through ResponseBodyDomainHander");
        // The lookup gives app N the home host //home.appN.example and the goods host
        // //goods.appN.example, so both links of PAGE point at hosts that get a per-app value
        // here.
        DomainService domains = appId -> {
            DomainConfigDto d = new DomainConfigDto();
            d.setHomeDomain("//home.app" + appId + ".example");
            d.setGoodsDomain("//goods.app" + appId + ".example");
            return d;
        };
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new PageController())
                .setControllerAdvice(new ResponseBodyDomainHander(domains)).build();
        // MockMvc serves the request on this thread, so the advice sees app 1; clearing it
        // afterwards keeps the id from staying on the thread.
        RequestLocal.setAppId(1L);
        System.out.println("  controller wrote: " + PageController.PAGE);
        System.out.println("  client received:  " + mvc.perform(MockMvcRequestBuilders.get("/page")).andReturn().getResponse().getContentAsString());
        RequestLocal.setAppId(null);

        // 10 Feb 2024 falls in a leap-year February, so the month ends on the 29th; BizToolTest
        // expects its week to end on Sunday 11 Feb.
        LocalDate day = LocalDate.of(2024, 2, 10);
        System.out.println("== DateUtil: " + day + " -> last day of month " + DateUtil.getLastDayOfMonth(day)
                + ", last day of week " + DateUtil.getLastDayOfWeek(day));
        System.out.println("== RuleSceneEnum.getByType: 1 -> " + RuleSceneEnum.getByType(1) + " (" + RuleSceneEnum.getByType(1).getDesc()
                + "), 7 -> " + RuleSceneEnum.getByType(7));
        GenePetGroupFoodParam param = new GenePetGroupFoodParam();
        param.setCosumerId("1001");
        param.setFromType(2);
        // The encoded bytes are printed as UTF-8 text, then decoded back to show that both fields
        // survive the round trip.
        byte[] message = GenePetGroupFoodParam.encode(param);
        GenePetGroupFoodParam decoded = GenePetGroupFoodParam.decode(message);
        System.out.println("== GenePetGroupFoodParam: encoded " + new String(message, StandardCharsets.UTF_8)
                + ", decoded cosumerId=" + decoded.getCosumerId() + " fromType=" + decoded.getFromType());
    }

    /**
     * Requests carry the server name activity.m.mall.example and set cookies only when some are
     * passed.
     */
    private static MockHttpServletRequest request(Cookie... cookies) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/login");
        request.setServerName("activity.m.mall.example");
        if (cookies.length > 0) {
            request.setCookies(cookies);
        }
        return request;
    }

    @RestController
    public static class PageController {

        /**
         * One https link and one protocol-relative link, so the printout shows how each form is
         * treated.
         */
        static final String PAGE = "<a href=\"https://home.m.mall.example/index\">home</a> <a href=\"//goods.m.mall.example/item/7\">item</a>";

        @GetMapping("/page")
        public String page() {
            return PAGE;
        }
    }
}
