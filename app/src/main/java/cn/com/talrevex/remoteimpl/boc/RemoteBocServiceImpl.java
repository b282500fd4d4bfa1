/*
 * Calls a remote partner service over HTTP for four operations: a monthly ranking check, claiming
 * a card, using a card, and an encrypted task query. The two card calls sign their query
 * parameters with an MD5 digest that covers a secret, which is then removed before sending. The
 * task query encrypts its JSON with an SM2 public key and signs it with an SM2 private key, then
 * decrypts and verifies the reply the same way in reverse. GET traffic goes through sendGet and
 * getResponse, which choose one of two injected clients; the task query posts through sendPost.
 * The card and task operations catch exceptions and return null on any failure.
 */
package cn.com.talrevex.remoteimpl.boc;

import cn.com.talrevex.constant.BocConfig;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.thirdparty.api.boc.RemoteBocService;
import cn.com.talrevex.thirdparty.dto.boc.BocTaskDto;
import cn.com.talrevex.thirdparty.dto.boc.BocTaskInfoDto;
import cn.com.talrevex.thirdparty.dto.boc.BocTaskRequestDto;
import cn.com.talrevex.thirdparty.dto.boc.GetWxCardDto;
import cn.com.talrevex.thirdparty.dto.boc.UseWxCardDto;
import cn.com.talrevex.tool.HttpUtils;
import cn.com.talrevex.tool.boc.ConverTool;
import cn.com.talrevex.tool.boc.SM3;
import cn.com.duibaboot.ext.autoconfigure.httpclient.ssre.CanAccessInsideNetwork;
import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.BCUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.SM2;
import cn.hutool.crypto.digest.DigestAlgorithm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteBocServiceImpl implements RemoteBocService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteBocServiceImpl.class);

    /**
     * Passed as the first placeholder argument in the card and task log lines so their entries
     * share one prefix.
     */
    private static final String LOGGER_PREFIX = "福建中行请求接口";

    /**
     * Used for every string-to-byte conversion, request entity and response body, so the signed
     * bytes match the ones encrypted and sent.
     */
    private static final String CHARACTER_ENCODE = "UTF-8";

    /**
     * Compared with equals against the code field of the card DTOs; together with a true success
     * flag, it is the only outcome treated as success.
     */
    private static final Long SUCCESS_CODE = 200L;

    /**
     * Required value of the msgcde field in a task-query reply before decryption and verification
     * are attempted.
     */
    private static final String TASK_SUCCESS_CODE = "0000";

    @Autowired
    private BocConfig bocConfig;

    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    /**
     * Client used when sendGet is called with insideNetWork set to true; of the four operations,
     * only queryConsumerRank does so.
     */
    @CanAccessInsideNetwork
    @Resource(name = "httpClient")
    private CloseableHttpClient insideNetWorkHttpClient;

    @Override
    public Boolean queryConsumerRank(String partnerUserId, String month, Long appId) {
        // appId is turned into a string here, so a null appId throws before any request is made.
        Map<String, String> params = Maps.newHashMap();
        params.put("partnerUserId", partnerUserId);
        params.put("month", month);
        params.put("appId", appId.toString());
        LOGGER.info("福建中行请求接口游戏入榜,入参：URL：{},params:{}", bocConfig.getQueryRankUrl(), JSON.toJSONString(params));
        String resp = sendGet(bocConfig.getQueryRankUrl(), params, true);
        LOGGER.info("福建中行请求接口游戏入榜,返回结果：" + resp);
        // A missing or non-object body becomes null and falls through to false, so the method
        // answers false for network errors as well as for no ranking.
        JSONObject repResponse = JSON.isValidObject(resp) ? JSONObject.parseObject(resp) : null;
        if (Objects.nonNull(repResponse) && Boolean.TRUE.equals(repResponse.getBoolean("success"))) {
            Integer data = repResponse.getInteger("data");
            // True only for a ranking count of at least one: data 3 gives true, data 0 or a
            // missing data field gives false.
            return (data != null && data >= 1);
        }
        return false;
    }

    @Override
    public GetWxCardDto getWxCard(String merOrderNo, String userNo, String cardId, String activityId, String activityName) {

        // Doubles as the request timestamp and as the start point for the elapsed time that is
        // logged.
        long preTime = System.currentTimeMillis();

        Map<String, String> params = Maps.newHashMap();
        params.put("appkey", bocConfig.getWxAppkey());
        params.put("merOrderNo", merOrderNo);
        params.put("cardId", cardId);
        params.put("userNo", userNo);
        params.put("timestamp", String.valueOf(preTime));
        // appsecret is in the map only while the signature is computed, so it is part of the
        // digest but is removed before the log and request below.
        params.put("appsecret", bocConfig.getWxAppsecret());
        params.put("activityId", activityId);
        params.put("activityName", activityName);
        String sign = doSign(params);
        // sign is added after doSign runs, so the digest never covers its own value.
        params.put("sign", sign);
        params.remove("appsecret");
        LOGGER.info("{}-领取立减金请求，参数：{}", LOGGER_PREFIX, JSON.toJSONString(params));
        try {
            String res = sendGet(bocConfig.getGetwxcard(), params, false);
            LOGGER.info("{}-领取立减金成功,res:{},time:{}", LOGGER_PREFIX, res, System.currentTimeMillis() - preTime);

            GetWxCardDto wxCardDto = JSON.parseObject(res, GetWxCardDto.class);
            // A reply counts as success only when code equals 200 and success is true; any other
            // parsed reply is logged as a failure and null is returned.
            if (Objects.nonNull(wxCardDto)
                    && SUCCESS_CODE.equals(wxCardDto.getCode())
                    && wxCardDto.getSuccess()) {
                return wxCardDto;
            }

            LOGGER.warn("{}-领取立减金失败,res:{},time:{}", LOGGER_PREFIX, res, System.currentTimeMillis() - preTime);
        } catch (Exception e) {
            LOGGER.warn("{}-领取立减金异常", LOGGER_PREFIX, e);
        }
        return null;
    }

    @Override
    public UseWxCardDto useWxCard(String cardNo, String userNo, String merOrderNo) {

        long preTime = System.currentTimeMillis();

        Map<String, String> params = Maps.newHashMap();
        params.put("appkey", bocConfig.getWxAppkey());
        params.put("merOrderNo", merOrderNo);
        params.put("cardNo", cardNo);
        params.put("userNo", userNo);
        params.put("timestamp", String.valueOf(preTime));
        params.put("appsecret", bocConfig.getWxAppsecret());
        // Same pattern as getWxCard: sign with appsecret present, then add sign and remove
        // appsecret so the secret never leaves the process.
        String sign = doSign(params);
        params.put("sign", sign);
        params.remove("appsecret");
        LOGGER.info("{}-使用立减金请求,参数：{}", LOGGER_PREFIX, JSON.toJSONString(params));
        try {
            String res = sendGet(bocConfig.getUsewxcard(), params, false);
            LOGGER.info("{}-使用立减金成功,res:{},time:{}", LOGGER_PREFIX, res, System.currentTimeMillis() - preTime);

            UseWxCardDto useWxCardDto = JSON.parseObject(res, UseWxCardDto.class);
            if (Objects.nonNull(useWxCardDto)
                    && SUCCESS_CODE.equals(useWxCardDto.getCode())
                    && useWxCardDto.getSuccess()) {
                return useWxCardDto;
            }

            LOGGER.warn("{}-使用立减金失败,res:{},time:{}", LOGGER_PREFIX, res, System.currentTimeMillis() - preTime);

        } catch (Exception e) {
            LOGGER.warn("{}-使用立减金异常", LOGGER_PREFIX, e);
        }

        return null;
    }

    @Override
    public List<BocTaskDto> queryTaskInfo(String unionNo, List<BocTaskRequestDto> taskList) {

        long preTime = System.currentTimeMillis();

        Map<String, Object> params = Maps.newHashMap();
        params.put("appid", bocConfig.getAppId());
        params.put("appsecret", bocConfig.getAppSecret());
        params.put("union_no", unionNo);
        params.put("tasklist", taskList);
        // Unlike the card calls, appsecret stays inside the plaintext here because the whole body
        // is encrypted before it is sent.
        params.put("timestamp", String.valueOf(preTime));

        try {
            String jsonStr = JSON.toJSONString(params);
            // 日志中不输出 appsecret
            Map<String, Object> logParams = Maps.newHashMap(params);
            logParams.remove("appsecret");
            LOGGER.info("{}-任务查询接口,明文参数：{}, union_no:{}", LOGGER_PREFIX, JSON.toJSONString(logParams), unionNo);

            // The bytes are computed once and given to both encryption and signing, so the
            // signature covers exactly the plaintext that the server decrypts.
            byte[] dataBytes = jsonStr.getBytes(CHARACTER_ENCODE);

            String encResultData = getEncResultData(dataBytes);
            String signatureSign = getSignatureSign(dataBytes);

            JSONObject json = new JSONObject();
            json.put("encresult", encResultData);
            json.put("signdata", signatureSign);
            LOGGER.info("{}-任务查询接口,参数：{}", LOGGER_PREFIX, json.toJSONString());
            // Only the ciphertext and signature travel in the POST body, as encresult and
            // signdata, both hex strings.
            String res = sendPost(bocConfig.getUrl() + bocConfig.getQueryTaskInfo(), json.toJSONString());
            LOGGER.info("{}-任务查询接口成功,res:{},time:{}", LOGGER_PREFIX, res, System.currentTimeMillis() - preTime);

            JSONObject jsonObject = JSONObject.parseObject(res);
            // The msgcde check runs on the outer, unencrypted reply; any other code ends the call
            // before the private key is used.
            if (jsonObject == null || !TASK_SUCCESS_CODE.equals(jsonObject.getString("msgcde"))) {
                LOGGER.warn("{}-任务查询接口失败,res:{},time:{}", LOGGER_PREFIX, res, System.currentTimeMillis() - preTime);
                return null;
            }

            String signdata = jsonObject.getString("signdata");
            String encresult = jsonObject.getString("encresult");
            String decodeBody = null;
            if (StringUtils.isNotBlank(encresult)) {
                decodeBody = decodeResult(encresult);
            }

            // Fails if encresult was blank, decryption produced blank text, or the signature over
            // the decrypted text does not verify; in each case null is returned.
            if (!StringUtils.isNotBlank(decodeBody) || !verifyResult(decodeBody, signdata)) {
                LOGGER.warn("{}-任务查询接口异常,验签失败,signdata:{},res:{},time:{}", LOGGER_PREFIX, jsonObject.getString("signdata"), res, System.currentTimeMillis() - preTime);
                return null;
            }

            LOGGER.info("{}-任务查询接口成功,明文res:{}", LOGGER_PREFIX, decodeBody);

            BocTaskInfoDto taskInfoDto = JSON.parseObject(decodeBody, BocTaskInfoDto.class);
            // Returns the task list taken from the decrypted, verified JSON body.
            return taskInfoDto.getTaskdata();

        } catch (Exception e) {
            LOGGER.warn("{}-任务查询接口异常", LOGGER_PREFIX, e);
        }

        return null;
    }

    /**
     * Checks the reply signature with the public key from getSHPublicKey. The signed text is the
     * SM3 hex digest of the decrypted body followed by getSignInfo, the same layout
     * getSignatureSign uses with getAppId in place of getSignInfo.
     */
    private boolean verifyResult(String decodeBody, String signatureSign) throws IOException {

        // 130 位公钥去掉前两位前缀
        String shPublicKey = bocConfig.getSHPublicKey();
        if (shPublicKey.length() == 130) {
            shPublicKey = shPublicKey.substring(2);
        }

        // After trimming, the first 64 hex characters are the X coordinate and the next 64 the Y;
        // a 130-character key loses 2 and leaves 128, and a 128-character key is used unchanged.
        String xhex = shPublicKey.substring(0, 64);
        String yhex = shPublicKey.substring(64, 128);

        ECPublicKeyParameters params = BCUtil.toSm2Params(xhex, yhex);

        SM2 sm2Verify = new SM2(null, params);
        // Sets plain signature encoding, so signdata is expected in that form rather than DER.
        sm2Verify.usePlainEncoding();
        sm2Verify.setMode(SM2Engine.Mode.C1C2C3);

        // SM3 摘要的十六进制串拼接签名信息作为验签原文
        String sm2signtext = SM3.byteArrayToHexString(SM3.hash(decodeBody.getBytes(CHARACTER_ENCODE))) + bocConfig.getSignInfo();

        byte[] sm2signdataBytes = sm2signtext.getBytes(CHARACTER_ENCODE);
        return sm2Verify.verify(sm2signdataBytes, HexUtil.decodeHex(signatureSign));
    }

    /**
     * Decrypts a hex ciphertext with the private key from getPTPrivateKeyHex; the C1C2C3 mode must
     * match the layout the server used to encrypt.
     */
    private String decodeResult(String encResultData) throws UnsupportedEncodingException {
        ECPrivateKeyParameters ecPrivateKeyParameters = BCUtil.toSm2Params(bocConfig.getPTPrivateKeyHex());
        SM2 sm2pri = new SM2(ecPrivateKeyParameters, null);
        sm2pri.usePlainEncoding();
        sm2pri.setMode(SM2Engine.Mode.C1C2C3);
        //  解密
        byte[] decdata = sm2pri.decrypt(ConverTool.parseHexStr2Byte(encResultData), KeyType.PrivateKey);
        return new String(decdata, CHARACTER_ENCODE);
    }

    /**
     * Encrypts the request bytes with the public key from getSHPublicKey, trimmed and split
     * exactly as in verifyResult, and returns the ciphertext as hex.
     */
    private String getEncResultData(byte[] dataBytes) {

        String shPublicKey = bocConfig.getSHPublicKey();
        if (shPublicKey.length() == 130) {
            shPublicKey = shPublicKey.substring(2);
        }

        String shxHex = shPublicKey.substring(0, 64);
        String shhyHex = shPublicKey.substring(64, 128);

        ECPublicKeyParameters ecPublicKeyParameters = BCUtil.toSm2Params(shxHex, shhyHex);
        SM2 sm2 = new SM2(null, ecPublicKeyParameters);

        sm2.usePlainEncoding();
        sm2.setMode(SM2Engine.Mode.C1C2C3);
        byte[] encData = sm2.encrypt(dataBytes, KeyType.PublicKey);
        return ConverTool.parseByte2HexStr(encData);
    }

    /**
     * Signs the SM3 hex digest of the plaintext followed by getAppId, using the private key from
     * getPTPrivateKeyHex, and returns the signature as hex.
     */
    private String getSignatureSign(byte[] dataBytes) throws IOException {
        String sm2SignTextData = SM3.byteArrayToHexString(SM3.hash(dataBytes)) + bocConfig.getAppId();
        byte[] sm2SignDataBytesData = sm2SignTextData.getBytes(CHARACTER_ENCODE);

        ECPrivateKeyParameters privateKeyParameters = BCUtil.toSm2Params(bocConfig.getPTPrivateKeyHex());

        SM2 sm2Sign = new SM2(privateKeyParameters, null);
        sm2Sign.usePlainEncoding();
        sm2Sign.setMode(SM2Engine.Mode.C1C2C3);
        byte[] sign = sm2Sign.sign(sm2SignDataBytesData, null);
        return HexUtil.encodeHexStr(sign);
    }

    public static String doSign(Map<String, String> params) {
        // Joins the parameters with "&" and "=", with the flag set to skip null values, and
        // returns the MD5 digest of the result. Callers add sign only after this returns.
        return SecureUtil.signParams(DigestAlgorithm.MD5, params, "&", "=", true, new String[0]);
    }

    public String sendGet(String url, Map<String, String> params, boolean insideNetWork) {
        String requestUrl = AssembleTool.assembleUrl(url, params);
        // Removes the final character of the URL that assembleUrl returns before the request is
        // built.
        requestUrl = requestUrl.substring(0, requestUrl.length() - 1);
        return this.sendGet(requestUrl, insideNetWork);
    }

    public String sendGet(String url, boolean insideNetWork) {
        HttpGet httpGet = new HttpGet(url);
        // The flag only chooses which injected client runs the request; the handling of the
        // request is the same for both.
        return insideNetWork ? this.getResponse(insideNetWorkHttpClient, httpGet) : this.getResponse(httpClient, httpGet);
    }

    private String getResponse(CloseableHttpClient httpClient, HttpRequestBase requestBase) {
        // Timeouts are applied to the request itself before it runs, and the response is closed by
        // try-with-resources.
        HttpUtils.resetTimeOut(requestBase);
        String resp = "";
        try (CloseableHttpResponse response = httpClient.execute(requestBase)) {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that a non-200 reply can be logged with
            // its content.
            resp = EntityUtils.toString(entity, CHARACTER_ENCODE);
            if (statusCode != 200) {
                LOGGER.warn("request={},resp={}", requestBase, resp);
                return null;
            } else {
                return resp;
            }
        } catch (IOException e) {
            LOGGER.warn("发送请求失败", e);
        }
        // Reached only after an IOException, and returns the empty string; a missing entity or a
        // non-200 status returns null instead, so callers must handle both values.
        return resp;
    }

    public String sendPost(String url, String json) {
        HttpPost httpPost = new HttpPost(url);
        HttpUtils.resetTimeOut(httpPost);

        StringEntity stringEntity = new StringEntity(json, CHARACTER_ENCODE);
        stringEntity.setContentEncoding(CHARACTER_ENCODE);
        stringEntity.setContentType(ContentType.APPLICATION_JSON.getMimeType());
        httpPost.setEntity(stringEntity);
        return this.sendPost(httpPost);
    }

    /**
     * Posts with the default client and returns the body whatever the HTTP status is; the caller
     * relies on msgcde to detect errors, and an IOException yields the empty string.
     */
    private String sendPost(HttpPost post) {
        String resp = "";
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            HttpEntity entity = response.getEntity();
            resp = EntityUtils.toString(entity, CHARACTER_ENCODE);
        } catch (IOException e) {
            LOGGER.warn("发送post请求失败", e);
        }
        LOGGER.info("post请求结果为:{}.", resp);
        return resp;
    }

}
