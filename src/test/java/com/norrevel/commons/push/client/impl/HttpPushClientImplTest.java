/*
 * Runs HttpPushClientImpl against an in-process HTTP server on a loopback port. Before each test
 * the server starts and records each request's method, path and decoded form fields, answering
 * with a fixed UTF-8 body; the client is then aimed at its host and port, and the server is
 * stopped after each test.
 */
package com.norrevel.commons.push.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norrevel.commons.push.client.PushClient;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpPushClientImplTest {
	private static final String ANSWER = "已推送";

	private HttpServer server;

	/** method, path and decoded form fields of each request that arrived */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Maps each field name to its decoded values in arrival order; a name sent repeatedly collects
	 * several values.
	 */
	private final Map<String, List<String>> fields = new HashMap<String, List<String>>();

	private HttpPushClientImpl client;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the client below.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String field : body.split("&")) {
				String[] nameValue = field.split("=", 2);
				fields.computeIfAbsent(nameValue[0], k -> new ArrayList<String>())
						.add(URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
			byte[] bytes = ANSWER.getBytes(StandardCharsets.UTF_8);
			// Length counts UTF-8 bytes, so the three-character answer is nine bytes.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		client = new HttpPushClientImpl(server.getAddress().getHostString());
		client.setPort(server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void pushPostsNonNullIdsAndTheMessageToTheChannel() throws Exception {
		PushClient pushClient = client;
		// Expecting one ids field of 3,4 means the null element is dropped and the rest are
		// comma-joined.
		String result = pushClient.push(Arrays.asList(3L, null, 4L), "中国,[]");

		assertEquals(ANSWER, result);
		assertEquals(Arrays.asList("POST /channel/"), requests);
		assertEquals(Arrays.asList("3,4"), fields.get("ids"));
		assertEquals(Arrays.asList("中国,[]"), fields.get("msg"));
	}

	@Test
	public void batchPushPostsIdsAndMessagesAlignedInMapOrder() throws Exception {
		client.setPath("/batchChannel");
		// Insertion order pairs each id with its message by position in the ids and msg field
		// lists.
		Map<Long, String> idContent = new LinkedHashMap<Long, String>();
		idContent.put(5911882831208552448L, "甲");
		idContent.put(7L, "乙");

		assertEquals(ANSWER, client.batchPush(idContent));
		assertEquals(Arrays.asList("POST /batchChannel"), requests);
		assertEquals(Arrays.asList("5911882831208552448", "7"), fields.get("ids"));
		assertEquals(Arrays.asList("甲", "乙"), fields.get("msg"));
	}

	@Test
	public void noDestinationsSendNothingAndAFailedRequestGivesEmpty() throws Exception {
		assertNull(client.push(Collections.<Long>emptyList(), "m"));
		assertNull(client.batchPush(Collections.<Long, String>emptyMap()));
		assertTrue(requests.isEmpty());

		// Binding then closing a socket leaves a loopback port with nothing listening, so later
		// requests fail to connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		client.setPort(closed.getLocalPort());
		// A failed request is expected to give an empty string, whereas no destinations gave null.
		assertEquals("", client.push(Arrays.asList(3L), "m"));
		assertEquals("", client.batchPush(Collections.singletonMap(3L, "m")));
	}
}
