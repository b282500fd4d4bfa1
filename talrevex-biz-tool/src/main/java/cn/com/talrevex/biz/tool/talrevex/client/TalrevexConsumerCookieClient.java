/*
 * Reads and writes login cookies that carry an encrypted consumer record made of app id, consumer
 * id, partner user id and creation time. Writers build the record from a ConsumerDto and serialize
 * it to JSON. They encrypt it either with a time-based rolling AES-128 key fetched through
 * kmsClient for the login timestamp, or with Blowfish under a caller-supplied key, and emit it
 * with timestamp, _ac and tokenId cookies. Readers take the encrypted cookie and its timestamp
 * cookie, fetch the rolling key for that same timestamp, then decrypt and parse the record. They
 * accept it only when both the timestamp and the record's own time fall inside the isValidTime
 * window, so the timestamp written at login must come back unchanged because it selects the
 * decryption key.
 */
package cn.com.talrevex.biz.tool.talrevex.client;

import cn.com.talrevex.biz.tool.talrevex.dto.ConsumerCookieDto;
import cn.com.talrevex.consumer.center.api.dto.ConsumerDto;
import cn.com.talrevex.idmaker.service.api.client.kms.KmsClient;
import cn.com.talrevex.idmaker.service.api.dto.kms.TimeBasedRollingKeyDto;
import cn.com.talrevex.idmaker.service.api.enums.kms.KeyTypeEnums;
import cn.com.talrevex.idmaker.service.api.enums.kms.KeyUseTypeEnums;
import cn.com.talrevex.idmaker.service.api.remoteservice.kms.RemoteKmsService;
import cn.com.talrevex.wolf.perf.timeprofile.RequestTool;
import cn.com.talrevex.wolf.utils.BlowfishUtils;
import cn.com.talrevex.wolf.utils.NumberUtils;
import cn.com.talrevex.wolf.utils.SecurityUtils;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps one KmsClient built at construction and no per-request state; requests, responses and
 * domains are passed in on every call.
 */
public class TalrevexConsumerCookieClient {

    // cookie name of encrypted userinfo
    protected static final String CONSUMER_WDATA4_COOKIE = "wdata4";
    // cookie name of encrypted userinfo from commercial
    private static final String COMMERCIAL_CONSUMER_WDATA3_COOKIE = "wdata3";
    // cookie name of encrypted userinfo from lzlj
    private static final String COMMERCIAL_LZLJ_INFO_COOKIE = "lzlj_info";
    //cookie name of encrypted userinfo from yjq
    private static final String CONSUMER_YJQ_INFO_COOKIE = "yjq_info";
    // cookie name of timestamp of user login
    protected static final String LOGIN_TIME_COOKIE = "w_ts";
    //cookie name of timestamp of yjq login
    protected static final String YJQ_LOGIN_TIME_COOKIE = "yjq_ts";
    // cookie name of token id of the user
    protected static final String TOKEN_ID_COOKIE = "tokenId";
    /**
     * Request header name; a non-blank value in this header takes precedence over the server name
     * in getRequestDomain and becomes the cookie domain as given.
     */
    private static final String X_HOST = "xhost";
    // expired time of userinfo from commercial , about 10 years
    private static final int PERIOD_FOR_EVER = 10 * 365 * 24 * 3600;
    // expired time of userinfo, 24 hours = 1 day
    private static final int PERIOD_24HOUR = 24 * 3600;
    /**
     * Used both to look up the rolling key for a timestamp and to encrypt or decrypt with it, so
     * writers and readers must pass the same timestamp to get the same key.
     */
    private final KmsClient kmsClient;

    /**
     * Builds the KmsClient once per instance from the given remote service.
     */
    public TalrevexConsumerCookieClient(RemoteKmsService remoteKmsService) {
        this.kmsClient = new KmsClient(remoteKmsService);
    }

    /**
     * Returns the record from wdata4, or null when the cookie is missing or empty, when w_ts is
     * missing, unparseable or outside the window, or when the decrypted record's own time is
     * outside the window.
     */
    public ConsumerCookieDto getConsumerCookieDto(HttpServletRequest request) {
        String wdata4 = RequestTool.getCookie(request, CONSUMER_WDATA4_COOKIE);
        if(wdata4 == null || wdata4.isEmpty()){
            //return null if no userinfo cookie found
            return null;
        }
        // A missing or non-numeric w_ts becomes -1 here, and -1 is rejected before any key lookup
        // is made.
        long ts = NumberUtils.parseLong(RequestTool.getCookie(request, LOGIN_TIME_COOKIE), -1);
        if(ts == -1 || !isValidTime(ts)){
            //return null if no valid timestamp cookie found
            return null;
        }

        // The key is chosen by the w_ts value rather than by the record's time, because the record
        // is still encrypted at this point.
        TimeBasedRollingKeyDto tbrk = this.getTimeBasedRollingKey(ts);
        String userJson = this.kmsClient.decrypt(wdata4, tbrk);
        // The record's own time is checked separately; for example, a w_ts from one hour ago with
        // a record time from 30 hours ago still yields null.
        ConsumerCookieDto c = JSONObject.parseObject(userJson, ConsumerCookieDto.class);
        if (isValidTime(c.getTime())) {
            return c;
        } else {
            return null;
        }
    }

    /**
     * Same steps as getConsumerCookieDto but for lzlj_info, while still using w_ts, the timestamp
     * cookie shared with wdata4.
     */
    public ConsumerCookieDto getLzljConsumerCookieDto(HttpServletRequest request){
        String lzljInfo = RequestTool.getCookie(request, COMMERCIAL_LZLJ_INFO_COOKIE);
        if(lzljInfo == null || lzljInfo.isEmpty()){
            //return null if no userinfo cookie found
            return null;
        }
        long ts = NumberUtils.parseLong(RequestTool.getCookie(request, LOGIN_TIME_COOKIE), -1);
        if(ts == -1 || !isValidTime(ts)){
            //return null if no valid timestamp cookie found
            return null;
        }

        TimeBasedRollingKeyDto tbrk = this.getTimeBasedRollingKey(ts);
        String userJson = this.kmsClient.decrypt(lzljInfo, tbrk);
        ConsumerCookieDto c = JSONObject.parseObject(userJson, ConsumerCookieDto.class);
        if (isValidTime(c.getTime())) {
            return c;
        } else {
            return null;
        }
    }


    /**
     * Reads yjq_info with its own yjq_ts timestamp, the pair written by
     * injectConsumerInfoIntoCookieForYjq, and applies the same two time checks.
     */
    public ConsumerCookieDto getConsumerCookieDtoForYjq(HttpServletRequest request) {
        String yjqInfo = RequestTool.getCookie(request, CONSUMER_YJQ_INFO_COOKIE);
        if(yjqInfo == null || yjqInfo.isEmpty()){
            //return null if no userinfo cookie found
            return null;
        }
        long ts = NumberUtils.parseLong(RequestTool.getCookie(request, YJQ_LOGIN_TIME_COOKIE), -1);
        if(ts == -1 || !isValidTime(ts)){
            //return null if no valid timestamp cookie found
            return null;
        }

        TimeBasedRollingKeyDto tbrk = this.getTimeBasedRollingKey(ts);
        String userJson = this.kmsClient.decrypt(yjqInfo, tbrk);
        ConsumerCookieDto c = JSONObject.parseObject(userJson, ConsumerCookieDto.class);
        if (isValidTime(c.getTime())) {
            return c;
        } else {
            return null;
        }
    }

    /**
     * 输入用户信息
     */
    public ConsumerCookieDto injectConsumerInfoIntoCookie(ConsumerDto consumer, HttpServletRequest request, HttpServletResponse response, String cookieDomain, String oldConsumerEncryptKey, boolean isFromCommercial){
        // This single value is the record's time, the key selector and the w_ts value; a reader
        // can only find the encryption key if all three stay equal.
        long loginTime = System.currentTimeMillis();
        //from commercial -> valid for about 10 years, else -> valid for 24 hours
        ConsumerCookieDto cookieDto = makeConsumerCookieDto(consumer, loginTime);
        if(isFromCommercial){
            //if it is from commercial, set cookie validation for evermore
            cookieDto.setForEver(true);
        }

        // Serialized after setForEver, so the flag is part of the encrypted payload.
        String userJson = JSONObject.toJSONString(cookieDto);
        String userCookieVal ;
        if(isFromCommercial){
            // The commercial value uses Blowfish under oldConsumerEncryptKey instead of the
            // rolling key and goes into wdata3 rather than wdata4.
            userCookieVal = BlowfishUtils.encryptBlowfish(userJson, oldConsumerEncryptKey);
        }else {
            TimeBasedRollingKeyDto tbrk = this.getTimeBasedRollingKey(loginTime);
            userCookieVal = this.kmsClient.encrypt(userJson, tbrk);
        }

        // A null result means the cookies use cookieDomain. Each cookie below is written in one of
        // two branches that differ only in the domain set.
        String reqDomain = getRequestDomain(request, cookieDomain);
        if (reqDomain != null) {
            // The name depends on the path: wdata3 for commercial, wdata4 otherwise.
            Cookie reqUserCookie = new Cookie(isFromCommercial ? COMMERCIAL_CONSUMER_WDATA3_COOKIE : CONSUMER_WDATA4_COOKIE, userCookieVal);
            reqUserCookie.setHttpOnly(true);
            reqUserCookie.setDomain(reqDomain);
            reqUserCookie.setPath("/");
            if(isFromCommercial){
                // PERIOD_FOR_EVER is 10 × 365 × 24 × 3600 = 315,360,000 seconds, the unit
                // setMaxAge expects.
                reqUserCookie.setMaxAge(PERIOD_FOR_EVER);
            }else {
                // PERIOD_24HOUR is 86,400 seconds, matching the 24-hour lower bound in
                // isValidTime.
                reqUserCookie.setMaxAge(PERIOD_24HOUR);
            }
            response.addCookie(reqUserCookie);
        } else {
            Cookie userCookie = new Cookie(isFromCommercial ? COMMERCIAL_CONSUMER_WDATA3_COOKIE : CONSUMER_WDATA4_COOKIE, userCookieVal);
            userCookie.setHttpOnly(true);
            userCookie.setDomain(cookieDomain);
            userCookie.setPath("/");
            if(isFromCommercial){
                userCookie.setMaxAge(PERIOD_FOR_EVER);
            }else {
                userCookie.setMaxAge(PERIOD_24HOUR);
            }
            response.addCookie(userCookie);
        }
        String loginTimeStr = String.valueOf(loginTime);
        if (reqDomain != null) {
            Cookie reqTsCookie = new Cookie(LOGIN_TIME_COOKIE, loginTimeStr);
            reqTsCookie.setHttpOnly(true);
            reqTsCookie.setDomain(reqDomain);
            reqTsCookie.setPath("/");
            // On the commercial path, w_ts is sent empty with max age 0, which tells the browser
            // to delete any existing w_ts.
            if(isFromCommercial){
                reqTsCookie.setValue("");
                reqTsCookie.setMaxAge(0);
            }else {
                reqTsCookie.setMaxAge(PERIOD_24HOUR);
            }
            response.addCookie(reqTsCookie);
        } else {
            Cookie tsCookie = new Cookie(LOGIN_TIME_COOKIE, loginTimeStr);
            tsCookie.setHttpOnly(true);
            tsCookie.setDomain(cookieDomain);
            tsCookie.setPath("/");
            // In this branch a non-commercial w_ts gets no max age, so the servlet default of a
            // browser-session cookie applies, unlike the 24-hour age in the reqDomain branch.
            if(isFromCommercial) {
                tsCookie.setValue("");
                tsCookie.setMaxAge(0);
            }
            response.addCookie(tsCookie);
        }

        // _ac holds {"aid":…,"cid":…} as Base64, which is encoded but not encrypted; getBytes uses
        // the platform default charset.
        JSONObject aidCidObject = new JSONObject();
        aidCidObject.put("aid", consumer.getAppId());
        aidCidObject.put("cid", consumer.getId());
        String aidCidValue = SecurityUtils.encode2StringByBase64(aidCidObject.toJSONString().getBytes());
        if (reqDomain != null) {
            Cookie reqAcCookie = new Cookie("_ac", aidCidValue);
            reqAcCookie.setHttpOnly(true);
            reqAcCookie.setDomain(reqDomain);
            reqAcCookie.setPath("/");
            // _ac gets an explicit max age only on the commercial path; otherwise it is a session
            // cookie.
            if(isFromCommercial) {
                reqAcCookie.setMaxAge(PERIOD_FOR_EVER);
            }
            response.addCookie(reqAcCookie);
        } else {
            Cookie acCookie = new Cookie("_ac", aidCidValue);
            acCookie.setHttpOnly(true);
            acCookie.setDomain(cookieDomain);
            acCookie.setPath("/");
            if(isFromCommercial){
                acCookie.setMaxAge(PERIOD_FOR_EVER);
            }
            response.addCookie(acCookie);
        }

        // tokenId is the MD5 of the encrypted cookie value, so it changes whenever that value
        // changes. Unlike the other cookies, it is not marked HttpOnly.
        String tokenId = SecurityUtils.encode2StringByMd5(userCookieVal);
        if (reqDomain != null) {
            Cookie reqTokenIdCookie = new Cookie(TOKEN_ID_COOKIE, tokenId);
            reqTokenIdCookie.setDomain(reqDomain);
            reqTokenIdCookie.setPath("/");
            if(isFromCommercial){
                reqTokenIdCookie.setMaxAge(PERIOD_FOR_EVER);
            }
            response.addCookie(reqTokenIdCookie);
        } else {
            Cookie tokenIdCookie = new Cookie(TOKEN_ID_COOKIE, tokenId);
            tokenIdCookie.setDomain(cookieDomain);
            tokenIdCookie.setPath("/");
            if(isFromCommercial){
                tokenIdCookie.setMaxAge(PERIOD_FOR_EVER);
            }
            response.addCookie(tokenIdCookie);
        }
        // The new tokenId cookie only appears in the next request, so it is also stored as a
        // request attribute for code running later in this request.
        request.setAttribute("c_tokenId", tokenId);

        // A non-commercial login writes wdata3 as well, so it emits both wdata4 and wdata3 under
        // the same domain choice.
        if(!isFromCommercial){
            if (reqDomain != null) {
                injectOldWdata3Cookie(userJson, response, reqDomain, oldConsumerEncryptKey);
            } else {
                injectOldWdata3Cookie(userJson, response, cookieDomain, oldConsumerEncryptKey);
            }
        }

        return cookieDto;
    }


    /**
     * 输入用户信息
     */
    public ConsumerCookieDto injectConsumerInfoIntoCookie(ConsumerDto consumer, HttpServletRequest request,
                                                          HttpServletResponse response, String cookieDomain,
                                                          String oldConsumerEncryptKey, boolean isFromCommercial, Integer isMultiApp){
        // Same flow as the six-argument overload, with one added step: an lzlj_info copy of the
        // encrypted value when isMultiApp is 1.
        long loginTime = System.currentTimeMillis();
        //from commercial -> valid for about 10 years, else -> valid for 24 hours
        ConsumerCookieDto cookieDto = makeConsumerCookieDto(consumer, loginTime);
        if(isFromCommercial){
            //if it is from commercial, set cookie validation for evermore
            cookieDto.setForEver(true);
        }

        String userJson = JSONObject.toJSONString(cookieDto);
        String userCookieVal ;
        if(isFromCommercial){
            userCookieVal = BlowfishUtils.encryptBlowfish(userJson, oldConsumerEncryptKey);
        }else {
            TimeBasedRollingKeyDto tbrk = this.getTimeBasedRollingKey(loginTime);
            userCookieVal = this.kmsClient.encrypt(userJson, tbrk);
        }

        String reqDomain = getRequestDomain(request, cookieDomain);
        if (reqDomain != null) {
            Cookie reqUserCookie = new Cookie(isFromCommercial ? COMMERCIAL_CONSUMER_WDATA3_COOKIE : CONSUMER_WDATA4_COOKIE, userCookieVal);
            reqUserCookie.setHttpOnly(true);
            reqUserCookie.setDomain(reqDomain);
            reqUserCookie.setPath("/");
            if(isFromCommercial){
                reqUserCookie.setMaxAge(PERIOD_FOR_EVER);
            }else {
                reqUserCookie.setMaxAge(PERIOD_24HOUR);
            }
            response.addCookie(reqUserCookie);
        } else {
            Cookie userCookie = new Cookie(isFromCommercial ? COMMERCIAL_CONSUMER_WDATA3_COOKIE : CONSUMER_WDATA4_COOKIE, userCookieVal);
            userCookie.setHttpOnly(true);
            userCookie.setDomain(cookieDomain);
            userCookie.setPath("/");
            if(isFromCommercial){
                userCookie.setMaxAge(PERIOD_FOR_EVER);
            }else {
                userCookie.setMaxAge(PERIOD_24HOUR);
            }
            response.addCookie(userCookie);
        }
        // When isMultiApp is 1, the same userCookieVal is written under lzlj_info with a 24-hour
        // max age on both paths. It is read back by getLzljConsumerCookieDto and getLzljUserInfo
        // together with w_ts.
        if(isMultiApp == 1){
            if (reqDomain != null) {
                Cookie reqUserCookie = new Cookie(COMMERCIAL_LZLJ_INFO_COOKIE, userCookieVal);
                reqUserCookie.setHttpOnly(true);
                reqUserCookie.setDomain(reqDomain);
                reqUserCookie.setPath("/");
                reqUserCookie.setMaxAge(PERIOD_24HOUR);
                response.addCookie(reqUserCookie);
            } else {
                Cookie userCookie = new Cookie(COMMERCIAL_LZLJ_INFO_COOKIE, userCookieVal);
                userCookie.setHttpOnly(true);
                userCookie.setDomain(cookieDomain);
                userCookie.setPath("/");
                userCookie.setMaxAge(PERIOD_24HOUR);
                response.addCookie(userCookie);
            }

        }

        String loginTimeStr = String.valueOf(loginTime);
        if (reqDomain != null) {
            Cookie reqTsCookie = new Cookie(LOGIN_TIME_COOKIE, loginTimeStr);
            reqTsCookie.setHttpOnly(true);
            reqTsCookie.setDomain(reqDomain);
            reqTsCookie.setPath("/");
            if(isFromCommercial){
                reqTsCookie.setValue("");
                reqTsCookie.setMaxAge(0);
            }else {
                reqTsCookie.setMaxAge(PERIOD_24HOUR);
            }
            response.addCookie(reqTsCookie);
        } else {
            Cookie tsCookie = new Cookie(LOGIN_TIME_COOKIE, loginTimeStr);
            tsCookie.setHttpOnly(true);
            tsCookie.setDomain(cookieDomain);
            tsCookie.setPath("/");
            if(isFromCommercial) {
                tsCookie.setValue("");
                tsCookie.setMaxAge(0);
            }
            response.addCookie(tsCookie);
        }

        JSONObject aidCidObject = new JSONObject();
        aidCidObject.put("aid", consumer.getAppId());
        aidCidObject.put("cid", consumer.getId());
        String aidCidValue = SecurityUtils.encode2StringByBase64(aidCidObject.toJSONString().getBytes());
        if (reqDomain != null) {
            Cookie reqAcCookie = new Cookie("_ac", aidCidValue);
            reqAcCookie.setHttpOnly(true);
            reqAcCookie.setDomain(reqDomain);
            reqAcCookie.setPath("/");
            if(isFromCommercial) {
                reqAcCookie.setMaxAge(PERIOD_FOR_EVER);
            }
            response.addCookie(reqAcCookie);
        } else {
            Cookie acCookie = new Cookie("_ac", aidCidValue);
            acCookie.setHttpOnly(true);
            acCookie.setDomain(cookieDomain);
            acCookie.setPath("/");
            if(isFromCommercial){
                acCookie.setMaxAge(PERIOD_FOR_EVER);
            }
            response.addCookie(acCookie);
        }

        String tokenId = SecurityUtils.encode2StringByMd5(userCookieVal);
        if (reqDomain != null) {
            Cookie reqTokenIdCookie = new Cookie(TOKEN_ID_COOKIE, tokenId);
            reqTokenIdCookie.setDomain(reqDomain);
            reqTokenIdCookie.setPath("/");
            if(isFromCommercial){
                reqTokenIdCookie.setMaxAge(PERIOD_FOR_EVER);
            }
            response.addCookie(reqTokenIdCookie);
        } else {
            Cookie tokenIdCookie = new Cookie(TOKEN_ID_COOKIE, tokenId);
            tokenIdCookie.setDomain(cookieDomain);
            tokenIdCookie.setPath("/");
            if(isFromCommercial){
                tokenIdCookie.setMaxAge(PERIOD_FOR_EVER);
            }
            response.addCookie(tokenIdCookie);
        }
        request.setAttribute("c_tokenId", tokenId);

        // Non-commercial path only: also write the Blowfish-encrypted wdata3 cookie beside wdata4.
        if(!isFromCommercial){ //兜底写老的cookie
            if (reqDomain != null) {
                injectOldWdata3Cookie(userJson, response, reqDomain, oldConsumerEncryptKey);
            } else {
                injectOldWdata3Cookie(userJson, response, cookieDomain, oldConsumerEncryptKey);
            }
        }

        return cookieDto;
    }

    /**
     * Reads the same two cookies and applies the same checks as getLzljConsumerCookieDto,
     * returning null in the same cases.
     */
    public ConsumerCookieDto getLzljUserInfo(HttpServletRequest request) {
        String lzljInfo = RequestTool.getCookie(request, COMMERCIAL_LZLJ_INFO_COOKIE);
        if (lzljInfo == null || lzljInfo.isEmpty()) {
            //return null if no userinfo cookie found
            return null;
        }
        long ts = NumberUtils.parseLong(RequestTool.getCookie(request, LOGIN_TIME_COOKIE), -1);
        if (ts == -1 || !isValidTime(ts)) {
            //return null if no valid timestamp cookie found
            return null;
        }

        TimeBasedRollingKeyDto tbrk = this.getTimeBasedRollingKey(ts);
        String userJson = this.kmsClient.decrypt(lzljInfo, tbrk);
        ConsumerCookieDto c = JSONObject.parseObject(userJson, ConsumerCookieDto.class);
        if (isValidTime(c.getTime())) {
            return c;
        } else {
            return null;
        }
    }

    public String getRequestDomain(HttpServletRequest request, String cookieDomain) {
        String domainName = request.getServerName();
        if (StringUtils.isNotBlank(request.getHeader(X_HOST))) {
            return request.getHeader(X_HOST);
        }

        if (domainName != null && !"".equals(domainName)) {
            if (domainName.contains(cookieDomain)) {
                return null;
            } else if (domainName.contains("alpha-host.example")) {
                return "alpha-host.example";
            } else if (domainName.contains("beta-host.example")) {
                return "beta-host.example";
            } else
                return domainName;
        } else {
            return null;
        }
    }

    /**
     * writes the legacy wdata3 cookie, encrypted with the old consumer key
     */
    @Deprecated
    private void injectOldWdata3Cookie(String userJson, HttpServletResponse response, String cookieDomain, String oldConsumerEncryptKey) {
        // Encrypts with Blowfish under oldConsumerEncryptKey and sets no HttpOnly flag and no max
        // age, so the result is a session cookie on the given domain.
        String wdata3 = BlowfishUtils.encryptBlowfish(userJson, oldConsumerEncryptKey);
        Cookie wdata3Cookie = new Cookie(COMMERCIAL_CONSUMER_WDATA3_COOKIE, wdata3);
        wdata3Cookie.setDomain(cookieDomain);
        wdata3Cookie.setPath("/");
        response.addCookie(wdata3Cookie);
    }

    /**
     * Accepts times strictly between now minus 86,400,000 ms and now plus 300,000 ms, allowing 5
     * minutes ahead of this server's clock. With now = 1,000,000,000,000 it accepts
     * 999,913,600,001 through 1,000,000,299,999.
     */
    private boolean isValidTime(long loginTime) {
        // user cookie only be valid within the nearest 24 hours
        long now = System.currentTimeMillis();
        return loginTime > (now - 24 * 3600 * 1000) && loginTime < (now + 5 * 60 * 1000);
    }

    /**
     * Always asks for the COOKIE use type and an AES_128 key, so encryption and decryption called
     * with the same timestamp get the same key.
     */
    private TimeBasedRollingKeyDto getTimeBasedRollingKey(long ts){
        return this.kmsClient.getCachedTimeBasedRollingKey(
                KeyUseTypeEnums.COOKIE, KeyTypeEnums.AES_128, ts);
    }

    /**
     * Validates the three identifiers that every record must carry and copies the consumer's id
     * into cid.
     */
    private ConsumerCookieDto makeConsumerCookieDto(ConsumerDto consumerDto, long loginTime){
        if(consumerDto.getAppId() == null){
            throw new IllegalArgumentException("consumer's appId must not be null");
        }
        if(consumerDto.getId() == null){
            throw new IllegalArgumentException("consumer's id must not be null");
        }
        if(consumerDto.getPartnerUserId() == null){
            throw new IllegalArgumentException("consumer's partnerUserId must not be null");
        }

        // The time field set here is what the readers check with isValidTime after decrypting.
        ConsumerCookieDto cookieDto = new ConsumerCookieDto();
        cookieDto.setAppId(consumerDto.getAppId());
        cookieDto.setCid(consumerDto.getId());
        cookieDto.setPartnerUserId(consumerDto.getPartnerUserId());
        //output cookie creation time
        cookieDto.setTime(loginTime);
        return cookieDto;
    }

    /**
     * 输入用户信息， 用于yjq登录流程
     */
    public ConsumerCookieDto injectConsumerInfoIntoCookieForYjq(ConsumerDto consumer, HttpServletRequest request,
                                                                HttpServletResponse response, String cookieDomain,
                                                                String oldConsumerEncryptKey) {
        // Writes only yjq_info and yjq_ts, always with the rolling key. It sets no forEver flag,
        // no _ac or tokenId cookies and no legacy wdata3, and gives no max age, so both are
        // session cookies.
        long loginTime = System.currentTimeMillis();
        ConsumerCookieDto cookieDto = makeConsumerCookieDto(consumer, loginTime);

        String userJson = JSONObject.toJSONString(cookieDto);
        TimeBasedRollingKeyDto tbrk = this.getTimeBasedRollingKey(loginTime);
        // The ciphertext depends on the key for loginTime, so the yjq_ts written below must carry
        // that same value for getConsumerCookieDtoForYjq to decrypt it.
        String userCookieVal = this.kmsClient.encrypt(userJson, tbrk);

        String reqDomain = getRequestDomain(request, cookieDomain);
        if (reqDomain != null) {
            Cookie reqUserCookie = new Cookie(CONSUMER_YJQ_INFO_COOKIE, userCookieVal);
            reqUserCookie.setHttpOnly(true);
            reqUserCookie.setDomain(reqDomain);
            reqUserCookie.setPath("/");
            response.addCookie(reqUserCookie);
        } else {
            Cookie userCookie = new Cookie(CONSUMER_YJQ_INFO_COOKIE, userCookieVal);
            userCookie.setHttpOnly(true);
            userCookie.setDomain(cookieDomain);
            userCookie.setPath("/");
            response.addCookie(userCookie);
        }

        // yjq_ts, not w_ts, is the timestamp that getConsumerCookieDtoForYjq reads back for this
        // flow.
        String loginTimeStr = String.valueOf(loginTime);
        if (reqDomain != null) {
            Cookie reqTsCookie = new Cookie(YJQ_LOGIN_TIME_COOKIE, loginTimeStr);
            reqTsCookie.setHttpOnly(true);
            reqTsCookie.setDomain(reqDomain);
            reqTsCookie.setPath("/");
            response.addCookie(reqTsCookie);
        } else {
            Cookie tsCookie = new Cookie(YJQ_LOGIN_TIME_COOKIE, loginTimeStr);
            tsCookie.setHttpOnly(true);
            tsCookie.setDomain(cookieDomain);
            tsCookie.setPath("/");
            response.addCookie(tsCookie);
        }
        return cookieDto;
    }

}
