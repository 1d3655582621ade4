/*
 * Stand-in for the product title server (price-search.example), which can't be had here. It answers
 * GET /product/_api/info?q=CODE from a catalogue file of "code<TAB>product name" lines: 200 with
 * {"name": "..."} for a known code, 404 otherwise. Asked as a proxy, with the full URL, it answers
 * the same. Start: java stubs/titles/TitleServer.java stubs/titles/catalogue.txt 8080
 */
package titles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class TitleServer {
	public static HttpServer start(String cataloguePath, int port) throws IOException {
		final Map<String, String> names = new HashMap<String, String>();
		for (String line : Files.readAllLines(Paths.get(cataloguePath), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t", 2);
			if (fields.length == 2) names.put(fields[0].trim(), fields[1].trim());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			String query = exchange.getRequestURI().getRawQuery();
			String name = null;
			if ("GET".equals(exchange.getRequestMethod())
					&& exchange.getRequestURI().getPath().equals("/product/_api/info") && query != null) {
				for (String pair : query.split("&")) {
					if (pair.startsWith("q=")) name = names.get(URLDecoder.decode(pair.substring(2), "UTF-8"));
				}
			}
			byte[] body = (name == null ? "{}" : "{\"name\": \"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(name == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		start(args[0], port);
		System.out.println("Title server on 127.0.0.1:" + port);
	}
}
