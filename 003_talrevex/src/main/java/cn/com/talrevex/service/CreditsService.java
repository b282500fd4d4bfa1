package cn.com.talrevex.service;

import cn.com.talrevex.thirdparty.dto.HttpRequestMessageDto;

/**
 * The outcome of each call is published later, as a message on callbackTopic.
 */
public interface CreditsService {

	/**
	 * 扣积分
	 * @param requet
	 * @param callbackTopic
	 */
	void subCredits(HttpRequestMessageDto requet, String callbackTopic);
	
	/**
	 * 加积分
	 * @param requet
	 * @param callbackTopic
	 */
	void addCredits(HttpRequestMessageDto requet, String callbackTopic);
}
