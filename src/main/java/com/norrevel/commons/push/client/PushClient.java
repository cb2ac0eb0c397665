package com.norrevel.commons.push.client;

import com.norrevel.common.exception.ServiceException;

import java.util.List;
import java.util.Map;

public interface PushClient {
	/**
	 * Sends one message per destination, where each map key is a destination id and its value is
	 * the content meant for that id.
	 */
	String batchPush(Map<Long, String> id_content) throws ServiceException;
	/**
	 * push message to destinations
	 * @param destinations
	 * @param message
	 * @return
	 * @throws ServiceException
	 */
	String push(List<Long> destinations,String message) throws ServiceException;
	
}
