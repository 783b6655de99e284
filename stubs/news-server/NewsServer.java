// Stand-in for the news server the app reads (headline.php, news.php, images); not the real server.
// Pages the articles of a data folder.
//
// Data folder format: one UTF-8 file per category, <catid>.txt (e.g. 164.txt; 2.txt is the Weibo feed),
// holding one item per block; blocks are separated by a blank line and each line is "key: value".
// Article keys: id, title, source, author, pubdate (epoch seconds), url, image (file name in images/,
// optional), text (one line per paragraph; repeat the key for more paragraphs).
// Weibo keys: id (numeric), created_at, text, image (optional, used for thumb and bmiddle), reposts, comments.
// Items are served newest first: articles by pubdate, weibo items by id. Images live in images/.
//
// Run alone: java stubs/news-server/NewsServer.java [port] [data dir]  (defaults 8765, stubs/news-server/data)
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsServer {

	private static final int[] HEADLINE_CATEGORIES = {164, 9, 21, 331, 93};
	private static final int WEIBO_CATEGORY = 2;
	private static final int PAGE_SIZE = 10;

	private final HttpServer server;
	private final ExecutorService executor;
	private final File dataDir;
	private final int port;

	private NewsServer(int port, File dataDir) throws IOException {
		this.port = port;
		this.dataDir = dataDir;
		// answer at once on kept-alive connections (else Nagle + delayed ACK add ~40 ms to each request)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static NewsServer start(int port, File dataDir) throws IOException {
		NewsServer newsServer = new NewsServer(port, dataDir);
		newsServer.server.start();
		return newsServer;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/news-server/data");
		start(port, dataDir);
		System.out.println("NewsServer listening on http://127.0.0.1:" + port + "/ serving " + dataDir.getPath());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (!"GET".equals(exchange.getRequestMethod())) {
				send(exchange, 404, "text/plain", "not found");
			} else if (path.equals("/headline.php")) {
				StringBuilder xml = new StringBuilder("<articles>");
				for (int catid : HEADLINE_CATEGORIES) {
					List<Map<String, List<String>>> items = load(catid);
					if (!items.isEmpty()) {
						appendArticle(xml, items.get(0), exchange);
					}
				}
				sendXml(exchange, xml.append("</articles>").toString());
			} else if (path.equals("/news.php")) {
				news(exchange);
			} else if (path.startsWith("/images/")) {
				image(exchange, path.substring("/images/".length()));
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} finally {
			exchange.close();
		}
	}

	private void news(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		int catid;
		int page;
		try {
			catid = Integer.parseInt(query.getOrDefault("catid", "").trim());
			page = Integer.parseInt(query.getOrDefault("page", "").trim());
		} catch (NumberFormatException e) {
			send(exchange, 400, "text/plain", "bad catid or page");
			return;
		}
		if (catid < 0 || page < 1) {
			send(exchange, 400, "text/plain", "bad catid or page");
			return;
		}
		List<Map<String, List<String>>> items = load(catid);
		int from = (int) Math.min((long) (page - 1) * PAGE_SIZE, items.size());
		List<Map<String, List<String>>> pageItems = items.subList(from, Math.min(from + PAGE_SIZE, items.size()));
		String root = catid == WEIBO_CATEGORY ? "articletsinas" : "articles";
		StringBuilder xml = new StringBuilder("<" + root + ">");
		for (Map<String, List<String>> item : pageItems) {
			if (catid == WEIBO_CATEGORY) {
				String image = first(item, "image").isEmpty() ? "" : imageUrl(exchange, first(item, "image"));
				xml.append("<articletsina>");
				element(xml, "id", first(item, "id"));
				element(xml, "created_at", first(item, "created_at"));
				element(xml, "text", first(item, "text"));
				element(xml, "thumb", image);
				element(xml, "bmiddle", image);
				element(xml, "reposts", first(item, "reposts"));
				element(xml, "comments", first(item, "comments"));
				xml.append("</articletsina>");
			} else {
				appendArticle(xml, item, exchange);
			}
		}
		sendXml(exchange, xml.append("</").append(root).append(">").toString());
	}

	private void image(HttpExchange exchange, String name) throws IOException {
		File file = new File(new File(dataDir, "images"), name);
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		String lower = name.toLowerCase();
		String type = lower.endsWith(".png") ? "image/png"
				: lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
				: lower.endsWith(".gif") ? "image/gif" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private void appendArticle(StringBuilder xml, Map<String, List<String>> item, HttpExchange exchange) {
		xml.append("<article>");
		for (String key : new String[] {"id", "title", "source", "author", "pubdate", "url"}) {
			element(xml, key, first(item, key));
		}
		element(xml, "text", String.join("\\n", item.getOrDefault("text", List.of())));
		xml.append("<images>");
		for (String name : item.getOrDefault("image", List.of())) {
			element(xml, "image", imageUrl(exchange, name));
		}
		xml.append("</images></article>");
	}

	/** Reads <catid>.txt into items (key to values, in file order), newest first; empty if there is no file. */
	private List<Map<String, List<String>>> load(int catid) throws IOException {
		File file = new File(dataDir, catid + ".txt");
		List<Map<String, List<String>>> items = new ArrayList<>();
		if (!file.isFile()) {
			return items;
		}
		Map<String, List<String>> item = new LinkedHashMap<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int colon = line.indexOf(':');
			if (line.isBlank()) {
				if (!item.isEmpty()) {
					items.add(item);
					item = new LinkedHashMap<>();
				}
			} else if (colon > 0) {
				item.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
						.add(line.substring(colon + 1).trim());
			}
		}
		if (!item.isEmpty()) {
			items.add(item);
		}
		String sortKey = catid == WEIBO_CATEGORY ? "id" : "pubdate";
		items.sort(Comparator.comparingLong((Map<String, List<String>> m) -> Long.parseLong(first(m, sortKey))).reversed());
		return items;
	}

	private String imageUrl(HttpExchange exchange, String name) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port : host) + "/images/" + name;
	}

	private static String first(Map<String, List<String>> item, String key) {
		List<String> values = item.get(key);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	private static void element(StringBuilder xml, String name, String text) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		xml.append('<').append(name).append('>').append(escaped).append("</").append(name).append('>');
	}

	private static void sendXml(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
