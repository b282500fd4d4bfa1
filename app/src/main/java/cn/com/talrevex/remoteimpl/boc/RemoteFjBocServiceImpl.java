/*
 * Sends data to a remote gateway and returns its decoded JSON reply. The four encrypted calls
 * build a JSON string and pass it to sendRequest, which SM2-encrypts it with the configured public
 * key, signs it with the private key and posts both values. assembleResult then decrypts the reply
 * with the private key and checks the reply's signature with the public key. The two daily-data
 * calls instead sign their parameters with an MD5 digest that includes the secret, and post them
 * in plain JSON. verifyUser builds a link and makes no request.
 */
package cn.com.talrevex.remoteimpl.boc;

import cn.com.talrevex.config.FuJianBocConfig;
import cn.com.talrevex.thirdparty.api.boc.RemoteFjBocService;
import cn.com.talrevex.thirdparty.dto.boc.IdentityDataDto;
import cn.com.talrevex.thirdparty.dto.boc.LabelDataReqParam;
import cn.com.talrevex.thirdparty.dto.boc.PublicDataReqParam;
import cn.com.talrevex.thirdparty.dto.boc.UnionNoReqParam;
import cn.com.talrevex.thirdparty.dto.boc.UserJoinActivityDataDto;
import cn.com.talrevex.thirdparty.dto.boc.UserPvAndUvDataDto;
import cn.com.talrevex.tool.AssembleTool;
import cn.com.talrevex.tool.boc.ConverTool;
import cn.com.talrevex.tool.boc.SM3;
import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.BCUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.SM2;
import cn.hutool.crypto.digest.DigestAlgorithm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RemoteFjBocServiceImpl implements RemoteFjBocService {
    private static Logger log = LoggerFactory.getLogger(RemoteFjBocServiceImpl.class);

    /**
     * The first four paths are appended to getUrl() and carry encrypted payloads; the last two are
     * appended to getWeChatUrl() and carry MD5-signed plain JSON.
     */
    private static final String TALREVEX_DATA_UPLOAD_PATH = "/unlogin/fjtj/talrevexDataUpload";
    private static final String WX_DATA_URL_PATH = "/unlogin/fjtj/wxdata";
    private static final String LABEL_DATA_URL_PATH = "/unlogin/fjtj/labeldata";
    private static final String GET_UNION_ON_URL_PATH = "/unlogin/fjtj/getunionno";
    private static final String USER_LOG_URL_PATH = "/activitylogapi/userlog";
    private static final String ACTIVITY_LOG_URL_PATH = "/activitylogapi/activitylog";

    private static final int FIVE_SECONDS = 5 * 1000;
    private static final int TEN_SECONDS = 10 * 1000;
    /**
     * Shared by every request built here: 5000 ms to connect, 10000 ms of socket inactivity, and
     * 500 ms to lease a connection from the client's pool.
     */
    private static final RequestConfig requestConfig =
            RequestConfig.custom().setConnectTimeout(FIVE_SECONDS).setSocketTimeout(TEN_SECONDS).setConnectionRequestTimeout(500).build();

    @Resource
    private FuJianBocConfig fuJianBocConfig;

    /**
     * Each response from this shared client is closed in fjBocRequest after its body is read.
     */
    @Resource(name = "httpClient")
    private CloseableHttpClient httpClient;

    @Override
    public JSONObject talrevexDataUpload(List<IdentityDataDto> dataDtoList) throws IOException {
        // Each DTO becomes one object with openid, mobile and union_no keys; a null field is still
        // put into the object.
        List<JSONObject> jsonObjectList = dataDtoList.stream().map(identityDataDto -> {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("openid", identityDataDto.getOpenId());
            jsonObject.put("mobile", identityDataDto.getMobile());
            jsonObject.put("union_no", identityDataDto.getUnionNo());

            return jsonObject;

        }).collect(Collectors.toList());

        JSONObject paramJsonObject = new JSONObject();
        paramJsonObject.put("datalist", jsonObjectList);
        paramJsonObject.put("appid", fuJianBocConfig.getAppId());
        // The secret travels inside the encrypted payload, so it is removed only from the log
        // line.
        paramJsonObject.put("appsecret", fuJianBocConfig.getAppSecret());

        String url = fuJianBocConfig.getUrl() + TALREVEX_DATA_UPLOAD_PATH;
        String jsonStr = JSONObject.toJSONString(paramJsonObject);
        log.info("福建中行实名数据批量上送,data:{}", withoutAppSecret(jsonStr));
        JSONObject jsonObject = sendRequest(jsonStr, url, HttpMethod.POST);
        // A null reply means no usable body came back, and callers then receive an empty object
        // rather than null.
        if (null == jsonObject) {
            return new JSONObject();
        }

        return assembleResult(jsonObject);
    }


    @Override
    public JSONObject wxDataExport(PublicDataReqParam publicDataReqParam) throws IOException {
        // The caller's parameter object is changed in place, so it still holds the app id and
        // secret after this call returns.
        publicDataReqParam.setAppid(fuJianBocConfig.getAppId());
        publicDataReqParam.setAppsecret(fuJianBocConfig.getAppSecret());
        String jsonStr = JSON.toJSONString(publicDataReqParam);

        String url = fuJianBocConfig.getUrl() + WX_DATA_URL_PATH;

        JSONObject jsonObject = sendRequest(jsonStr, url, HttpMethod.POST);
        if (null == jsonObject) {
            return new JSONObject();
        }

        // This runs after sendRequest, so the request is logged only when a reply was parsed.
        log.info("公众号数据上送请求入参：{}", withoutAppSecret(jsonStr));
        return assembleResult(jsonObject);
    }

    @Override
    public JSONObject labelDataExport(LabelDataReqParam dataRerParam) throws IOException {
        dataRerParam.setAppid(fuJianBocConfig.getAppId());
        dataRerParam.setAppsecret(fuJianBocConfig.getAppSecret());
        String jsonStr = JSON.toJSONString(dataRerParam);

        String url = fuJianBocConfig.getUrl() + LABEL_DATA_URL_PATH;

        JSONObject jsonObject = sendRequest(jsonStr, url, HttpMethod.POST);
        if (null == jsonObject) {
            return new JSONObject();
        }

        log.info("外部第三方标签数据上送请求入参：{}", withoutAppSecret(jsonStr));
        return assembleResult(jsonObject);
    }

    @Override
    public JSONObject getUnionNo(UnionNoReqParam getUnionNoReqParam) throws IOException {
        // Unlike the other encrypted calls, no app id or secret is added; the parameter is
        // serialized as given.
        String jsonStr = JSON.toJSONString(getUnionNoReqParam);

        String url = fuJianBocConfig.getUrl() + GET_UNION_ON_URL_PATH;
        JSONObject jsonObject = sendRequest(jsonStr, url, HttpMethod.POST);
        if (null == jsonObject) {
            return new JSONObject();
        }
        return assembleResult(jsonObject);
    }

    @Override
    public String verifyUser(String openId) {
        // openId Base64
        String encodedOpenId = Base64.getEncoder().encodeToString(openId.getBytes());
        return fuJianBocConfig.getVerifyUserUrl() + "?openid=" + URLEncoder.encode(encodedOpenId, StandardCharsets.UTF_8);
    }

    @Override
    public JSONObject sendUserJoinActivityDailyData(List<UserJoinActivityDataDto> userJoinActivityDataList) {
        // Hutool's signParams sorts the entries by key and joins them as key=value with "&", for
        // example appkey=..&appsecret=..&datalist=..&timestamp=.., then takes the MD5 hex of that
        // text.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("appkey", fuJianBocConfig.getWeChatAppKey());
        paramMap.put("appsecret", fuJianBocConfig.getWeChatAppSecret());
        // datalist is signed and sent as a JSON string nested inside the outer JSON, not as an
        // array.
        paramMap.put("datalist", JSONObject.toJSONString(userJoinActivityDataList));
        paramMap.put("timestamp", System.currentTimeMillis());
        String sign = SecureUtil.signParams(DigestAlgorithm.MD5, paramMap, "&", "=", true);
        paramMap.put("sign", sign);
        // appsecret is signed but never sent, so the receiver must already hold the same secret to
        // check the sign.
        paramMap.remove("appsecret");
        String urlPath = fuJianBocConfig.getWeChatUrl() + USER_LOG_URL_PATH;

        HttpPost httpPost = new HttpPost(urlPath);
        httpPost.setConfig(requestConfig);
        StringEntity se = new StringEntity(JSONObject.toJSONString(paramMap), "utf-8");
        httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
        log.info("福建中行每日用户数据上送请求，requestUrl：{}，params：{}", urlPath, JSONObject.toJSONString(paramMap));
        httpPost.setEntity(se);
        String res = fjBocRequest(httpPost);
        // fjBocRequest returns null on failure, so this method can return null, unlike the
        // encrypted calls.
        return JSONObject.parseObject(res);
    }

    @Override
    public JSONObject sendUserPvAndUvDailyData(List<UserPvAndUvDataDto> userPvAndUvDataList) {
        // The same signing and sending steps as sendUserJoinActivityDailyData, posted to the
        // activity-log path instead of the user-log path.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("appkey", fuJianBocConfig.getWeChatAppKey());
        paramMap.put("appsecret", fuJianBocConfig.getWeChatAppSecret());
        paramMap.put("datalist", JSONObject.toJSONString(userPvAndUvDataList));
        paramMap.put("timestamp", System.currentTimeMillis());
        String sign = SecureUtil.signParams(DigestAlgorithm.MD5, paramMap, "&", "=", true);
        paramMap.put("sign", sign);
        paramMap.remove("appsecret");

        String urlPath = fuJianBocConfig.getWeChatUrl() + ACTIVITY_LOG_URL_PATH;

        HttpPost httpPost = new HttpPost(urlPath);
        httpPost.setConfig(requestConfig);
        StringEntity se = new StringEntity(JSONObject.toJSONString(paramMap), "utf-8");
        httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
        log.info("福建中行活动PV/UV数据上送请求，requestUrl：{}，params：{}", urlPath, JSONObject.toJSONString(paramMap));
        httpPost.setEntity(se);
        String res = fjBocRequest(httpPost);
        return JSONObject.parseObject(res);
    }

    /**
     * 加密、签名后发送请求
     *
     * @param jsonStr    请求参数
     * @param urlPath    请求地址
     * @param httpMethod GET or POST 请求
     * @return JSONObject
     * @throws IOException ioexception
     */
    private JSONObject sendRequest(String jsonStr, String urlPath, HttpMethod httpMethod) throws IOException {
        // The same UTF-8 bytes are both encrypted and signed, so the receiver can check the
        // signature against the payload it decrypts.
        byte[] dataBytes = jsonStr.getBytes("UTF-8");
        String encResultData = getEncResultData(dataBytes);
        String signatureSign = getSignatureSign(dataBytes);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("encresult", encResultData);
        jsonObject.put("signdata", signatureSign);
        // The two-field object is turned into a string map so that the same values can become a
        // JSON body for POST or query parameters for GET. Every caller in this class passes POST.
        Map<String, String> params = JSONObject.parseObject(jsonObject.toJSONString(), new TypeReference<Map<String, String>>() {
        });
        String res = "";
        // 如果是POST
        if (httpMethod == HttpMethod.POST) {
            HttpPost httpPost = new HttpPost(urlPath);
            httpPost.setConfig(requestConfig);

            StringEntity se = new StringEntity(JSONObject.toJSONString(params), "utf-8");
            httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
            log.info("福建中行请求，requestUrl：{}，params：{}", urlPath, JSONObject.toJSONString(params));
            httpPost.setEntity(se);
            res = fjBocRequest(httpPost);
        } else {
            String assembleUrl = AssembleTool.assembleUrl(urlPath, params);
            log.info("福建中行-请求url，url:{}", assembleUrl);
            HttpGet httpGet = new HttpGet(assembleUrl);
            httpGet.setConfig(requestConfig);
            res = fjBocRequest(httpGet);
        }

        // A null or empty body parses to null, which the callers turn into an empty object.
        return JSONObject.parseObject(res);

    }

    /**
     * Returns the raw body, or null after logging when any exception occurs while executing the
     * request or reading the body.
     */
    private String fjBocRequest(HttpUriRequest httpRequest) {
        // try-with-resources closes the response, which returns its connection to the shared
        // client.
        try (CloseableHttpResponse response = httpClient.execute(httpRequest)) {
            String responseStr = EntityUtils.toString(response.getEntity());
            log.info("福建中行响应参数，param:{}", responseStr);
            return responseStr;
        } catch (Exception e) {
            log.warn("福建中行响应异常，url:{},param:{}", httpRequest.getURI().getPath(), JSON.toJSONString(httpRequest), e);
            return null;
        }
    }

    // 日志输出用，去掉appsecret
    private String withoutAppSecret(String jsonStr) {
        // Only a top-level appsecret key is removed. For example, {"appid":"a","appsecret":"s"} is
        // logged as {"appid":"a"}. Text that parses to null is logged unchanged.
        JSONObject logObject = JSON.parseObject(jsonStr);
        if (logObject == null) {
            return jsonStr;
        }
        logObject.remove("appsecret");
        return logObject.toJSONString();
    }

    private String getEncResultData(byte[] dataBytes) {
        // 用BC的参数创建一个公钥对象。
        String shPublicKey = fuJianBocConfig.getSHPublicKey();
        // A 130-character key carries one prefix byte ahead of the two 64-hex-digit coordinates,
        // so its first two characters are dropped. A 128-character key is used as is. A key
        // shorter than 128 characters makes substring throw.
        if (shPublicKey.length() == 130) {
            shPublicKey = shPublicKey.substring(2);
        }
        String shxHex = shPublicKey.substring(0, 64);
        String shhyHex = shPublicKey.substring(64, 128);
        ECPublicKeyParameters ecPublicKeyParameters = BCUtil.toSm2Params(shxHex, shhyHex);
        SM2 sm2 = new SM2(null, ecPublicKeyParameters);
        // Plain encoding and C1C2C3 ordering must match what the peer uses when it decrypts and
        // verifies, or the peer cannot read the data.
        sm2.usePlainEncoding();
        sm2.setMode(SM2Engine.Mode.C1C2C3);
        byte[] encData = sm2.encrypt(dataBytes, KeyType.PublicKey);
        // The ciphertext is sent as a hex string under the encresult key.
        return ConverTool.parseByte2HexStr(encData);
    }

    private String getSignatureSign(byte[] dataBytes) throws IOException {
        // The signed text is the hex SM3 digest of the payload followed by the app id. For
        // example, digest "ab12…" and app id "X" gives the text "ab12…X".
        String sm2SignTextData = SM3.byteArrayToHexString(SM3.hash(dataBytes)) + fuJianBocConfig.getAppId();
        byte[] sm2SignDataBytesData = sm2SignTextData.getBytes("UTF-8");
        ECPrivateKeyParameters privateKeyParameters = BCUtil.toSm2Params(fuJianBocConfig.getPTPrivateKeyHex());
        SM2 sm2Sign = new SM2(privateKeyParameters, null);
        sm2Sign.usePlainEncoding();
        sm2Sign.setMode(SM2Engine.Mode.C1C2C3);
        // No signer ID is passed, and plain encoding makes the signature the raw r and s values
        // instead of a DER structure.
        byte[] sign = sm2Sign.sign(sm2SignDataBytesData, null);
        return HexUtil.encodeHexStr(sign);
    }

    private String decodeResult(String encResultData) throws UnsupportedEncodingException {
        ECPrivateKeyParameters ecPrivateKeyParameters = BCUtil.toSm2Params(fuJianBocConfig.getPTPrivateKeyHex());
        SM2 sm2pri = new SM2(ecPrivateKeyParameters, null);
        sm2pri.usePlainEncoding();
        sm2pri.setMode(SM2Engine.Mode.C1C2C3);
        // The reply's encresult is hex, and it is decrypted with the same private key used for
        // signing, in the same C1C2C3 mode.
        byte[] decdata = sm2pri.decrypt(ConverTool.parseHexStr2Byte(encResultData), KeyType.PrivateKey);
        return new String(decdata, "UTF-8");
    }

    private boolean verifyResult(String decodeBody, String signatureSign) throws IOException {
        String shPublicKey = fuJianBocConfig.getSHPublicKey();
        // The public key is parsed the same way as in getEncResultData, so the same 130- and
        // 128-character rules apply.
        if (shPublicKey.length() == 130) {
            shPublicKey = shPublicKey.substring(2);
        }
        String xhex = shPublicKey.substring(0, 64);
        String yhex = shPublicKey.substring(64, 128);
        ECPublicKeyParameters params = BCUtil.toSm2Params(xhex, yhex);
        SM2 sm2Verify = new SM2(null, params);
        sm2Verify.usePlainEncoding();
        sm2Verify.setMode(SM2Engine.Mode.C1C2C3);
        // The reply's signed text is the SM3 hex of the decrypted body followed by getSignInfo(),
        // not the app id used for outgoing signatures.
        String sm2signtext = SM3.byteArrayToHexString(SM3.hash(decodeBody.getBytes("UTF-8"))) + fuJianBocConfig.getSignInfo();
        byte[] sm2signdataBytes = sm2signtext.getBytes("UTF-8");
        return sm2Verify.verify(sm2signdataBytes, HexUtil.decodeHex(signatureSign));
    }

    private JSONObject assembleResult(JSONObject jsonObject) throws IOException {
        JSONObject result = new JSONObject();
        String decodeBody = "";
        // Any msgcde other than "0000", including a missing one, returns the reply as received,
        // with no decryption or signature check.
        if (!"0000".equals(jsonObject.getString("msgcde"))) {
            // 福建中行错误返回，直接返回
            return jsonObject;
        }

        if (jsonObject.containsKey("encresult")) {
            String encresult = jsonObject.getString("encresult");
            decodeBody = decodeResult(encresult);
            result = JSON.parseObject(decodeBody);
            // The decrypted object replaces the envelope, so msgcde is copied in to keep the
            // success code visible to callers.
            result.put("msgcde", jsonObject.getString("msgcde"));
        }

        // 解析数据验签
        if (StringUtils.isBlank(decodeBody)
                || StringUtils.isBlank(jsonObject.getString("signdata"))
                || !verifyResult(decodeBody, jsonObject.getString("signdata"))) {
            log.error("验签失败");
            // On failure, the raw envelope is returned with msgcde changed to "E0S", so callers
            // never see unverified decrypted data.
            jsonObject.put("msgcde", "E0S");
            jsonObject.put("msg", "验签失败,签名数据错误");
            return jsonObject;
        }
        return result;
    }

}
