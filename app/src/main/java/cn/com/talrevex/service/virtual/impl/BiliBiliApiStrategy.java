/*
 * Builds and interprets order requests for the BILIBILI virtual item channel. getVirtualRequest
 * has createParam check the account, bizParams and orderNum entries and put them, with the
 * configured mid and notify URL, into a JSON object. BiliBiliUtils DES-encrypts that JSON into an
 * uppercase hex string, which is sent as the data parameter of a POST. getVirtualResponse turns
 * the supplier reply into a status document: result 0000 becomes process, and anything else,
 * including an empty body, becomes fail.
 */
package cn.com.talrevex.service.virtual.impl;

import cn.com.talrevex.biz.Exception.ThirdpatyException;
import cn.com.talrevex.constant.BiliBiliConfig;
import cn.com.talrevex.service.impl.AbstractTalrevexVirtualSupplier;
import cn.com.talrevex.service.virtual.impl.dto.BiliBiliResponse;
import cn.com.talrevex.thirdparty.dto.SupplierRequestDto;
import cn.com.talrevex.thirdparty.enums.virtual.VirtualItemChannelEnum;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class BiliBiliApiStrategy extends AbstractTalrevexVirtualSupplier {
    private static final Logger log = LoggerFactory.getLogger(BiliBiliApiStrategy.class);

    private static final String LOGGER_PREFIX = "bilibili虚拟商品对接";

    /**
     * Only SUCCESS yields process; FAIL and any unknown code both yield fail and differ only in
     * the log message written.
     */
    private static final String SUCCESS = "0000";
    private static final String FAIL = "0001";

    @Autowired
    private BiliBiliConfig biliBiliConfig;

    private static final String Error4ConsumerMessage = "出了点小问题，请重新下单";

    @Override
    public HttpRequestBase getVirtualRequest(SupplierRequestDto request) {
        Map<String, String> originData = request.getParams();
        String dataDes = createParam(originData);
        if (StringUtils.isEmpty(dataDes)) {
            throw new ThirdpatyException(LOGGER_PREFIX + "加密密文失败");
        }

        Map<String, String> params = Maps.newHashMap();
        params.put("mid", biliBiliConfig.getMid());
        params.put("data", dataDes);

        // mid and the hex ciphertext go into the query string and are also repeated in the body as
        // a JSON object labelled form-urlencoded; hex digits need no URL escaping.
        HttpPost httpPost = new HttpPost(biliBiliConfig.getSubmitOrderUrl() + "?mid=" + biliBiliConfig.getMid() + "&data=" + dataDes);
        httpPost.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_FORM_URLENCODED));

        return httpPost;
    }

    @Override
    public String getVirtualResponse(SupplierRequestDto request, String body) {
        Map<String, String> talrevexDoc = Maps.newHashMap();

        if (StringUtils.isEmpty(body)) {
            log.error(LOGGER_PREFIX + "请求下单失败！请求订单Id:{},返回的response解析为空", request.getOrderId());
            talrevexDoc.put("status", "fail");
            return JSONObject.toJSONString(talrevexDoc);
        }

        BiliBiliResponse biliBiliResponse = JSON.parseObject(body, BiliBiliResponse.class);

        // Example: a reply with result 0000 yields {"status":"process"}, meaning the top-up was
        // accepted but is not finished; result 0001 or any other value yields {"status":"fail"}. A
        // body that is not JSON makes the parse above throw to the caller.
        if (SUCCESS.equals(biliBiliResponse.getResult())) {
            log.info(LOGGER_PREFIX + "请求下单成功！请求订单Id:{},response={}", request.getOrderId(), JSONObject.toJSONString(biliBiliResponse));
            talrevexDoc.put("status", "process");//开始充值，处理中
            return JSONObject.toJSONString(talrevexDoc);
        } else if (FAIL.equals(biliBiliResponse.getResult())) {
            log.error(LOGGER_PREFIX + "请求下单失败！请求订单Id:{},失败原因是:{}", request.getOrderId(), biliBiliResponse.getMsg());
            talrevexDoc.put("status", "fail");//充值失败
            return JSONObject.toJSONString(talrevexDoc);
        } else {
            log.error(LOGGER_PREFIX + "请求下单失败！出现未知回复,请求订单Id:{},response={}", request.getOrderId(), JSONObject.toJSONString(biliBiliResponse));
            talrevexDoc.put("status", "fail");//充值失败
            return JSONObject.toJSONString(talrevexDoc);
        }
    }

    /**
     * Returns the hex ciphertext, or null when building or encrypting the payload throws;
     * checkParam runs before the try block, so its validation errors propagate instead of
     * producing null.
     */
    private String createParam(Map<String, String> originData) {
        String dataDes = null;
        JSONObject js = new JSONObject();

        String secretKey = biliBiliConfig.getSecretKey();
        String mid = biliBiliConfig.getMid();
        String notifyUrl = biliBiliConfig.getNotifyUrl();

        checkParam(originData);
        try {
            // date is the current local time as 14 digits from year to second; a new formatter per
            // call avoids sharing a SimpleDateFormat between threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sdf.format(new Date());
            String phone = originData.get("account");
            String size = originData.get("bizParams");
            String snum = originData.get("orderNum");

            js.put("mid", mid);
            js.put("date", date);
            js.put("phone", phone);
            js.put("size", size);
            js.put("snum", snum);
            js.put("notifyUrl", notifyUrl);

            log.info(LOGGER_PREFIX + js.toJSONString());

            // The secret key must be at least 8 bytes, since DESKeySpec reads the first 8 and
            // throws otherwise, which lands in the catch below.
            dataDes = BiliBiliUtils.encrypt(js.toJSONString(), secretKey);
        } catch (Exception e) {
            log.error(LOGGER_PREFIX + "加密失败！加密内容:{}", js.toJSONString(), e);
            return null;
        }
        return dataDes;
    }

    /**
     * 给VirtualItem标记类型,是必须实现的接口
     */
    @Override
    public String getVirtualTypeCode() {
        return VirtualItemChannelEnum.BILIBILI.getCode();
    }

    private void checkParam(Map<String, String> originData){
        //手机号不能为空
        String phone = originData.get("account");
        if (StringUtils.isEmpty(phone)) {
            log.error(LOGGER_PREFIX + "手机号不能为空");
            throw new ThirdpatyException(LOGGER_PREFIX + "手机号不能为空");
        }

        //下单的产品编码
        String size = originData.get("bizParams");
        if (StringUtils.isEmpty(size)) {
            log.error(LOGGER_PREFIX + "下单的产品编码不能为空");
            throw new ThirdpatyException(LOGGER_PREFIX + "下单的产品编码不能为空");
        }

        String snum = originData.get("orderNum");
        if (StringUtils.isEmpty(snum)) {
            log.error(LOGGER_PREFIX + "订单号不能为空");
            throw new ThirdpatyException(LOGGER_PREFIX + "订单号不能为空");
        }
    }

    static class BiliBiliUtils {

        public static final String ALGORITHM = "DES";

        /**
         * Both text and key are converted with String.getBytes(), which uses the platform default
         * charset, so non-ASCII content depends on that charset.
         */
        public static String encrypt(String data, String pwd) throws Exception {
            return byte2hex(encrypt(data.getBytes(), pwd.getBytes()));
        }

        private static byte[] encrypt(byte[] data, byte[] key) throws Exception {
            SecureRandom sr = new SecureRandom();

            DESKeySpec dks = new DESKeySpec(key);

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);
            SecretKey secureKey = keyFactory.generateSecret(dks);
            // The bare algorithm name gives the provider's default mode and padding (ECB with
            // PKCS5 padding in the standard JDK provider), so no IV is used and the same input and
            // key always give the same ciphertext.
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secureKey, sr);
            return cipher.doFinal(data);
        }

        /**
         * Each byte is masked to 0..255 and written as two hex digits. For bytes {-5, 10}, -5 &
         * 0xFF = 251 gives "fb", and 10 gives "a", padded to "0a", so the result is "FB0A", twice
         * the input length.
         */
        public static String byte2hex(byte[] b) {
            String hs = "";
            String stmp = "";
            for (int n = 0; n < b.length; n++) {
                stmp = Integer.toHexString(b[n] & 0xFF);
                if (stmp.length() == 1) {
                    hs = hs + "0" + stmp;
                } else {
                    hs = hs + stmp;
                }
            }
            return hs.toUpperCase();
        }
    }

    @Override
    public String getDefaultError4ConsumerMessage(){
        return Error4ConsumerMessage;
    }
}
