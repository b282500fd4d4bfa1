/*
 * Builds a coupon listing message for the bank's service, signs and encrypts it, and sends it
 * asynchronously through a pooled HTTP client. pushCouponMessage checks the appId with CgbBankApi
 * first. It then nests getHeadJson's result under Header and the PushCouponRequest from
 * getPushCouponRequest under Body. The plaintext is signed with SM2 and encrypted with a fresh
 * random SM4 key, and that key is itself SM2-encrypted into a request header. A callback reuses
 * the same SM4 key to decrypt the reply and then checks the reply's signature, and it only logs
 * the results.
 */
package cn.com.talrevex.remoteimpl.cgb;

import cn.com.talrevex.biz.credits.CgbBankApi;
import cn.com.talrevex.constant.CgbBankConfig;
import cn.com.talrevex.service.HttpAsyncClientPool;
import cn.com.talrevex.thirdparty.api.cgb.RemoteCgbPushService;
import cn.com.talrevex.thirdparty.dto.cgb.PushCouponDto;
import cn.com.talrevex.thirdparty.dto.cgb.PushCouponRequest;
import cn.com.talrevex.thirdparty.dto.cgb.SvcInfo;
import cn.com.talrevex.thirdparty.dto.cgb.TermInfo;
import cn.com.talrevex.thirdparty.dto.cgb.TranInfo;
import cn.com.talrevex.tool.cgb.CgbSign;
import cn.com.talrevex.tool.cgb.MD5;
import cn.com.talrevex.tool.cgb.SM4Util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteCgbPushServiceImpl implements RemoteCgbPushService{

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteCgbPushServiceImpl.class);

    /**
     * Injected collaborators: the pool performs the HTTP send, the config supplies the target URL,
     * and the bank API decides whether an appId takes part.
     */
    @Autowired
    private HttpAsyncClientPool httpAsyncClientPool;
    @Autowired
    private CgbBankConfig cgbBankConfig;
    @Autowired
    private CgbBankApi cgbBankApi;

    /**
     * These key names are only passed to CgbSign and MD5. The merchant private key signs outgoing
     * data, and the guangfa public key encrypts the SM4 key and verifies replies.
     */
    private static String merchantPriKey = "talrevex.pvk";
    private static String merchantPubKey = "talrevex.puk";
    private static String guangfaPubKey = "guangfa.puk";
    private static String encoding = "UTF-8";
    private static String contentType = "application/json";

    /**
     * 将上架的优惠券信息签名、加密后异步推送给广发银行
     */
    @Override
    public void pushCouponMessage(Long appId,List<PushCouponDto> pushCouponDtos) {
        LOGGER.info("广发中心上架优惠券推送-开始, appId={}",appId);
        // Apps that the bank API does not recognise get no push; the method returns before
        // building anything.
        if (!cgbBankApi.isCgbBank(appId)) {
            return;
        }
        // Declared outside the try so that the catch can still log the target URL when a later
        // step fails.
        String httpUrl = null;
        try {
            httpUrl = cgbBankConfig.getHttpUrl();
            HttpPost http = new HttpPost(httpUrl);
            PushCouponRequest pushCouponRequest = getPushCouponRequest(pushCouponDtos);
            // toJSON turns the request bean into a JSONObject so it can sit under Body, and the
            // sent text has the shape {"Header":{...},"Body":{...}}.
            JSONObject pushCouponJson = (JSONObject)JSONObject.toJSON(pushCouponRequest);
            JSONObject headerJsonObject = new JSONObject();
            headerJsonObject.put("Header", getHeadJson());
            JSONObject bodyJsonObject = new JSONObject();
            bodyJsonObject.put("Body", pushCouponJson);
            JSONObject allJsonObject = new JSONObject();
            allJsonObject.putAll(headerJsonObject);
            allJsonObject.putAll(bodyJsonObject);
            String dataStr = allJsonObject.toJSONString();

            LOGGER.info("广发中心上架优惠券推送,报文原文={}", dataStr);

            // The signature is computed over the plaintext JSON, not over the encrypted text.
            String signature = CgbSign.sign(dataStr, merchantPriKey, encoding);
            String certId = MD5.getMD5(merchantPubKey);
            //创建16位密钥
            String verifyChars = "123457890abcdefghijklmnopqrstuvwxyz";
            // Picks 16 characters from verifyChars, with indexes in 0 to its length, using
            // SecureRandom, then upper-cases them. All characters are ASCII, so getBytes yields
            // exactly 16 bytes.
            String encryptKey = RandomStringUtils.random(16, 0, verifyChars.length(), false, false,
                    verifyChars.toCharArray(), new SecureRandom()).toUpperCase();
            //加密报文
            byte[] encryptBytes = SM4Util.encryptCBC(dataStr.getBytes(encoding), encryptKey.getBytes(), encryptKey.getBytes());
            //Base64编码
            String reqEncrypStr = Base64.getEncoder().encodeToString(encryptBytes);
            LOGGER.info("广发中心上架优惠券推送,报文加密结果={}", reqEncrypStr);
            //加密SM4Key
            String encryptedKey = CgbSign.sm2EncryptString(encryptKey, guangfaPubKey, encoding);
            http.addHeader("signature", signature);
            http.addHeader("signType", "SM2");
            http.addHeader("encryptType", "SM4");
            http.addHeader("encryptKey", encryptedKey);
            http.addHeader("certId", certId);
            // The entity carries the Base64 ciphertext string and not the JSON.
            StringEntity stringEntity = new StringEntity(reqEncrypStr, contentType, encoding);
            http.setEntity(stringEntity);
            // submit returns without waiting, and the caller never learns the outcome. The reply
            // is handled only in this callback, with the request keyed by the appId string.
            httpAsyncClientPool.submit(appId.toString(), http, new FutureCallback<HttpResponse>() {
                @Override
                public void completed(final HttpResponse response) {
                    try {
                        LOGGER.info("广发中心上架优惠券推送-通知成功,statusCode={}", response.getStatusLine().getStatusCode());
                        String result = EntityUtils.toString(response.getEntity());
                        LOGGER.info("广发中心上架优惠券推送-通知成功。返回报文结果={}", result);
                        // The reply body is treated as Base64 SM4 ciphertext under the same key
                        // and IV that the enclosing method generated.
                        byte[] decryptBytes = SM4Util.decryptCBC(Base64.getDecoder().decode(result), encryptKey.getBytes(), encryptKey.getBytes());
                        String respStr = new String(decryptBytes, encoding);
                        LOGGER.info("广发中心上架优惠券推送-通知成功。返回报文解密结果={}", respStr);
                        // If the reply has no signature header, indexing the empty array throws
                        // and the catch below logs it.
                        String respSignature = response.getHeaders("signature")[0].getValue();
                        LOGGER.info("广发中心上架优惠券推送-通知成功。返回签名signature={}", respSignature);
                        // The verification result is only logged; a false value does not change
                        // control flow.
                        boolean veryfyResult = CgbSign.veryfySign(respStr, respSignature, guangfaPubKey, encoding);
                        LOGGER.info("广发中心上架优惠券推送-通知成功。返回报文验签结果={}", veryfyResult);
                    } catch (Exception e) {
                        LOGGER.error("广发中心上架优惠券推送-通知成功。处理返回数据异常", e);
                    }
                }
                @Override
                public void failed(final Exception ex) {
                    LOGGER.info("广发中心上架优惠券推送-通知失败", ex);
                }
                @Override
                public void cancelled() {
                    LOGGER.info("广发中心上架优惠券推送-通知取消");
                }
            }, null);
        } catch (Exception e) {
            // Any failure while building or submitting ends here and is logged at info level
            // without being rethrown. This includes a null coupon list, which fails at size().
            LOGGER.info("广发中心上架优惠券推送异常, 请求路径={}", httpUrl, e);
        }
    }



    private JSONObject getHeadJson(){
        JSONObject headJson = new JSONObject();
        headJson.put("version","1.0.0");
        headJson.put("instId","YOUR_INST_ID");
        headJson.put("appId","YOUR_APP_ID");
        headJson.put("productCode","lifeValue");
        headJson.put("tradeCode","compSvcInfoSync");
        headJson.put("signType","SM2");
        // A UUID string has 36 characters including four hyphens. Keeping the first 32 keeps the
        // hyphens and drops the last four hex digits.
        headJson.put("senderSN", UUID.randomUUID().toString().substring(0, 32));
        headJson.put("requestTime",formatDateToSS(new Date()));
        return headJson;
    }

    /**
     * Maps each coupon DTO to one SvcInfo in input order and records the list size as num. An
     * empty list gives num 0 and an empty svcInfo list.
     */
    private PushCouponRequest getPushCouponRequest(List<PushCouponDto> pushCouponDtos){
        PushCouponRequest request = new PushCouponRequest();
        TermInfo termInfo = new TermInfo();
        termInfo.setTranChannel("TC");
        request.setTermInfo(termInfo);
        TranInfo tranInfo = new TranInfo();
        tranInfo.setIssuer("30000150");
        tranInfo.setNum(pushCouponDtos.size());
        request.setTranInfo(tranInfo);

        List<SvcInfo> svcInfos = Lists.newArrayList();
        for(PushCouponDto pushCouponDto : pushCouponDtos){
            SvcInfo svcInfo = new SvcInfo();
            svcInfo.setThirdActNo(pushCouponDto.getAppItemId().toString());
            svcInfo.setSvcName(pushCouponDto.getName());
            // The start and show-start times are the moment of building, not values taken from the
            // coupon.
            svcInfo.setStartTime(formatDateToSS(new Date()));
            // The end time, show-end date and cycle fields are set only when the coupon has an end
            // date. The same value is used in the 14-digit and the dashed form.
            if(pushCouponDto.getValidEndDateList() != null){
                svcInfo.setEndTime(formatDateToSS(pushCouponDto.getValidEndDateList()));
                svcInfo.setShowEndDate(formatDateToSS(pushCouponDto.getValidEndDateList()));
                svcInfo.setSvcCyc(formatDateToDD(pushCouponDto.getValidEndDateList()));
            }
            svcInfo.setShowStartDate(formatDateToSS(new Date()));
            svcInfo.setSvcSummery(pushCouponDto.getName());
            if(pushCouponDto.getDescription() != null){
                //去掉HTML标签，最多保留1000个字符
                String description = pushCouponDto.getDescription().replaceAll("<{1}[^<>]*>{1}","");
                // A 1200-character description keeps its first 1000 characters; one with 1000 or
                // fewer passes unchanged.
                if(description.length() > 1000){
                    svcInfo.setSvcDetail(description.substring(0,1000));
                }else{
                    svcInfo.setSvcDetail(description);
                }

            }
            svcInfo.setTotalNum(pushCouponDto.getStock() );
            // Missing per-user and per-day limits both default to 100, and present values are
            // narrowed with intValue.
            svcInfo.setCustNum(pushCouponDto.getLimitCountForever() == null ? 100:pushCouponDto.getLimitCountForever().intValue());
            svcInfo.setDayLimitNum(pushCouponDto.getLimitCountEveryday() == null  ? 100:pushCouponDto.getLimitCountEveryday().intValue());
            svcInfo.setSvcCycType("02");
            svcInfo.setCouponAmt(0.00);
            svcInfo.setSvcListPic(pushCouponDto.getSmallImage());
            svcInfo.setSvcDetailPic(pushCouponDto.getImage());
            svcInfo.setActiveCate(pushCouponDto.getActiveCate());
            svcInfos.add(svcInfo);
        }
        request.setSvcInfo(svcInfos);

        return request;

    }

    /**
     * Converts through the JVM's default time zone, so the same instant can print differently on
     * hosts set to other zones. The output is 14 digits with no separators.
     */
    private  String formatDateToSS(Date date){
        //解析日期
        LocalDateTime time = date.toInstant().atZone( ZoneId.systemDefault()).toLocalDateTime();
        //构造一个DateTimeFormatter
        DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        //格式化
        return dtf2.format(time);
    }

    /**
     * Uses the same zone conversion as formatDateToSS but produces the ten-character dashed day
     * form.
     */
    private  String formatDateToDD(Date date){
        //解析日期
        LocalDateTime time = date.toInstant().atZone( ZoneId.systemDefault()).toLocalDateTime();
        //构造一个DateTimeFormatter
        DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        //格式化
        return dtf2.format(time);
    }

}
