/*
 * Repeats the three DatabaseSchema names as string constants, and the private constructor blocks
 * instantiation.
 */
package cn.com.talrevex.constant;

public class DsConstants {

	/**
	 * 初始化数据库
	 */
	public static final String DATABASE_CREDITS = "credits";

	/**
	 * 积分兑换中心 
	 */
	public static final String DATABASE_CONSUMER_CRECORD = "consumer_crecord";

	/**
	 * 开发者后台、应用管理、消息推送、活动管理等等
	 */
	public static final String DATABASE_DEVELOPER_APP = "developer_app";

	
	private DsConstants() {};

}
