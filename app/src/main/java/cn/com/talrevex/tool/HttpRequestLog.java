/*
 * Static logging helpers: logUrl writes the given line at info level, and subBody truncates long
 * response bodies to 2000 characters.
 */
package cn.com.talrevex.tool;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestLog {
	
	public static final Logger log = LoggerFactory.getLogger(HttpRequestLog.class);
	
	/**
	 * Private constructor keeps the class static-only.
	 */
	private HttpRequestLog() {
	}
	
	/**
	 * 记录日志
	 * @param url
	 */
	public static void logUrl(String url) {
		log.info(url);
	}

	/**
	 * 截取响应体，最多保留前 2000 个字符；null 或空白原样返回
	 * @param body
	 * @return
	 */
	public static String subBody(String body) {
		if (StringUtils.isNotBlank(body) && body.length() > 2000) {
			return body.substring(0, 2000);
		}
		return body;
	}
}
