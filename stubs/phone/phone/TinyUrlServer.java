// Small working replacement for the TinyURL service: GET /api-create.php?url=<long url> stores the
// URL and answers a short link on this machine as the body's first line; the short link redirects
// to the long URL. TinyURL.java names tinyurl.com, which stubs/hosts points at 127.0.0.1, port 80.
package phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unlike TinyURL, which keeps its links, this server holds them only in memory, so a short link
 * stops resolving once the run ends; codes count up in base 36 from 1001, which gives "rt".
 */
public class TinyUrlServer implements HttpHandler {

	public static final int PORT = 80;

	private final Map<String, String> links = new ConcurrentHashMap<String, String>();
	private final AtomicLong counter = new AtomicLong(1000);

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", new TinyUrlServer());
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (path.equals("/api-create.php")) {
			String url = Forms.parse(query == null ? "" : query).get("url");
			if (url == null || url.isEmpty()) {
				answer(exchange, 400, "Error");
				return;
			}
			String code = Long.toString(counter.incrementAndGet(), 36);
			links.put(code, url);
			answer(exchange, 200, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + code);
		} else if (links.containsKey(path.substring(1))) {
			exchange.getResponseHeaders().set("Location", links.get(path.substring(1)));
			exchange.sendResponseHeaders(301, -1);
			exchange.close();
		} else {
			answer(exchange, 404, "Error");
		}
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
