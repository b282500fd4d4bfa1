/*
 * Signs, encrypts and decrypts request data for an external partner API, each helper working on
 * one step and the caller chaining them. Bodies are signed with SHA256withRSA using a private key,
 * and responses are checked against the partner's public key. Payloads are AES/CBC encrypted with
 * a fresh key and vector, and those values are RSA-encrypted in chunks. Keys, JWT key config and
 * user-info URLs are looked up per appId from the shared HsbcConfig maps, and each lookup throws
 * IllegalArgumentException when the entry is missing. A JWT header token can also be built, and a
 * consumer's uid read from remote extra data.
 */
package cn.com.talrevex.tool.hsbc;

import cn.com.talrevex.constant.hsbc.HsbcConfig;
import cn.com.talrevex.consumer.center.api.dto.ConsumerExtraDto;
import cn.com.talrevex.consumer.center.api.remoteservice.RemoteConsumerExtraService;
import cn.com.talrevex.wolf.dubbo.DubboResult;
import cn.hutool.crypto.digest.DigestAlgorithm;
import cn.hutool.crypto.digest.Digester;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import io.jsonwebtoken.Jwts;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Base64Utils;

/**
 * A Spring singleton with no per-call state, so one instance can serve concurrent requests; each
 * method creates its own Signature, Cipher or KeyGenerator.
 */
@Component
public class HsbcTool {

    /**
     * 签名算法
     */
    private static final String SHA256_WITH_RSA = "SHA256withRSA";

    /**
     * AES模式 CBC 填充方式:PKCS5Padding
     */
    private static final String AES_PADDING_MODE = "AES/CBC/PKCS5Padding";

    /**
     * RSA模式 ECB 填充方式:PKCS1Padding
     */
    private static final String RSA_PADDING_MODE = "RSA/ECB/PKCS1Padding";

    /**
     * AES算法标志
     */
    private static final String ALGORITHM_AES = "AES";

    /**
     * 固定前缀串值
     */
    private static final String JWT_TOKEN_PREFIX = "JWS ";

    /**
     * RSA分组加密的最大长度
     */
    private static final int TALREVEX_RSA_MAX_ENCRYPT_LEN = 245;

    /**
     * RSA分组解密的最大长度
     */
    private static final int HSBC_RSA_MAX_DECRYPT_LEN = 256;

    /**
     * 向量长度
     */
    private static final int VECTOR_LENGTH = 16;

    /**
     * 密钥长度
     */
    private static final int KEY_LENGTH = 256;

    @Resource
    private HsbcConfig hsbcConfig;

    @Resource
    private RemoteConsumerExtraService remoteConsumerExtraService;

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * 生成请求body signature
     *
     * @param plainText 原文（json字符串）
     * @param rsaTalrevexPrivateKey 私钥
     * @return Base64的签名串
     */
    public String sign(String plainText, PrivateKey rsaTalrevexPrivateKey) throws Exception {

        /* RSA SHA256 加签 BODY*/
        Signature sign = Signature.getInstance(SHA256_WITH_RSA);
        // The signature covers the UTF-8 bytes of the text exactly as passed, so the caller must
        // send the same string, byte for byte, or the peer's check fails.
        sign.initSign(rsaTalrevexPrivateKey);
        sign.update(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeBase64String(sign.sign());
    }

    /**
     * 验证签名
     *
     * @param origin 签名
     * @param hsbcPublicKey 汇丰公钥
     * @param param 业务方params参数
     */
    public boolean verifySign(byte[] origin, PublicKey hsbcPublicKey, String param) throws Exception {
        Signature signature = Signature.getInstance(SHA256_WITH_RSA);
        signature.initVerify(hsbcPublicKey);
        signature.update(param.getBytes(StandardCharsets.UTF_8));
        // The result is false on a mismatch rather than an exception; a malformed signature array
        // can still throw SignatureException.
        return signature.verify(origin);
    }

    /**
     * AES/CBC/PKCS5Padding 加密
     *
     * @param plainText 原文json字符串
     * @param key aes密钥
     * @param vector 16字节向量
     */
    public String aesEncrypt(String plainText, byte[] key, byte[] vector) throws Exception {
        // Only lengths that are not a multiple of 16 are rejected here, so 16 passes and 20
        // throws; the Cipher init on the next lines then enforces the exact AES block size.
        if (vector.length % VECTOR_LENGTH != 0) {
            throw new IllegalArgumentException(String.format("向量长度异常 期望=%s 实际=%s", VECTOR_LENGTH, vector.length));
        }
        IvParameterSpec ivParameterSpec = new IvParameterSpec(vector);
        SecretKey secretKeySpec = new SecretKeySpec(key, ALGORITHM_AES);
        Cipher cipher = Cipher.getInstance(AES_PADDING_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte UTF-8 input becomes 32 bytes of
        // ciphertext before Base64.
        byte[] bytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        return Base64Utils.encodeToString(bytes);
    }

    /**
     * AES解密
     *
     * @param cipherText 密文
     * @param key        aes密钥
     * @param vector 16字节向量
     */
    public String aesDecrypt(byte[] cipherText, byte[] key, byte[] vector) throws Exception {
        if (vector.length % VECTOR_LENGTH != 0) {
            throw new IllegalArgumentException(String.format("向量长度异常 期望=%s 实际=%s", VECTOR_LENGTH, vector.length));
        }
        IvParameterSpec ivParameterSpec = new IvParameterSpec(vector);
        SecretKey secretKeySpec = new SecretKeySpec(key, ALGORITHM_AES);
        Cipher cipher = Cipher.getInstance(AES_PADDING_MODE);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        // The input is raw bytes, so a Base64 ciphertext must be decoded by the caller first; a
        // wrong key or vector usually fails here with BadPaddingException.
        byte[] bytes = cipher.doFinal(cipherText);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] generateAesVector() throws NoSuchAlgorithmException {
        // Returns 16 random bytes for the CBC vector, and this provider name exists only on
        // platforms that ship the native PRNG.
        SecureRandom sr = SecureRandom.getInstance("NativePRNGNonBlocking");
        return sr.generateSeed(VECTOR_LENGTH);
    }

    public byte[] generateAesKey() throws NoSuchAlgorithmException {
        KeyGenerator kg = KeyGenerator.getInstance(ALGORITHM_AES);
        // A 256-bit key, so the encoded result is 32 bytes and selects AES-256 in aesEncrypt and
        // aesDecrypt.
        kg.init(KEY_LENGTH);
        SecretKey secretKey = kg.generateKey();
        return secretKey.getEncoded();
    }

    /**
     * rsa加密
     * 需要处理分段
     */
    public byte[] rsaEncrypt(byte[] plainText, PublicKey hsbcPublicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_PADDING_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, hsbcPublicKey);
        // 245 is a 256-byte modulus minus the 11 bytes of PKCS#1 v1.5 padding, so input up to 245
        // bytes is one block and longer input is cut into 245-byte chunks, each giving one full
        // modulus-sized block.
        return (plainText.length > TALREVEX_RSA_MAX_ENCRYPT_LEN)
                ? doSplit(plainText, cipher, TALREVEX_RSA_MAX_ENCRYPT_LEN) : cipher.doFinal(plainText);
    }

    /**
     * RSA解密
     * 需要处理分段
     */
    public byte[] rsaDecrypt(byte[] cipherText, PrivateKey rsaTalrevexPrivateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_PADDING_MODE);
        cipher.init(Cipher.DECRYPT_MODE, rsaTalrevexPrivateKey);
        // Each encrypted block is one 256-byte modulus, so anything longer is split into 256-byte
        // blocks that are decrypted separately and joined.
        return (cipherText.length > HSBC_RSA_MAX_DECRYPT_LEN)
                ? doSplit(cipherText, cipher, HSBC_RSA_MAX_DECRYPT_LEN) : cipher.doFinal(cipherText);
    }

    /**
     * 分组加解密操作
     *
     * @param cipherText 加解密前的byte[]
     * @param cipher 密钥类
     * @param threshold 分组最大字节数
     * @return 加解密后的byte[]
     */
    private byte[] doSplit(byte[] cipherText, Cipher cipher, int threshold) throws Exception {

        int len = cipherText.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int i = 0, offSet = 0;
        // doFinal resets the cipher to its initialised state after each call, which is what lets
        // one Cipher process every chunk in turn.
        while (len - offSet > 0) {
            byte[] cache;
            if (len - offSet > threshold) {
                cache = cipher.doFinal(cipherText, offSet, threshold);
            } else {
                cache = cipher.doFinal(cipherText, offSet, len - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            // The offset is recomputed from the chunk count; for 600 bytes and a threshold of 245
            // it goes 0, 245, 490, and the last chunk is 110 bytes.
            offSet = i * threshold;
        }
        out.close();
        return out.toByteArray();
    }

    public String getHostName(String url) {
        // Returns everything before the first '?', so "a/b?x=1" gives "a/b"; a URL with no '?'
        // makes indexOf return -1 and substring throws StringIndexOutOfBoundsException.
        return url.substring(0, url.indexOf('?'));
    }

    public String getParamUrl(String url) {
        // Returns everything after the first '?', so "a/b?x=1&y=2" gives "x=1&y=2"; with no '?'
        // the index becomes 0 and the whole URL comes back.
        return url.substring(url.indexOf('?') + 1);
    }

    /**
     * 生成汇丰jwt-token头
     */
    public String generateToken(Map<String, Object> claims, Long appId) throws Exception {

        // 1000 * 60 * 60 * 12 = 43,200,000 ms, i.e. 12 hours; the product fits in an int before it
        // is added to the long.
        Date expireDate = new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 12);

        // jwt header参数
        Map<String, Object> headers = Maps.newHashMap();
        // The header values are fixed for every appId; only the signing key changes with the
        // appId.
        headers.put("kid", "FB9B22FCAC8C839F");
        headers.put("typ", "JWT");
        headers.put("ver", "1.0");
        headers.put("alg", "PS256");

        // Resolved before building so that a missing config fails before any token work starts.
        String hsbcJwtKeyConf = findHsbcJwtKeyConfByAppId(appId);

        // jwt-token
        return JWT_TOKEN_PREFIX + Jwts.builder().setHeaderParams(headers) //添加header参数
                .setClaims(claims)  //设置对象参数
                .setExpiration(expireDate) //设置过期时间
                .setId("11111111") //token唯一标识
                .signWith(SignUtil.readPrivateFromPEMFile(hsbcJwtKeyConf)).compact(); //设置密钥
    }

    public String sha256(String plainText) {
        Digester sha256 = new Digester(DigestAlgorithm.SHA256);
        // Returns the digest as a hex string (64 characters for SHA-256), unlike the Base64 used
        // for signatures in this class.
        return sha256.digestHex(plainText);
    }

    /**
     * hsbc公钥
     */
    public PublicKey findHsbcPublicKeyByAppId(Long appId) {
        // This map is keyed by the Long appId itself, while the JWT and user-info maps below are
        // keyed by its String form.
        PublicKey publicKey = hsbcConfig.getAppId2HsbcPublicKeyMap().get(appId);
        if (Objects.isNull(publicKey)) {
            throw new IllegalArgumentException(String.format("汇丰公钥查询失败，appId = %s", appId));
        }
        return publicKey;
    }

    /**
     * 兑吧私钥
     */
    public PrivateKey findTalrevexPrivateKeyByAppId(Long appId) {
        PrivateKey privateKey = hsbcConfig.getAppId2RsaTalrevexPrivateKeyMap().get(appId);
        if (Objects.isNull(privateKey)) {
            // Failing here, before any signing or decryption, turns a missing key into a clear
            // message rather than a null key error later.
            throw new IllegalArgumentException(String.format("兑吧查询失败，appId = %s", appId));
        }
        return privateKey;
    }

    /**
     * 汇丰jwt key配置
     */
    private String findHsbcJwtKeyConfByAppId(Long appId) {
        // A blank value counts as missing here, whereas findUserInfoUrlByAppId only rejects null,
        // so an empty URL would pass there.
        String jwtKeyConf = hsbcConfig.getAppId2JwtKeyConfMap().get(String.valueOf(appId));
        if (StringUtils.isBlank(jwtKeyConf)) {
            throw new IllegalArgumentException(String.format("汇丰jwt key配置查询失败，appId = %s", appId));
        }
        return jwtKeyConf;
    }

    /**
     * 获取用户信息的url地址
     */
    public String findUserInfoUrlByAppId(Long appId) {
        String userInfoUrl = hsbcConfig.getAppId2UserInfoUrlMap().get(String.valueOf(appId));
        if (Objects.isNull(userInfoUrl)) {
            throw new IllegalArgumentException(String.format("汇丰userInfoUrl查询失败，appId = %s", appId));
        }
        return userInfoUrl;
    }

    /**
     * 从用户扩展信息取出uid
     */
    @Deprecated
    public String getUidByConsumerId(Long consumerId) {

        if (Objects.isNull(consumerId)) {
            throw new IllegalArgumentException("[hsbc]获取uid失败 consumerId为空");
        }

        DubboResult<ConsumerExtraDto> dubboResult = remoteConsumerExtraService.findByConsumerId(consumerId);
        // A failed remote call is turned into an exception instead of an empty uid.
        if (!dubboResult.isSuccess()) {
            throw new IllegalArgumentException(String.format("[hsbc]cid = %s 获取uid失败, remoteConsumerExtraService#findByConsumerId异常", consumerId));
        }

        ConsumerExtraDto consumerExtraDto = dubboResult.getResult();
        if (StringUtils.isBlank(consumerExtraDto.getJson())) {
            throw new IllegalArgumentException(String.format("[hsbc]cid = %s 获取uid失败， json字段为空", consumerId));
        }

        // The extra data is a JSON string, and uid must be a non-blank top-level field, or the
        // method throws with the raw JSON in the message.
        JSONObject extJson = JSON.parseObject(consumerExtraDto.getJson());
        String uid = extJson.getString("uid");
        if (StringUtils.isBlank(uid)) {
            throw new IllegalArgumentException(String.format("[hsbc]cid = %s 获取uid失败，json = %s", consumerId, consumerExtraDto.getJson()));
        }

        return uid;
    }

}
