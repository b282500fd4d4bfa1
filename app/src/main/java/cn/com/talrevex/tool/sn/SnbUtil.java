/*
 * Builds signed, encrypted requests and decrypts and verifies responses. send collects header
 * fields and a fresh random number, then calls sendDataToSNB. That method encrypts the payload
 * JSON with SMS4 keyed by the random number, and it signs the sorted header and payload fields
 * with the merchant private key. The random number itself travels RSA-encrypted under the bank
 * public key. extendMap reverses this: it recovers the random number with the private key,
 * decrypts the payload and checks the signature with the cached bank public key. loadSnbPublicKey
 * must have succeeded first.
 */
package cn.com.talrevex.tool.sn;

import cn.com.talrevex.dto.sn.PayLoadParam;
import cn.com.talrevex.dto.sn.SnbRequestParam;
import cn.com.talrevex.service.Encryptor;
import cn.com.talrevex.service.KeyMetadata;
import cn.com.talrevex.service.KeyRegistry;
import cn.com.talrevex.service.impl.AESEncryptor;
import cn.com.talrevex.service.impl.KeyRegistryImpl;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 
 * SnbUtil类
 * 
 *
 */
public class SnbUtil {
	private final static Logger log = LoggerFactory
			.getLogger(SnbUtil.class);

	public static Encryptor AESENCRYPTOR = new AESEncryptor();

	public static KeyRegistry KEYREGISTRY = new KeyRegistryImpl();

	public static SignatureSigner SIGNATURESIGNER = new SignatureSigner();

	public static SignatureVerifier SIGNATUREVERIFIER = new SignatureVerifier();

	/**
	 * Stays null until loadSnbPublicKey succeeds; both encyptRandomNum and response verification
	 * depend on it.
	 */
	public static PublicKey snbPublicKey = null;
	

	
	/**
	 * 加密随机数
	 * @param randomNum
	 * @return
	 */
	public static String encyptRandomNum(String randomNum) {
		// Encrypts the random number's default-charset bytes under the bank public key, so only
		// the holder of the matching private key can recover the payload key.
		byte[] secretKeyBytes = AESENCRYPTOR.encrypt("RSA", randomNum.getBytes(), snbPublicKey);
		return Hex.toHex(secretKeyBytes);
	}
	
	/**
	 * 生成随机数
	 * @return
	 */
	public static String genRandomNum() {
		Random random = new SecureRandom();   
		StringBuffer randomKey = new StringBuffer();  
		// Appends 18 single-digit values from nextInt(9), so the result is always 18 characters
		// long and may start with 0.
		for(int i = 0; i < 18; i++) {  
			randomKey = randomKey.append(new Integer(random.nextInt(9)).toString());              
		}  
		return randomKey.toString();
	}

	/**
	 * 组装HTTP body数据(dataMap),并对待验签数据处理
	 * 
	 * @param dataMap
	 * @param payLoad
	 * @param rand
	 * @return
	 * @throws JsonProcessingException
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, String> sendDataToSNB(Map<String, String> dataMap, PayLoadParam payLoad, String rand, KeyMetadata keyMetadata) 
			throws JsonProcessingException, UnsupportedEncodingException {
		
		//payload 加密
		Map payloadMap = bean2Map(payLoad);
		// The plain JSON is encrypted here, but the unencrypted payloadMap is what goes into the
		// signed text below.
		String payloadJson = InitData.OBJECTMAPPER.writeValueAsString(payloadMap);
		String payload = encyptPayload(payloadJson, rand);
		
	
		//组装待签名的Map(http header+payload加密前的head信息)，用于验签
		Map plainMap = new HashMap();
		// Header fields go in first, so a payload property with the same name as a header
		// overrides it in the signed text.
		plainMap.putAll(dataMap);
		plainMap.putAll(payloadMap);
   
		//将待签名的数据从key按照ASCII码排序，转换为字符串   
		String plain = Permutation.sort(plainMap, InitData.CHARSET_UTF8);
       
       //签名
		String signature = sign(plain, InitData.Algorithm, keyMetadata);
		 
        // payload and signature are added only after signing, so neither is part of the signed
        // text; the caller's dataMap is changed and returned.
        dataMap.put("payload", payload);
        dataMap.put("signature", signature);
        
		return dataMap;
	}
	
	
	/**
	 * 响应报文转换成map，报文解密并验签，对待验签报文处理
	 * @param respMap
	 * @return
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public static Map extendMap(Map respMap) throws JsonParseException, JsonMappingException, IOException {
		String RespCode = (String)respMap.get("respCode");
		// Only this success code leads to decryption and verification; any other response is
		// returned as received.
		if("00000000".equals(RespCode)){
			String respPayload = (String)respMap.get("payload");
			String respSecretKey = (String)respMap.get("secretKey");
			String respSignature = (String)respMap.get("signature");
			
			//组装待验签的Map，用于验签
			Map respPlainMap = new HashMap();
			// secretKey stays in the map, just as it was in the signed request header, while
			// payload and signature are removed.
			respPlainMap.putAll(respMap);
			respPlainMap.remove("payload");
			respPlainMap.remove("signature");
		   
			//解密
			String respRandomNum = decodeSecretKey(respSecretKey, (PrivateKey)KEYREGISTRY.getKey(SnbSignUtil.keyMetadata));

			//解密报文转化为Map
			Map respPayloadMap = decyptPayload(respPayload, respRandomNum);
			// The decrypted payload fields are merged over the header fields before sorting,
			// mirroring how the request was signed.
			respPlainMap.putAll(respPayloadMap);
			
			 //报问排序
			String respPlain = Permutation.sort(respPlainMap, InitData.CHARSET_UTF8);
			log.info("返回报文的签名原文：[" + respPlain +"]");
			boolean verifyRes = verify(respPlain, respSignature, InitData.Algorithm, snbPublicKey);
			if(verifyRes){
				// The check result and the exact sorted text go back to the caller in the same map
				// as the response fields.
				respPlainMap.put("verifyRes", true);
			}else {
				respPlainMap.put("verifyRes", false);
			}
			respPlainMap.put("respPlain", respPlain);
			return respPlainMap;
		}else {
			log.info("respCode[" + RespCode + "]");
			return respMap;
		}
		
	}

	/**
	 * 对payload加密
	 * @param payloadJson
	 * @param randomNum
	 * @return
	 */
	public static String encyptPayload(String payloadJson, String randomNum) {
		// The 18-digit random number's bytes serve as the SMS4 key, and the cipher bytes are
		// hex-encoded for transport.
		byte[] enOut = SMS4Util.encodeSMS4(payloadJson, randomNum.getBytes());
        return Hex.toHex(enOut);
	}
	
	/**
	 * 对payload解密，并转为Map
	 * @param payload
	 * @param randomNum
	 * @return
	 * @throws IOException
	 */
	public static Map decyptPayload(String payload, String randomNum) throws IOException {
		// Reverses encyptPayload: hex to bytes, SMS4 decryption with the same random-number bytes,
		// then JSON to a Map.
		String deOut = SMS4Util.decodeSMS4toString(Hex.toByte(payload), randomNum.getBytes());
		System.out.println("payload==json str===" + deOut );
		return InitData.OBJECTMAPPER.readValue(deOut, Map.class);
	}

	/**
	 * 签名
	 * 
	 * @param plain
	 * @param algorithm
	 * @param keyMetadata
	 * @return
	 */
	public static String sign(String plain, String algorithm,KeyMetadata keyMetadata) {
		

		// The private key is looked up from the registry on every call, using the metadata built
		// in SnbSignUtil.setKeyMetadata.
		Key privatekey = KEYREGISTRY.getKey(keyMetadata);

		return SIGNATURESIGNER.sign(plain, algorithm,
				(PrivateKey) privatekey);
	}
	
	/**
	 * 对secretKey解密
	 * 
	 * @param secretKey
	 * @param privateKey
	 * @return
	 */
	public static String decodeSecretKey(String secretKey,
			PrivateKey privateKey) {

		byte[] decodedData = AESENCRYPTOR
				.decrypt("RSA", Hex.toByte(secretKey), privateKey);

		// Turns the decrypted bytes back into the random-number string with the default charset,
		// matching how encyptRandomNum produced them.
		return new String(decodedData);
	}


	/**
	 * 验证签名
	 * 
	 * @param plain
	 * @param signature
	 * @param algorithm
	 * @param publicKey
	 * @return
	 */
	public static boolean verify(String plain, String signature,
			String algorithm, PublicKey publicKey) {

		return SIGNATUREVERIFIER.verify(plain, signature, algorithm, publicKey);
	}
	
	/**
	 * 获取YYYY-MM-dd HH:mm:ss时间戳
	 * 
	 * @return
	 */
	public static String getTimestamp() {
		// A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
		// the JVM default time zone applies.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return sdf.format(new Date(System.currentTimeMillis()));
	}

	public static Map<String, String> send(SnbRequestParam snbRequestDto) throws Exception {

		//随机数
		String rand = genRandomNum();

		//组装 HTTP Header
		Map<String, String> dataMap = new HashMap<String, String>();
		// appCode and channelId come from the static values set in SnbSignUtil.initApi, not from
		// the request object.
		dataMap.put("appCode", SnbRequestParam.getAppCode());
		dataMap.put("channelSerialNo", snbRequestDto.getChannelSerialNo());
		dataMap.put("timestamp", getTimestamp());
		dataMap.put("algorithm", InitData.Algorithm);
		dataMap.put("channelId", SnbRequestParam.getChannelId());
		dataMap.put("secretKey", encyptRandomNum(rand));
		dataMap.put("transCode", snbRequestDto.getTransCode());

		// Optional fields are added only when non-empty, so absent ones are left out of both the
		// header and the signed text.
		if (!isEmpty(snbRequestDto.getDeviceId())) {
			dataMap.put("deviceId", snbRequestDto.getDeviceId());
		}
		if (!isEmpty(snbRequestDto.getTerminal())) {
			dataMap.put("terminal", snbRequestDto.getTerminal());
		}
		if (!isEmpty(snbRequestDto.getGps())) {
			dataMap.put("gps", snbRequestDto.getGps());
		}
		if (!isEmpty(snbRequestDto.getIpAddress())) {
			dataMap.put("ipAddress", snbRequestDto.getIpAddress());
		}
		if (!isEmpty(snbRequestDto.getMacAddress())) {
			dataMap.put("macAddress", snbRequestDto.getMacAddress());
		}
		if (!isEmpty(snbRequestDto.getOsVersion())) {
			dataMap.put("osVersion", snbRequestDto.getOsVersion());
		}
		if (!isEmpty(snbRequestDto.getOpenId())) {
			dataMap.put("openId", snbRequestDto.getOpenId());
		}

		//组装 Payload
		return sendDataToSNB(dataMap, snbRequestDto.getPayLoad(), rand, SnbSignUtil.keyMetadata);
	}

	/**
	 * 将BO（JavaBean）转为map类型，然后返回这个map类型值
	 * BO（JavaBean）类必须实现setter与getter方法
	 * @param BO
	 *            BO（JavaBean）
	 * @return Map对象
	 */
	public static Map<String, Object> bean2Map(Object BO) {
		// Spring's BeanWrapper lists every JavaBean property, including the read-only class
		// property.
		BeanWrapperImpl bean = new BeanWrapperImpl(BO);
		PropertyDescriptor[] desc = bean.getPropertyDescriptors();
		Map<String, Object> datamap = new HashMap<String, Object>(desc.length);
		String name;
		try {
			for (int i = 0; i < desc.length; i++) {
				name = desc[i].getName();
				// Requiring both a getter and a setter drops read-only properties such as class.
				// Null values are skipped, so unset fields are neither sent nor signed.
				if (bean.isWritableProperty(name) && bean.isReadableProperty(name)) {
					Object value = bean.getPropertyValue(name);
					if(value != null){
						datamap.put(name, value);
					}
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return datamap;
	}

	public static PublicKey loadSnbPublicKey() {
		// Returns the cached key once loaded, so a later setEnv change does not switch
		// certificates.
		if(snbPublicKey != null){
			return snbPublicKey;
		}
		// The leading slash resolves the path from the classpath root. A missing resource leads to
		// an exception in generateCertificate, which the catch below handles.
		try (InputStream in = SnbUtil.class.getResourceAsStream(SnbSignUtil.getSnbPublicKeyPath())) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf
					.generateCertificate(in);

			snbPublicKey = cert.getPublicKey();

			return cert.getPublicKey();
		} catch (Exception ex) {
			// On any failure the error is logged and null is returned, while snbPublicKey stays
			// null so a later call tries again.
			log.error("", ex);
			return null;
		}
	}

	public static boolean isEmpty(String str) {
		// Treats null and "" alike, while a string holding only spaces counts as present.
		return str == null || str.isEmpty();
	}

}
