/*
 * Contract for looking up an application's simplified details by its id.
 */
package cn.com.talrevex.service;

import cn.com.talrevex.dto.AppSimpleDto;

public interface AppService {

	/**
	 * 根据id获得应用精简信息
	 * @param appid
	 */
	AppSimpleDto getById(Long appid);
}
