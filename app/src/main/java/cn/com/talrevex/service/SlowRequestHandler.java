package cn.com.talrevex.service;

import cn.com.talrevex.notifycenter.service.NotifyHttpClientPool;

/**
 * HttpAsyncClientPool asks isBlackHost first, then isSlow, before sending; a send that takes over
 * two seconds is reported through addSlow in whole seconds.
 */
public interface SlowRequestHandler {
	//****************接受外部请求************************

	/**
	 * 是否需要走后备队列
	 * @param url
	 * @return
	 */
	boolean isSlow(String url);

	//***************外部反馈需要进入的队列******************

	/**
	 * 标记该url为慢连接，sec为请求耗时秒数
	 */
	void addSlow(String url, int sec);

	/**
	 * 存放消息到通知專用的队列中
	 * @param processer
	 * @return
	 */
	boolean addQueue(NotifyHttpClientPool.CallbackProcesser processer);

	/**
	 * 放入到确认队列中
	 * @param processer
	 * @return
	 */
	boolean addQueue(HttpAsyncClientPool.CallbackProcesser processer);

	/**
	 * 该url是否是黑名单,黑名单就快速失败,并打印log出来
	 * @param reqUrl
	 * @return
	 */
	boolean isBlackHost(String reqUrl);

}
