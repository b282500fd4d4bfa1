/*
 * Holds one call to the bank. Per-request fields sit on the instance, while the merchant's two
 * identifiers are static, so they are set once for the whole JVM and every instance reads the same
 * values. Instance fields start null, and the payload is a PayLoadParam the caller builds.
 */
package cn.com.talrevex.dto.sn;

/**
 * One request to the bank: the header fields of this call and its payload. appCode and channelId are
 * the merchant's, set once by SnbSignUtil.initApi and shared by every request.
 */
public class SnbRequestParam {
	/**
	 * Static and mutable: another initApi call, or any setAppCode, changes the value for every
	 * request, including ones already built but not yet sent.
	 */
	private static String appCode;

	private static String channelId;

	private String channelSerialNo;

	private String transCode;

	/**
	 * Optional header fields, left out of the header when empty.
	 */
	private String deviceId;

	private String terminal;

	private String gps;

	private String ipAddress;

	private String macAddress;

	private String osVersion;

	private String openId;

	/**
	 * Only the reference is stored, so later changes to the PayLoadParam object show in this
	 * request.
	 */
	private PayLoadParam payLoad;

	public static String getAppCode() {
		return appCode;
	}

	/**
	 * Writes through the class name, because a static setter has no this. Until it is called,
	 * getAppCode returns null.
	 */
	public static void setAppCode(String appCode) {
		SnbRequestParam.appCode = appCode;
	}

	public static String getChannelId() {
		return channelId;
	}

	public static void setChannelId(String channelId) {
		SnbRequestParam.channelId = channelId;
	}

	public String getChannelSerialNo() {
		return channelSerialNo;
	}

	public void setChannelSerialNo(String channelSerialNo) {
		this.channelSerialNo = channelSerialNo;
	}

	public String getTransCode() {
		return transCode;
	}

	public void setTransCode(String transCode) {
		this.transCode = transCode;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getGps() {
		return gps;
	}

	public void setGps(String gps) {
		this.gps = gps;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public PayLoadParam getPayLoad() {
		return payLoad;
	}

	public void setPayLoad(PayLoadParam payLoad) {
		this.payLoad = payLoad;
	}
}
