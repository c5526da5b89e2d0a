package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the app's web API (API_URL in MainActivity), which can't be reached here: serves
 * the five PHP paths under /birayetbirhadis/ on 127.0.0.1 from stubs/server/api-data.txt, whose
 * lines are "ayet JSON" or "hadis JSON". The "Gun" paths give the item of today's date, the others
 * one of the other items at random; shared.php?ayet=ID or ?hadis=ID counts the shares of that id.
 * The app reaches it through the JVM's http.proxyHost and http.proxyPort settings.
 */
public class ApiServer {
	final Map<String, List<String>> items = new HashMap<>();
	/** Shares counted so far, by query ("ayet=ID" or "hadis=ID"). */
	public final Map<String, Integer> shares = new HashMap<>();
	final Random random = new Random();
	public int port;

	/** Starts the server on a free port of 127.0.0.1. */
	public static ApiServer start() throws IOException {
		ApiServer api = new ApiServer();
		for (String line : Files.readAllLines(Path.of("stubs/server/api-data.txt"), StandardCharsets.UTF_8)) {
			String[] parts = line.split(" ", 2);
			api.items.computeIfAbsent(parts[0], k -> new ArrayList<>()).add(parts[1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/birayetbirhadis/", api::handle);
		server.start();
		api.port = server.getAddress().getPort();
		return api;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		System.out.println("[api] " + path + (query == null ? "" : "?" + query));
		String answer;
		if (path.endsWith("/shared.php") && query != null) {
			synchronized (shares) {
				answer = "" + shares.merge(query, 1, Integer::sum);
			}
			System.out.println("[api] shares of " + query + ": " + answer);
		} else if (path.matches(".*/get(Ayet|Hadis)(Gun)?\\.php")) {
			List<String> list = items.get(path.contains("Ayet") ? "ayet" : "hadis");
			int today = (int) (LocalDate.now().toEpochDay() % list.size());
			answer = list.get(path.endsWith("Gun.php") ? today : (today + 1 + random.nextInt(list.size() - 1)) % list.size());
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
