/*
 * Builds the header map for a signed JSON POST. It hashes the body, draws a nonce and a timestamp,
 * HMAC-SHA256-signs a canonical string made from those values and the URL path, and returns it all
 * as headers. The public getSignHeaders drives the private helpers, and the private overload of
 * the same name builds the sorted custom-header block that goes into the signed string.
 */
package cn.com.talrevex.tool;

import cn.com.talrevex.biz.Exception.ThirdpatyException;

import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class GuMingSignTool {

	private static final String SIGN_ALGORITHM = "HmacSHA256";

	private GuMingSignTool() {
	}

	/**
	 * One Date and one nonce feed both the signature and the x-ca-timestamp, date and x-ca-nonce
	 * headers, so the server can rebuild the same string. A null jsonBody throws
	 * NullPointerException in getContentMD5.
	 */
	public static Map<String, String> getSignHeaders(String urlPath, String jsonBody, String appKey, String appSecret) {
		Date now = new Date();
		String uuid = UUID.randomUUID().toString();
		String contentMD5 = getContentMD5(jsonBody);
		Map<String, String> headers = Maps.newHashMap();
		headers.put("x-ca-key", appKey);
		headers.put("x-ca-signature", getSign(now, urlPath, contentMD5, uuid, appKey, appSecret));
		headers.put("x-ca-timestamp", String.valueOf(now.getTime()));
		headers.put("x-ca-nonce", uuid);
		headers.put("content-md5", contentMD5);
		// Names exactly the three headers that the private getSignHeaders folds into the signed
		// string.
		headers.put("x-ca-signature-headers", "x-ca-nonce,x-ca-timestamp,x-ca-key");
		headers.put("date", String.valueOf(now.getTime()));
		headers.put("accept", "application/json;charset=UTF-8");
		headers.put("content-type", "application/json;charset=UTF-8");
		return headers;
	}

	private static String getSign(Date date, String urlPath, String contentMD5, String uuid, String appKey,
			String appSecret) {
		String signHeaders = getSignHeaders(appKey, date, uuid);
		// POST\n{Content-Type头的值}\n{content-md5头的值}\n{Accept头的值}\n{date头的值}\n{所有自定义头排序拼接xxx:yyy\n}{url}
		StringBuilder builder = new StringBuilder();
		builder.append("POST").append("\n");
		builder.append("application/json;charset=UTF-8").append("\n");
		builder.append(contentMD5).append("\n");
		builder.append("application/json;charset=UTF-8").append("\n");
		builder.append(date.getTime()).append("\n");
		builder.append(signHeaders);
		builder.append(urlPath);
		String stringToSign = builder.toString();
		try {
			Mac mac = Mac.getInstance(SIGN_ALGORITHM);
			// The UTF-8 bytes of the app secret are the HMAC key, and the Base64 of the 32-byte
			// MAC is the signature; any crypto failure is rethrown as ThirdpatyException.
			byte[] keyBytes = appSecret.getBytes(StandardCharsets.UTF_8);
			mac.init(new SecretKeySpec(keyBytes, 0, keyBytes.length, SIGN_ALGORITHM));
			byte[] value = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(value);
		} catch (Exception e) {
			throw new ThirdpatyException("Acme sign生成失败");
		}
	}

	private static String getSignHeaders(String appKey, Date now, String uuid) {
		// TreeMap sorts the keys to x-ca-key, x-ca-nonce, x-ca-timestamp, and each is written as
		// "name:value" plus a newline, so the URL path follows directly after a newline.
		Map<String, String> map = Maps.newTreeMap();
		map.put("x-ca-key", appKey);
		map.put("x-ca-nonce", uuid);
		map.put("x-ca-timestamp", String.valueOf(now.getTime()));
		StringBuilder builder = new StringBuilder();
		for (String key : map.keySet()) {
			String value = map.getOrDefault(key, "");
			String header = String.format("%s:%s", key, value);
			builder.append(header).append("\n");
		}
		return builder.toString();
	}

	private static String getContentMD5(String body) {
		// Base64 of the raw 16-byte MD5 digest, not hex, so the value is always 24 characters,
		// even for an empty body.
		byte[] bytes = DigestUtils.md5(body.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(bytes);
	}

}
