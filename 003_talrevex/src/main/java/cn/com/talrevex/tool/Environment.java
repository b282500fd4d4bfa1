/*
 * Spring bean holding the deployment place and environment name as mutable strings; the constants
 * give two place values.
 */
package cn.com.talrevex.tool;

import org.springframework.stereotype.Component;

@Component
public class Environment {
	
	public static final String PLACE_BAIDUYUN = "baiduyun";
	public static final String PLACE_ALIYUN = "aliyun";

	private String place;

	private String env;

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

}
