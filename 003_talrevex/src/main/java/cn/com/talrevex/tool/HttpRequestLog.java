package cn.com.talrevex.tool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestLog {
	
	public static final Logger log = LoggerFactory.getLogger(HttpRequestLog.class);
	
	private HttpRequestLog() {
	}
	
	/**
	 * 记录日志
	 * @param url
	 */
	public static void logUrl(String url) {
		// Logs at info level; any text is accepted, not only URLs.
		log.info(url);
	}
}
