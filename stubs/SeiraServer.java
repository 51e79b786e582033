/*
 * Stand-in for the iSeira server, which can't be had here. It serves only what the app polls:
 * a text POSTed to /poll is queued; each GET of /poll answers the oldest queued text, once, and
 * an empty body when none is queued. Listens on localhost only.
 *
 *   java stubs/SeiraServer.java [port]            (default 8642)
 *   curl --data 'Hello' http://localhost:8642/poll
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SeiraServer {

	private static final Queue<String> queue = new ConcurrentLinkedQueue<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/poll", SeiraServer::poll);
		server.start();
		System.out.println("iSeira server stand-in on http://localhost:" + port + "/poll");
	}

	private static void poll(HttpExchange exchange) throws IOException {
		String answer = "";
		if ("POST".equals(exchange.getRequestMethod())) {
			queue.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		} else {
			String next = queue.poll();
			if (next != null) {
				answer = next;
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
