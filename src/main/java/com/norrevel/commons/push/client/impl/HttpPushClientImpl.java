/*
 * Sends push messages to a remote HTTP server. push (one message to a list of ids) and batchPush
 * (an id-to-message map) both check for destinations first. They then build an HttpUrl from the
 * serverUri, port and path fields, with ids and msg parameters, and post it through HttpClientUtil
 * as UTF-8. They log the response and the elapsed time, and return the response text. On any
 * failure they log and return an empty string instead of throwing. Private helpers send a GET or a
 * form-encoded POST through HttpURLConnection, or a GET through commons-httpclient.
 */
package com.norrevel.commons.push.client.impl;

import com.norrevel.common.exception.ServiceException;
import com.norrevel.common.util.MyMapUtil;
import com.norrevel.common.util.http.HttpClientUtil;
import com.norrevel.common.util.http.HttpUrl;
import com.norrevel.commons.push.client.PushClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

/**
 * Host, port and path are mutable fields read on every call, so the setters must run before a push
 * to change where requests go.
 */
public class HttpPushClientImpl implements PushClient {
	/**
	 * Appended after each line that post reads, because readLine strips line endings; the returned
	 * body keeps its line breaks as carriage returns.
	 */
	private static final char enterStr='\r';

	private static final Log log = LogFactory.getLog(HttpPushClientImpl.class);

	private static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	
	private String serverUri;
	
	private static final String paramIds="ids";
	private static final String paramMsg="msg";
	
	private static final String equalStr = "=";
	
	private static final String seperateStr = ",";
	private static final String andStr = "&";
	
	private static final String questionStr = "?";
	
	private static final String contentTypeStr = "Content-Type";
	
	/**
	 * Defaults to port 8000 and path "/channel/"; the test methods override both through the
	 * setters.
	 */
	private int port=8000;
	
	private String path="/channel/";
	
	public String getServerUri() {
		return serverUri;
	}

	public void setServerUri(String serverUri) {
		this.serverUri = serverUri;
	}
	
	public HttpPushClientImpl(){
		
	}
	
	public HttpPushClientImpl(String serverUri){
		this.serverUri = serverUri;
	}

	@Override
	public String push(List<Long> ids, String message) throws ServiceException {
		// Spring's CollectionUtils.isEmpty treats null like an empty list, so both cases return
		// null and no request is sent.
		if(CollectionUtils.isEmpty(ids)){
			log.info(" not destination ");
			return null;
		}

		Long start = System.currentTimeMillis();
		String uri = "";
		String result = "";
		// Built before the try so that the catch block can still log it when posting fails.
		HttpUrl httpUrl = this.buildHttpUrl(ids, message);
		
		try {
			// Query-string form of the request, used only in the error log; it is null when the
			// message is empty.
			uri = parse(ids, message);
			
			// result keeps its initial empty string if this throws, because every exception is
			// caught below.
			result = HttpClientUtil.getInstance().post(httpUrl, "utf-8");
			
			log.info("Output : " + result);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("send request error : " + uri+", message : "+message);
			log.error(httpUrl);

		}
		
		log.info("==== Time comsume (push) : " + (System.currentTimeMillis() - start) + " ====");
		return result;
	}

	/**
	 * Joins the non-null ids with commas and stores the message unchanged under msg. For example,
	 * ids [3, null, 4] give ids=3,4.
	 */
	private HttpUrl buildHttpUrl(List<Long> ids, String message) {
		HttpUrl url = new HttpUrl();
		Map<Object,Object> params = new HashMap<Object,Object>();
		StringBuffer sf = new StringBuffer();
		for(Long id : ids){
			if(null==id)continue;
			sf.append(id);
			sf.append(seperateStr);
		}
		
		// The loop always leaves a comma after the last appended id; this removes it, so "3,4,"
		// becomes "3,4".
		if(String.valueOf(sf.charAt(sf.length()-1)).equals(seperateStr)){
			sf.deleteCharAt(sf.length()-1);
		}
		params.put(paramIds, sf.toString());
		
		params.put(paramMsg, message);
		
		
		url.setHost(this.serverUri);
		
		url.setParams(params);
		
		url.setPath(path);
		
		url.setPort(port);
		
		return url;
	}

	/**
	 * Sends a GET with the default retry handler; each map entry is set as a method parameter. A
	 * non-200 status is only printed, and the body is still returned, decoded with the platform
	 * charset. Returns an empty string on HttpException or IOException.
	 */
	private String httpRequest(String address, Map<String, String> params) {
		// 生成一个请求对象
		HttpClient httpClient = new HttpClient();
		// 生成一个get请求方法
		GetMethod getMethod = new GetMethod(address);
		// 设置请求重试处理
		getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		for (String param : params.keySet()) {
			getMethod.getParams().setParameter(param, params.get(param));
		}
		try {
			// 执行
			int statusCode = httpClient.executeMethod(getMethod);
			if (statusCode != HttpStatus.SC_OK) {
				System.err.println("Method failed: "
						+ getMethod.getStatusLine());
			}
			byte[] responseBody = getMethod.getResponseBody();
			return new String(responseBody);// 返回得到的值
		} catch (HttpException e) {
			System.out.println("Please check your provided http address!");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after the body has been read or a failure occurred, so the connection is
			// released on every path.
			getMethod.releaseConnection();
		}
		return "";
	}
	
	/**
	 * Uses the same comma joining as buildHttpUrl, but returns a plain String map instead of an
	 * HttpUrl.
	 */
	private Map<String,String> buildParams(List<Long> ids, String message){
		Map<String,String> params = new HashMap<String,String>();
		StringBuffer sf = new StringBuffer();
		for(Long id : ids){
			if(null==id)continue;
			sf.append(id);
			sf.append(seperateStr);
		}
		
		if(String.valueOf(sf.charAt(sf.length()-1)).equals(seperateStr)){
			sf.deleteCharAt(sf.length()-1);
		}
		params.put(paramIds, sf.toString());
		
		params.put(paramMsg, message);
		
		
		return params;
	
	}

	/**
	 * Renders "ids=3,4&msg=<message>" with the message unencoded. Returns null when the ids or the
	 * message are null or empty.
	 */
	private String parse(List<Long> ids, String message){
		if(CollectionUtils.isEmpty(ids) || StringUtils.isEmpty(message)){
			return null;
		}
		StringBuffer sf = new StringBuffer();
		
		sf.append(paramIds);
		sf.append(equalStr);
		for(Long id : ids){
			if(null==id)continue;
			sf.append(id);
			sf.append(seperateStr);
		}
		
		// The buffer starts with "ids=", so it is never empty here. If every id is null it ends in
		// "=" and stays "ids=".
		if(String.valueOf(sf.charAt(sf.length()-1)).equals(seperateStr)){
			sf.deleteCharAt(sf.length()-1);
		}
		
		sf.append(andStr);
		sf.append(paramMsg);
		sf.append(equalStr);
		sf.append(message);
		
		return sf.toString();
	}
	
	/**
	 * Only the exact string "POST" selects post; any other value, null included, sends a GET.
	 */
	private String request(String address, String content, String method) throws IOException {
		if(POST.equals(method)){
			return post(address, content);
		}else{
			return get(address,content);
		}
	}
	
	/**
	 * Encodes the whole content as a single UTF-8 query component after "?". Response lines are
	 * concatenated without separators and read with the platform charset.
	 */
	private String get(String address, String content) throws IOException{
		// 生成URL对象
		URL url = new URL(address + questionStr + URLEncoder.encode(content, "utf-8"));

		URLConnection yc = url.openConnection();
		BufferedReader in = new BufferedReader(new InputStreamReader(yc
				.getInputStream()));

		// 输出结果
		String inputLine;
		StringBuffer buffer = new StringBuffer();
		while ((inputLine = in.readLine()) != null) {
			buffer.append(inputLine);
		}

		in.close();
		return buffer.toString();
	}
	private static final String POST = "POST";
	/**
	 * Sends content as a form-encoded POST body and returns the response lines, each followed by a
	 * carriage return. Every failure is logged and rethrown as an IOException that wraps the
	 * cause.
	 */
	private String post(String address, String content) throws IOException{

		Long start = System.currentTimeMillis();
		HttpURLConnection connection = null;
		try {
			// Create connection
			URL url = new URL(address);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(POST);
			connection.setRequestProperty(contentTypeStr, APPLICATION_X_WWW_FORM_URLENCODED);

			connection.setUseCaches(false);
			connection.setDoInput(true);
			// Output must be enabled before getOutputStream is called, or the request body cannot
			// be written.
			connection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(connection
					.getOutputStream());

			// writeBytes keeps only the low byte of each char, so content must already be ASCII or
			// percent-encoded.
			wr.writeBytes(content);
			wr.flush();
			wr.close();

			// Get Response
			InputStream is = connection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer response = new StringBuffer();
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append(enterStr);
			}

			rd.close();
			log.info("==== Time comsume (post) : " + (System.currentTimeMillis() - start) + " ====");
			return response.toString();

		} catch (Exception e) {
			log.error("Send post request error: address :"+ address + ", content : "+content);
			e.printStackTrace();
			throw new IOException(e);
		} finally {

			if (connection != null) {
				// Runs on success and on failure, so the underlying connection is always closed
				// after one request.
				connection.disconnect();
			}
		}
	
	}
	
	/**
	 * Manual run that sends a batch push to the host in the push.server system property.
	 */
	public static void main(String[] args) throws ServiceException {
		ClientTest();
	}
	
	
	/**
	 * Pushes one message to ids 3 and 4 on the "/channel" path.
	 */
	private static void ClientTest2() throws ServiceException {
		final HttpPushClientImpl h = new HttpPushClientImpl();
		
		h.setServerUri("203.0.113.70");
		h.setPath("/channel");
		h.setPort(8000);
		
		List<Long> ls = new ArrayList<Long>();
		ls.add(3l);
		ls.add(4l);
		
		String s = h.push(ls, "{中国,[]}");
		System.out.println(s);
	}
	
	private static void ClientTest() throws ServiceException {
		HttpPushClientImpl h = new HttpPushClientImpl();
		// Falls back to the built-in address when the push.server property is not set.
		h.setServerUri(System.getProperty("push.server", "203.0.113.70"));
		h.setPath("/batchChannel");
		h.setPort(8000);
		Map<Long, String> maps = new HashMap<Long, String>();
		maps.put(5911882831208552448L, "中国");
		maps.put(4667499677747302400L, "中国");
		String s = h.batchPush(maps );
		System.out.println(s);
	}
	
	private static String httpClientTest(){
		HttpUrl url = new HttpUrl();
		Map<Object,Object> params = new HashMap<Object,Object>();
		
		params.put("field", "test");
		
		url.setHost("localhost");
		
		url.setParams(params);
		url.setPath("channel");
		url.setPort(8094);

		String result = "";
		try {
			result = HttpClientUtil.getInstance().post(url, "utf-8");
			
			log.info("Output : " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;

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

	@Override
	public String batchPush(Map<Long, String> id_content) throws ServiceException {
		// An empty map returns null without sending a request.
		if(CollectionUtils.isEmpty(id_content.keySet())){
			log.info(" not destination ");
			return null;
		}

		Long start = System.currentTimeMillis();
		String uri = "";
		String result = "";
		HttpUrl httpUrl = this.buildHttpUrlForBatch(id_content);
		
		try {
			uri = parseBatch(id_content);
			
			result = HttpClientUtil.getInstance().post(httpUrl, "utf-8");
			
			log.info("Output : " + result);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("send request error : " + uri+", message : "+id_content);
			log.error(httpUrl);

		}
		
		log.info("==== Time comsume (push) : " + (System.currentTimeMillis() - start) + " ====");
		return result;
	}


	/**
	 * Builds the log form, for example {5:"a", 7:"b"} gives "ids=5,7&msg=a,b". The n-th message
	 * belongs to the n-th id in the map's key order.
	 */
	private String parseBatch(Map<Long, String> id_content){
		StringBuffer sf = new StringBuffer();
		
		sf.append(paramIds);
		sf.append(equalStr);
		StringBuffer msg = new StringBuffer();
		for(Long id : id_content.keySet()){
			if(null==id)continue;
			sf.append(id);
			sf.append(seperateStr);
			
			msg.append(id_content.get(id));
			msg.append(seperateStr);
		}
		
		if(String.valueOf(sf.charAt(sf.length()-1)).equals(seperateStr)){
			sf.deleteCharAt(sf.length()-1);
		}
		if(String.valueOf(msg.charAt(msg.length()-1)).equals(seperateStr)){
			msg.deleteCharAt(msg.length()-1);
		}
		sf.append(andStr);
		sf.append(paramMsg);
		sf.append(equalStr);
		sf.append(msg.toString());
		
		return sf.toString();
	}

	/**
	 * For each non-null id, passes the id text and its message to MyMapUtil under the ids and msg
	 * keys, in the map's key iteration order. Host, path and port come from the current fields.
	 */
	private HttpUrl buildHttpUrlForBatch(Map<Long, String> id_content) {
		HttpUrl url = new HttpUrl();
		Map<Object,Object> params = new HashMap<Object,Object>();
		for(Long id : id_content.keySet()){
			if(null==id)continue;
			
			MyMapUtil.fillMapCollectionIgnoreExist(params, paramIds, id.toString());
			MyMapUtil.fillMapCollectionIgnoreExist(params, paramMsg, id_content.get(id));
			
		}
		
		
		url.setHost(this.serverUri);
		
		url.setParams(params);
		
		url.setPath(path);
		
		url.setPort(port);
		
		return url;
	}
}
