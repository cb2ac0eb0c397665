/*
 * Plain holder read by HttpClientUtil.post, which builds the address from host, port and path and
 * sends each params entry as form fields.
 */
package com.norrevel.common.util.http;

import java.util.Map;

/**
 * Address and form parameters of a request: http://host:port + path.
 */
public class HttpUrl {
	private String host;

	private int port;

	/**
	 * Appended right after the port with no separator, so it carries its own leading slash.
	 */
	private String path;

	private Map<Object,Object> params;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Map<Object,Object> getParams() {
		return params;
	}

	public void setParams(Map<Object,Object> params) {
		this.params = params;
	}

	@Override
	public String toString() {
		return "http://" + host + ":" + port + path + " " + params;
	}
}
