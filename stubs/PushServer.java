/*
 * Stand-in for the push server, which delivers messages to devices and is a host this repo can't
 * hold. It takes form POSTs on any path, gives each id in ids (comma separated, one or more fields)
 * the one msg or the msg at its position, prints each delivery and answers a line per delivery
 * (id:message) in UTF-8. Run: java stubs/PushServer.java [port] (default 8000).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PushServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			List<String> ids = new ArrayList<>();
			List<String> msgs = new ArrayList<>();
			for (String field : body.split("&")) {
				String[] nameValue = field.split("=", 2);
				String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
				if (nameValue[0].equals("ids")) {
					for (String id : value.split(",")) {
						ids.add(id);
					}
				} else if (nameValue[0].equals("msg")) {
					msgs.add(value);
				}
			}
			StringBuilder answer = new StringBuilder();
			for (int i = 0; i < ids.size(); i++) {
				String msg = msgs.size() == 1 ? msgs.get(0) : msgs.get(i);
				System.out.println("deliver " + exchange.getRequestURI().getPath() + " to " + ids.get(i) + ": " + msg);
				answer.append(ids.get(i)).append(':').append(msg).append('\n');
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("push server stand-in listening on port " + port);
	}
}
