/*
 * Wraps calls to a remote bank gateway in a signed and encrypted envelope, and unwraps the
 * gateway's encrypted replies and inbound messages. Each outbound message gets a fresh random key,
 * which is SM2-encrypted and SM2-signed. An SM3 digest is taken over the payload, and the payload
 * is then SM4-encrypted under a key string built from seqNO, access token, app secret and random
 * key. getTLToken caches the access token in Redis; on a miss it fetches one from the approveDev
 * endpoint. getCustomVirtualResult sends a request and hands the reply to getResponseNotify, while
 * getProjectId unwraps an inbound body through decrypt. Most failures are logged and returned as
 * null rather than thrown.
 */
package cn.com.talrevex.remoteimpl.tailong;

import cn.com.talrevex.constant.TailongBankConfig;
import cn.com.talrevex.service.HttpAsyncClientPool;
import cn.com.talrevex.thirdparty.api.tailong.RemoteTaiLongService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zjtlcb.fcloud.utils.MD5Util;
import com.zjtlcb.fcloud.utils.SM2Util;
import com.zjtlcb.fcloud.utils.SM3Util;
import com.zjtlcb.fcloud.utils.SM4Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteTaiLongServiceImpl implements RemoteTaiLongService {
    private static final Logger log = LoggerFactory.getLogger(RemoteTaiLongServiceImpl.class);

    @Resource(name = "redisTemplate")
    private RedisTemplate<String, String> redisTemplate;
    @Autowired
    private TailongBankConfig tailongBankConfig;
    @Autowired
    HttpAsyncClientPool httpAsyncClientPool;


    /**
     * @return java.lang.String 验签解密后的响应报文
     * reqData 结构
     * {
     * "head": headerMap,
     * "body": paramMap
     * }
     * @Description 组装加密请求报文调用泰隆银行服务
     * @Param [paramMap, headerMap, serviceId]  paramMap :请求参数   headerMap : 头部信息（未加密）  serviceId :方法名
     **/
    @Override
    public String getCustomVirtualResult(Map<String, String> paramMap, Map<String, String> headerMap, String serviceId) {
        // If building the request failed, this is null; execute then throws, and the catch below
        // turns that into a null result.
        HttpRequestBase httpRequestBase = this.getHttpRequestBase(paramMap, headerMap, serviceId);
        // A new client is built for every call and closed by try-with-resources.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpResponse httpResponse = httpClient.execute(httpRequestBase);
            // When the response declares no charset, EntityUtils falls back to ISO-8859-1.
            String result = EntityUtils.toString(httpResponse.getEntity());
            //验签解密
            return getResponseNotify(result);
        } catch (Exception e) {
            log.error("泰隆银行调用mmsTaskGrant交易码异常", e);
        }
        return null;
    }

    @Override
    public String getProjectId(String body) {
        // Malformed JSON throws here, outside decrypt's own try, so it reaches the caller.
        JSONObject reqJsonObj = JSON.parseObject(body);
        //解密
        JSONObject decrypt = decrypt(reqJsonObj);
        return decrypt==null?null:decrypt.toJSONString();
    }


    /**
     * Step order matters: the sign and SM4 lines both read reqData while it still holds the
     * plaintext JSON, and only the SM4 line replaces it.
     */
    private HttpRequestBase getHttpRequestBase(Map<String, String> paramMap, Map<String, String> headMap, String serviceId) {
        JSONObject reqMsg = new JSONObject();
        Map<String, Object> map = new HashMap<>();
        map.put("head", headMap);
        map.put("body", paramMap);
        // reqData is stored as a JSON object; getString later serializes it to JSON text, and that
        // text is what gets digested and encrypted.
        reqMsg.put("reqData", JSON.toJSON(map));
        reqMsg.put("appID", tailongBankConfig.getMechAppID());
        // seqNO appears in both the SM3 input and the SM4 key string, so the receiver must see the
        // same value that was used here.
        reqMsg.put("seqNO", new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date()));
        reqMsg.put("signMethod", "SM3");
        reqMsg.put("encryptMethod", "SM4");
        // On a cache miss this makes a network call. A null token is concatenated into the SM4 key
        // string as the text "null".
        reqMsg.put("appAccessToken", getTLToken());
        log.info("泰隆银行调用服务：" + tailongBankConfig.getTlHttpUrl() + serviceId + "   原请求报文：" + reqMsg.toJSONString());

        // The random key is sent only in SM2-encrypted form, and it is the last part of both the
        // SM3 input and the SM4 key string.
        String randomKey = MD5Util.md5_(UUID.randomUUID().toString());
        HttpPost httpPost = null;
        try {
            reqMsg.put("sm2EncryptData", SM2Util.encryptByPublicKey(randomKey, tailongBankConfig.getTlPublicKey()));
            reqMsg.put("sm2Sign", SM2Util.signByPrivateKey(randomKey, tailongBankConfig.getSm2PrivateKey(), tailongBankConfig.getMechAppID()));
            // 报文一致性校验:生成算法, SM3(reqData + seqNO + 应用密钥(明文) + 安全密钥(明文))
            reqMsg.put("sign", SM3Util.sign(reqMsg.getString("reqData") + reqMsg.getString("seqNO") + tailongBankConfig.getAppSecretKey() + randomKey));
            // The SM4 key string is seqNO + appAccessToken + app secret + random key; the receiver
            // must rebuild it in exactly this order.
            reqMsg.put("reqData", SM4Util.encrypt(reqMsg.getString("reqData"), reqMsg.getString("seqNO") + reqMsg.getString("appAccessToken") + tailongBankConfig.getAppSecretKey() + randomKey));
            httpPost = new HttpPost(tailongBankConfig.getTlHttpUrl() + serviceId);
            // getBytes() without an argument encodes with the platform default charset.
            ByteArrayEntity bae = new ByteArrayEntity(reqMsg.toJSONString().getBytes());
            httpPost.setEntity(bae);
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        } catch (Exception e) {
            log.warn("泰隆银行 getHttpRequestBase", e);
        }
        // httpPost is assigned only after every crypto step succeeds, so any failure in the try
        // returns null.
        return httpPost;
    }


    private String getTLToken() {
        //这里使用Redis做缓存
        String appAccessToken = redisTemplate.opsForValue().get(tailongBankConfig.getAccessTokenRedisKey());
        // A blank cached value counts as a miss and triggers a fresh fetch.
        if (StringUtils.isNotBlank(appAccessToken)) {
            return appAccessToken;
        }
        try {
            JSONObject reqMsg = new JSONObject();
            String seqNO = new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date());
            reqMsg.put("appID", tailongBankConfig.getMechAppID());
            reqMsg.put("seqNO", seqNO);
            // Here random is the MD5 of seqNO, and it feeds the SM3 input on the next lines
            // instead of a payload.
            reqMsg.put("random", MD5Util.md5_(seqNO));
            String randomKey = MD5Util.md5_(UUID.randomUUID().toString());
            reqMsg.put("sm2EncryptData", SM2Util.encryptByPublicKey(randomKey, tailongBankConfig.getTlPublicKey()));
            reqMsg.put("sm2Sign", SM2Util.signByPrivateKey(randomKey, tailongBankConfig.getSm2PrivateKey(), tailongBankConfig.getMechAppID()));
            //报文一致性校验:生成算法, SM3(random + seqNO + 应用密钥(明文) + 安全密钥(明文))
            reqMsg.put("sign", SM3Util.sign(reqMsg.getString("random") + reqMsg.getString("seqNO") + tailongBankConfig.getAppSecretKey() + randomKey));
            log.info("泰隆银行调用服务：approveDev,TL请求报文：" + reqMsg.toJSONString());
            String rspMsg = doPost(reqMsg.toJSONString(), tailongBankConfig.getTlHttpUrl() + "approveDev");
            log.info("泰隆银行响应报文：" + rspMsg);
            JSONObject rspJsonObj = JSON.parseObject(rspMsg);
            String token = "";
            // Only errorCode "000000" counts as success; any other code returns null and nothing
            // is cached.
            if ("000000".equals(rspJsonObj.getString("errorCode"))) {
                // The token arrives SM2-encrypted to our key, and the signature check below is
                // made over the decrypted token.
                token = SM2Util.decryptByPrivateKey(rspJsonObj.getString("sm2EncryptData"), tailongBankConfig.getSm2PrivateKey());
                if (!SM2Util.verifyByPublicKey(rspJsonObj.getString("sm2Sign"), tailongBankConfig.getTlPublicKey(), tailongBankConfig.getMechAppID(), token)) {
                    log.info("泰隆银行身份认证-SM2验签失败");
                    return null;
                }
                // The reply digest uses the order random + seqNO + token + app secret, which
                // differs from the request digest, where the random key comes last.
                if (!SM3Util.verify(rspJsonObj.getString("random") + rspJsonObj.getString("seqNO") + token + tailongBankConfig.getAppSecretKey(), rspJsonObj.getString("sign"))) {
                    log.info("泰隆银行验签失败，报文一致性校验失败");
                    return null;
                }
            } else {
                log.info("泰隆银行交易异常");
                return null;
            }
            log.info("泰隆银行获得Token成功");
            // The token is cached only after both checks pass. It expires after getINTERVALTIME()
            // seconds, and the next call then fetches a new one.
            redisTemplate.opsForValue().set(tailongBankConfig.getAccessTokenRedisKey(), token, tailongBankConfig.getINTERVALTIME(), TimeUnit.SECONDS);
            return token;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("泰隆银行调用获取token接口异常");
            return null;
        }
    }


    /**
     * Returns the body decoded as UTF-8, or null when the response has no entity. The HTTP status
     * is not inspected, so any status code's body is returned the same way.
     */
    private String doPost(String msg, String url) throws IOException {
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httpPost = new HttpPost(url);
            ByteArrayEntity bae = new ByteArrayEntity(msg.getBytes());
            httpPost.setEntity(bae);
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                byte[] bytes = EntityUtils.toByteArray(entity);
                return new String(bytes, "UTF-8");
            }
            return null;
        }
    }


    /**
     * @return java.lang.String
     * @Description 获取响应报文 , 经认证，解密 拿到真实响应结果
     * @Param [body]
     **/
    public String getResponseNotify(String body) {
        // Parsed outside the try, so a malformed body throws to the caller instead of returning
        // null.
        JSONObject rspJsonObj = JSON.parseObject(body);
        try{
        // A reply without rspData falls through to the final null.
        if (rspJsonObj.containsKey("rspData")) {
            String sm2Key = SM2Util.decryptByPrivateKey(rspJsonObj.getString("sm2EncryptData"), tailongBankConfig.getSm2PrivateKey());
            // The parsed object's encrypted key is replaced with the decrypted random key, which
            // the lines below reuse.
            rspJsonObj.put("sm2EncryptData", sm2Key);
            if(!SM2Util.verifyByPublicKey(rspJsonObj.getString("sm2Sign"), tailongBankConfig.getTlPublicKey(), tailongBankConfig.getMechAppID(), sm2Key)) {
                log.info("身份认证-SM2验签失败");
                return null;
            }
            // Mirrors the request key: reply seqNO + token + app secret + random key. The token is
            // read again through getTLToken, so it comes from the cache or from a fresh fetch at
            // that moment.
            String rspData = SM4Util.decrypt(
                    rspJsonObj.getString("rspData"),
                    rspJsonObj.getString("seqNO") + this.getTLToken() + tailongBankConfig.getAppSecretKey() + sm2Key);
            log.info("泰隆银行解密后报文：" + rspData);
                return rspData;
            }
    }catch (Exception e){
            log.warn("泰隆银行  getResponseNotify  body = {}",body,e);
        }
        return null;
    }
    /**
     * @return com.alibaba.fastjson.JSONObject
     * @Description 对请求 响应的报文 进行解密
     * @Param [reqJsonObj]
     **/
    public  JSONObject decrypt(JSONObject reqJsonObj) {
        try {
            log.info("待解密报文：" + reqJsonObj);
            // A missing appID makes getString return null, so equals throws inside the try and the
            // method also yields null.
            if(!reqJsonObj.getString("appID").equals(tailongBankConfig.getMechAppID())) {
                log.error("报文有误，appID参数不一致");
                return null;
            }
            if(reqJsonObj.containsKey("reqData")){
                String sm2Key = SM2Util.decryptByPrivateKey(reqJsonObj.getString("sm2EncryptData"), tailongBankConfig.getSm2PrivateKey());
                reqJsonObj.put("sm2EncryptData",sm2Key);
                if(!SM2Util.verifyByPublicKey(reqJsonObj.getString("sm2Sign"), tailongBankConfig.getTlPublicKey(), tailongBankConfig.getMechAppID(), sm2Key)) {
                    log.info("身份认证-SM2验签失败");
                    return null;
                }
                // This uses the message's own appAccessToken, not the cached one.
                String reqData=SM4Util.decrypt(reqJsonObj.getString("reqData"), reqJsonObj.getString("seqNO") + reqJsonObj.getString("appAccessToken") + tailongBankConfig.getAppSecretKey() + sm2Key);
                // The digest order reqData + seqNO + app secret + random key matches the order
                // getHttpRequestBase signs with, so an envelope built that way verifies here.
                if (SM3Util.verify(reqData + reqJsonObj.getString("seqNO") + tailongBankConfig.getAppSecretKey() + sm2Key, reqJsonObj.getString("sign"))) {
                    // The ciphertext is replaced by the parsed JSON, so the caller gets the whole
                    // envelope with plain reqData, and sm2EncryptData now holds the plain random
                    // key.
                    reqJsonObj.put("reqData",JSONObject.parse(reqData));
                    log.info("解密后报文：" + reqJsonObj.toJSONString());
                }else {
                    log.info("报文一致性校验失败");
                    return null;
                }
            }else {
                log.info("报文缺少reqData,交易异常");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("调用解密方法异常");
            return null;
        }
        // Returns the same object that was passed in, changed in place.
        return reqJsonObj;
    }

}
