/*
 * Turns a queue row into its HTTP request; NotifyServiceImpl finishes rows that get null.
 */
package cn.com.talrevex.notifycenter.service;

import cn.com.talrevex.notifycenter.domain.NotifyQueueDO;

import org.apache.http.client.methods.HttpUriRequest;

public interface BussinessTypesService {
	
	public HttpUriRequest getRequest(NotifyQueueDO notifyQueue);
	
}
