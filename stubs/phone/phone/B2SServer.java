// Small working replacement for the app's B2S file server, on this machine at the address of the
// b2s_* strings: register stores a user, login checks the user and hands out a token and a device
// id, pushfile checks the token, stores the uploaded file and answers its public URL, and the
// stored files are served at that URL. It answers in the JSON that B2SResponse reads.
package phone;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class B2SServer implements HttpHandler {

	public static final int PORT = 8090;

	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Map<String, String> userIds = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final AtomicLong counter = new AtomicLong();
	private final Path storage;

	public B2SServer(Path storage) {
		this.storage = storage;
	}

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", new B2SServer(Files.createTempDirectory("b2s-files")));
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/files/") && "GET".equals(exchange.getRequestMethod())) {
				serveFile(exchange, path.substring("/files/".length()));
			} else if (path.equals("/register")) {
				register(exchange, Forms.urlEncoded(exchange));
			} else if (path.equals("/login")) {
				login(exchange, Forms.urlEncoded(exchange));
			} else if (path.equals("/pushfile")) {
				pushFile(exchange, Forms.multipart(exchange));
			} else {
				answer(exchange, 404, error("unknown request " + path));
			}
		} catch (RuntimeException e) {
			answer(exchange, 400, error(String.valueOf(e.getMessage())));
		}
	}

	private void register(HttpExchange exchange, Map<String, String> form) throws IOException {
		String username = form.get("username");
		String password = form.get("password");
		if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
			answer(exchange, 200, error("username and password are required"));
		} else if (passwords.putIfAbsent(username, password) != null) {
			answer(exchange, 200, error("user already registered"));
		} else {
			String userId = String.valueOf(counter.incrementAndGet());
			userIds.put(username, userId);
			Map<String, Object> reply = ok("registered");
			reply.put("userid", userId);
			answer(exchange, 200, reply);
		}
	}

	private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
		String username = form.get("username");
		String password = form.get("password");
		if (username == null || password == null || !password.equals(passwords.get(username))) {
			answer(exchange, 200, error("wrong username or password"));
			return;
		}
		String token = UUID.randomUUID().toString();
		String userId = userIds.get(username);
		tokens.put(token, userId);
		Map<String, Object> reply = ok("logged in");
		reply.put("userid", userId);
		reply.put("token", token);
		reply.put("deviceid", UUID.randomUUID().toString());
		reply.put("responseType", "LOGIN");
		answer(exchange, 200, reply);
	}

	private void pushFile(HttpExchange exchange, Map<String, Forms.Part> parts) throws IOException {
		Forms.Part userId = parts.get("userid");
		Forms.Part token = parts.get("token");
		Forms.Part file = parts.get("file");
		if (userId == null || token == null || !userId.text().equals(tokens.get(token.text()))) {
			answer(exchange, 200, error("not logged in"));
			return;
		}
		if (file == null || file.filename == null) {
			answer(exchange, 200, error("no file"));
			return;
		}
		String pushId = String.valueOf(counter.incrementAndGet());
		String name = pushId + "_" + file.filename.replaceAll("[^A-Za-z0-9._-]", "_");
		Files.write(storage.resolve(name), file.data);
		Map<String, Object> reply = ok("stored");
		reply.put("filelocation", name);
		reply.put("publicurl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + name);
		reply.put("pushid", pushId);
		reply.put("responseType", "PUSHFILE");
		answer(exchange, 200, reply);
	}

	private void serveFile(HttpExchange exchange, String name) throws IOException {
		Path file = storage.resolve(name).normalize();
		if (!file.startsWith(storage) || !Files.isRegularFile(file)) {
			answer(exchange, 404, error("no such file"));
			return;
		}
		byte[] data = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	private static Map<String, Object> ok(String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("status", "OK");
		reply.put("message", message);
		return reply;
	}

	private static Map<String, Object> error(String message) {
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("status", "ERROR");
		reply.put("message", message);
		reply.put("responseType", "ERROR");
		return reply;
	}

	private static void answer(HttpExchange exchange, int status, Map<String, Object> reply) throws IOException {
		byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
