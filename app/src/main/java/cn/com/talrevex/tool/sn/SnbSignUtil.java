package cn.com.talrevex.tool.sn;

import cn.com.talrevex.dto.sn.SnbRequestParam;
import cn.com.talrevex.service.KeyMetadata;

/**
 * 
 * Snb
 *
 */
public class SnbSignUtil {

	/**
	 * File name suffix for the current environment. It is empty for prd.
	 */
	public static String ENV_2 = "";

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
			case sit: ENV_2 = "sit"; break;
			case uat: ENV_2 = "uat"; break;
			// An empty suffix makes the prd files plain names, such as SnbPublicKey.cer.
			case prd: ENV_2 = ""; break;
		}
	}

	public static String getSnbPublicKeyPath() {
		// For example, sit gives "/bankKey/SnbPublicKeysit.cer".
		return "/bankKey/SnbPublicKey" + ENV_2 + ".cer";
	}

	/**
	 * The environment is read at call time, so setEnv must already have run. With a null path and
	 * uat, the path becomes "/selfKey/MerPriKeyuat.pfx".
	 */
	public static void setKeyMetadata(String keyStorePwd, String keyPwd, String merPrivatePath) {
		if (merPrivatePath == null) {
			merPrivatePath = InitData.MerPriKeyPath;
		}
		if (!merPrivatePath.endsWith("/")) {
			merPrivatePath += "/";
		}
		merPrivatePath += "MerPriKey" + ENV_2 + ".pfx";

		keyMetadata = new KeyMetadata("1", merPrivatePath, keyStorePwd, null, keyPwd);
		return;
	}

}
