/*
 * Error codes pairing a "GC-" prefixed code with a description, so E0102001 yields "GC-0102001".
 */
package cn.com.talrevex.tool;

public enum ErrorCode {

	E0102001("0102001","数据库异常"),
	E9999999("9999999","发生系统未知错误");
	
	private ErrorCode (String errorCode, String desc) {
		this.code = "GC-" + errorCode;
		this.desc = desc;
	}
	
	private String code;
	private String desc;
	
	public String getErrorCode() {
		return code;
	}
	
	public String getDesc() {
		return desc;
	}
}
