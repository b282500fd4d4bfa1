/*
 * Enumerates the three database schemas a DAO can route to, each holding its database name, which
 * BaseDAO switches on.
 */
package cn.com.talrevex.constant;

/** 数据库 */
public enum DatabaseSchema {

	/**
	 * 初始化数据库
	 */
	CREDITS("credits"),
	/**
	 * 积分兑换中心 
	 */
	CONSUMER_CRECORD("consumer_crecord"),
	/**
	 * 开发者后台、应用管理、消息推送、活动管理等等
	 */
	DEVELOPER_APP("developer_app"),

	;
	private String name;	

	private DatabaseSchema(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
