/*
 * Builds environment-specific key file paths from one static suffix and stores the merchant key
 * metadata for signing and decryption. setEnv must run before setKeyMetadata and initApi, since
 * both read ENV_SUFFIX when they build file names.
 */
package cn.com.talrevex.tool.sn;

import cn.com.talrevex.dto.sn.SnbRequestParam;
import cn.com.talrevex.service.KeyMetadata;

/**
 * 
 * Snb
 *
 */
public class SnbSignUtil {

	public static String ENV_SUFFIX = "";

	public static SignatureVerifier VERIFIER = new SignatureVerifier();

	public static KeyMetadata keyMetadata = null;
	
	/**
	 * 初始化商户数据，Api初始化前调用
	 * @param appCode 商户号
	 * @param channelId 交易渠道
	 */
	public static void initApi(String appCode, String channelId) {
		SnbRequestParam.setAppCode(appCode);
		SnbRequestParam.setChannelId(channelId);
		SnbUtil.loadSnbPublicKey();
	}

	public static void setEnv(InitData.ENV env) {
		switch (env) {
			case sit: ENV_SUFFIX = "sit"; break;
			case uat: ENV_SUFFIX = "uat"; break;
			case prd: ENV_SUFFIX = ""; break;
		}
	}

	public static String getSnbPublicKeyPath() {
		// With env uat this gives /bankKey/SnbPublicKeyuat.cer, and with prd it gives
		// /bankKey/SnbPublicKey.cer.
		return "/bankKey/SnbPublicKey" + ENV_SUFFIX + ".cer";
	}

	/**
	 * With a null path and env sit this yields /selfKey/MerPriKeysit.pfx. A path without a
	 * trailing slash gets one added before the file name.
	 */
	public static void setKeyMetadata(String keyStorePwd, String keyPwd, String merPrivatePath) {
		if (merPrivatePath == null) {
			merPrivatePath = InitData.MerPriKeyPath;
		}
		if (!merPrivatePath.endsWith("/")) {
			merPrivatePath += "/";
		}
		merPrivatePath += "MerPriKey" + ENV_SUFFIX + ".pfx";

		keyMetadata = new KeyMetadata("1", merPrivatePath, keyStorePwd, null, keyPwd);
		return;
	}

}
