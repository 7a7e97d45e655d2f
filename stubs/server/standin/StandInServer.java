package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the show's servers (config, feeds, votes, the map) and Twitter's API, which are not
 * to be had. Any GET of a path that is a file under the content folder returns that file; the
 * endpoints whose answers depend on what was sent are computed from what was sent and stored in
 * memory. Runs on 127.0.0.1, port 8106 unless told otherwise.
 */
public class StandInServer {
	public static final int DEFAULT_PORT = 8106;

	/** One request as the endpoints see it. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final String body;
		public final Headers headers;

		Request(String method, String path, Map<String, String> params, String body, Headers headers) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.body = body;
			this.headers = headers;
		}
	}

	/** Thrown by an endpoint to answer with an error status (e.g. 401) and a body. */
	public static class Refusal extends IOException {
		public final int status;

		public Refusal(int status, String body) {
			super(body);
			this.status = status;
		}
	}

	/**
	 * An endpoint answers a request with a body, or null to fall back on the content folder;
	 * "redirect:URL" answers 302 with that Location.
	 */
	public interface Endpoint {
		String answer(Request request) throws IOException;
	}

	private static final String STOP = "standin.stop";
	private static StandInServer sRunning;

	private final HttpServer mServer;
	private final Map<String, Endpoint> mEndpoints = new LinkedHashMap<String, Endpoint>();
	private volatile File mContent;
	private volatile boolean mStopped;

	private StandInServer(File content, int port) throws IOException {
		mContent = content;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(Executors.newFixedThreadPool(4));
		mServer.start();
		System.out.println("[server] serving " + content + " on http://127.0.0.1:" + port + "/");
		HeatMapEndpoints.register(this);
		ShellEndpoints.register(this);
		TwitterEndpoints.register(this);
		VoteEndpoints.register(this);
	}

	/**
	 * Starts the server, or points the running one at another content folder. Robolectric loads
	 * this class once per sandbox, so a server that another sandbox started is stopped first,
	 * through the stop action it left in the system properties.
	 */
	public static synchronized StandInServer start(File content) throws IOException {
		if (sRunning == null || sRunning.mStopped) {
			Object stop = System.getProperties().get(STOP);
			if (stop instanceof Runnable) {
				((Runnable) stop).run();
			}
			StandInServer server = new StandInServer(content, Integer.getInteger("standin.port", DEFAULT_PORT));
			System.getProperties().put(STOP, (Runnable) () -> {
				server.mStopped = true;
				server.mServer.stop(0);
			});
			sRunning = server;
		}
		sRunning.mContent = content;
		return sRunning;
	}

	public File getContent() {
		return mContent;
	}

	/**
	 * Registers an endpoint for a path, or for every name directly under it when the path ends in
	 * "/"; its answer wins over the content folder.
	 */
	public void route(String path, Endpoint endpoint) {
		mEndpoints.put(path, endpoint);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			if (body.contains("=")) {
				params.putAll(parse(body));
			}
			System.out.println("[server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ (body.isEmpty() ? "" : " " + body));
			Endpoint endpoint = mEndpoints.get(path);
			if (endpoint == null) {
				endpoint = mEndpoints.get(path.substring(0, path.lastIndexOf('/') + 1));
			}
			String answer = endpoint == null ? null
					: endpoint.answer(new Request(exchange.getRequestMethod(), path, params, body, exchange.getRequestHeaders()));
			if (answer != null && answer.startsWith("redirect:")) {
				exchange.getResponseHeaders().set("Location", answer.substring("redirect:".length()));
				send(exchange, 302, new byte[0]);
				return;
			}
			if (answer != null) {
				send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
				return;
			}
			File file = new File(mContent, path);
			if (file.isFile() && file.getCanonicalPath().startsWith(mContent.getCanonicalPath())) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Refusal e) {
			send(exchange, e.status, e.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head) {
				out.write(bytes);
			}
		}
	}

	static Map<String, String> parse(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
						URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs/server/content"));
	}
}
