package com.norrevel.common.util.http;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class HttpClientUtil {
	private static final HttpClientUtil instance = new HttpClientUtil();

	private HttpClientUtil(){
		
	}

	public static HttpClientUtil getInstance() {
		return instance;
	}

	/**
	 * Posts the params of url as an application/x-www-form-urlencoded form, encoded in charset,
	 * and returns the answer body decoded in charset. A Collection value gives one field per
	 * element, in order.
	 */
	public String post(HttpUrl url, String charset) throws IOException {
		// Always plain http; path is appended unchanged, so a path without a leading "/" runs into
		// the port digits.
		PostMethod postMethod = new PostMethod("http://" + url.getHost() + ":" + url.getPort() + url.getPath());
		postMethod.getParams().setContentCharset(charset);
		for(Map.Entry<Object,Object> param : url.getParams().entrySet()){
			String name = String.valueOf(param.getKey());
			if(param.getValue() instanceof Collection){
				for(Object value : (Collection<?>) param.getValue()){
					postMethod.addParameter(name, String.valueOf(value));
				}
			}else{
				postMethod.addParameter(name, String.valueOf(param.getValue()));
			}
		}
		try {
			// The status code is not checked, so an error page body is returned like any other
			// answer.
			new HttpClient().executeMethod(postMethod);
			return new String(postMethod.getResponseBody(), charset);
		} finally {
			// Runs on success and on failure, so the connection is handed back even when
			// executeMethod throws.
			postMethod.releaseConnection();
		}
	}
}
