/*
 * Stand-in for the mail relay server that message.relay.url points at. The real one delivers the
 * mail; this one only accepts each POSTed message JSON, prints it and appends it as one line to a
 * file, and answers a short JSON acknowledgement. Nothing is delivered.
 *
 * Start: java stubs/RelayServer.java [port] [file]   (defaults: 8025, relay-messages.log)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RelayServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
		String file = args.length > 1 ? args[1] : "relay-messages.log";
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int status = 405;
			String answer = "{\"status\":\"refused\",\"msg\":\"POST only\"}";
			if ("POST".equals(exchange.getRequestMethod())) {
				System.out.println(body);
				try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8, true)) {
					writer.write(body.replace("\n", " ") + "\n");
				}
				status = 200;
				answer = "{\"status\":\"accepted\",\"bytes\":" + body.length() + "}";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("Relay stand-in listening on http://localhost:" + port + "/relay, writing to " + file);
	}

}
