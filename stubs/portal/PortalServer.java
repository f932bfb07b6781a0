/*
 * Stand-in for the retailer's portal server (config, app start, module articles, images, article lookup, push
 * registration, cache refresh, web-app pages, feedback forms and posts). JDK only; answers are computed from the JSON files and images of a data folder:
 *   java stubs/portal/PortalServer.java PORT DATA_DIR
 * The data folder holds config/<Module>.json, appstart.json, articles/<Module>.json (or articles/<Module>/<Category>.json),
 * images/<guid>.png, pages/<file> (web-app pages) and feedback/<storeId>.json. "{portal}" in the data is replaced by this server's base URL.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PortalServer {
	private final File data;
	private final String base;
	/** Files read once and kept until a cache refresh. */
	private final Map<String, String> cache = new ConcurrentHashMap<>();
	private final List<String> registrations = new ArrayList<>();
	/** Feedback posts received, in order. */
	private final List<String> feedbackPosts = new ArrayList<>();

	PortalServer(File data, String base) {
		this.data = data;
		this.base = base;
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		PortalServer portal = new PortalServer(new File(args[1]), "http://127.0.0.1:" + port);
		server.createContext("/", portal::handle);
		server.start();
		System.out.println("portal listening on " + portal.base);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String body = "POST".equals(ex.getRequestMethod())
					? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
			if (!body.startsWith("{")) {
				q.putAll(query(body));
			}
			log(ex.getRequestMethod() + " " + ex.getRequestURI());
			if (path.startsWith("/feedback/store/")) {
				String file = "feedback/" + path.substring("/feedback/store/".length()) + ".json";
				boolean found = !file.contains("..") && new File(data, file).isFile();
				send(ex, found ? 200 : 404, found ? read(file) : "");
				return;
			}
			switch (path) {
				case "/feedback/send": feedback(ex, body); break;
				case "/feedback/posts":
					synchronized (feedbackPosts) { send(ex, 200, "[" + String.join(",", feedbackPosts) + "]"); }
					break;
				case "/feedback/termsofuse":
					ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					sendBytes(ex, 200, read("feedback/termsofuse.html").getBytes(StandardCharsets.UTF_8));
					break;
				case "/config": case "/api/config": send(ex, 200, config()); break;
				case "/appstart": send(ex, 200, read("appstart.json")); break;
				case "/articles": articles(ex, q); break;
				case "/image": case "/poster": image(ex, q); break;
				case "/push/register":
					synchronized (registrations) { registrations.add(q.get("regId")); }
					send(ex, 200, "{\"result\":\"ok\"}");
					break;
				case "/push/registrations":
					synchronized (registrations) { send(ex, 200, json(registrations)); }
					break;
				case "/api/refreshconfigcache": case "/api/refresharticlecache":
					String prefix = path.endsWith("configcache") ? "config" : "articles";
					cache.keySet().removeIf(k -> k.startsWith(prefix));
					send(ex, 200, "{\"result\":\"refreshed " + prefix + "\"}");
					break;
				default:
					// web-app pages: sample-data/pages/<file>
					File page = new File(data, path.substring(1));
					if (path.startsWith("/pages/") && !path.contains("..") && page.isFile()) {
						ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
						sendBytes(ex, 200, read(path.substring(1)).getBytes(StandardCharsets.UTF_8));
					} else {
						send(ex, 404, "");
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "{}");
		}
	}

	/** All config/<Module>.json files as one object keyed by module name. */
	private String config() throws IOException {
		File[] files = new File(data, "config").listFiles((d, n) -> n.endsWith(".json"));
		Arrays.sort(files);
		StringBuilder sb = new StringBuilder("{");
		for (File f : files) {
			if (sb.length() > 1) sb.append(',');
			sb.append('"').append(f.getName().replace(".json", "")).append("\":").append(read("config/" + f.getName()));
		}
		return sb.append('}').toString();
	}

	private void articles(HttpExchange ex, Map<String, String> q) throws IOException {
		String[][] lookups = {{"ean", "Ean"}, {"guid", "ArticleGuid"}, {"number", "ArticleNumber"}};
		for (String[] lookup : lookups) {
			if (q.containsKey(lookup[0])) {
				String found = findArticle(new File(data, "articles"), lookup[1], q.get(lookup[0]));
				send(ex, found == null ? 404 : 200, found == null ? "" : "{\"Article\":" + found + "}");
				return;
			}
		}
		String module = q.get("module");
		String category = q.get("category");
		String file = "articles/" + module + ".json";
		if (category != null && new File(data, "articles/" + module + "/" + category + ".json").exists()) {
			file = "articles/" + module + "/" + category + ".json";
		}
		if (module == null || !new File(data, file).exists()) {
			send(ex, 404, "");
		} else {
			send(ex, 200, read(file));
		}
	}

	/**
	 * A feedback post: kept when its StoreId names a store of the data (else 404); the answer is the store's
	 * ResponseText with the store's Name in place of %s.
	 */
	private void feedback(HttpExchange ex, String body) throws IOException {
		String storeId = field(body, "StoreId");
		File file = new File(data, "feedback/" + storeId + ".json");
		if (storeId == null || storeId.contains("/") || !file.isFile()) {
			send(ex, 404, "");
			return;
		}
		synchronized (feedbackPosts) { feedbackPosts.add(body); }
		String store = read("feedback/" + storeId + ".json");
		String text = String.format(field(store, "ResponseText"), field(store, "Name"));
		send(ex, 200, "{\"FeedbackResponseText\":\"" + text.replace("\"", "\\\"") + "\"}");
	}

	/** The string value of the first "name": "value" pair in a JSON text, null if none. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	/** The first article object in any articles file whose field has the value. */
	private String findArticle(File dir, String field, String value) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) return null;
		Arrays.sort(files);
		Pattern p = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"" + Pattern.quote(value) + "\"");
		for (File f : files) {
			if (f.isDirectory()) {
				String found = findArticle(f, field, value);
				if (found != null) return found;
				continue;
			}
			String text = read(data.toPath().relativize(f.toPath()).toString());
			Matcher m = p.matcher(text);
			if (m.find()) return enclosingObject(text, m.start());
		}
		return null;
	}

	/** The innermost {...} around position pos (strings in the data hold no braces). */
	private static String enclosingObject(String text, int pos) {
		int depth = 0, start = pos;
		for (; start >= 0; start--) {
			char c = text.charAt(start);
			if (c == '}') depth++;
			if (c == '{' && depth-- == 0) break;
		}
		depth = 0;
		for (int end = start; end < text.length(); end++) {
			char c = text.charAt(end);
			if (c == '{') depth++;
			if (c == '}' && --depth == 0) return text.substring(start, end + 1);
		}
		return null;
	}

	/** images/<guid>.png scaled to fit w x h (both optional). */
	private void image(HttpExchange ex, Map<String, String> q) throws IOException {
		File f = new File(data, "images/" + q.get("guid") + ".png");
		if (q.get("guid") == null || q.get("guid").contains("/") || !f.exists()) {
			send(ex, 404, "");
			return;
		}
		BufferedImage img = ImageIO.read(f);
		int w = q.containsKey("w") ? Integer.parseInt(q.get("w")) : img.getWidth();
		int h = q.containsKey("h") ? Integer.parseInt(q.get("h")) : img.getHeight();
		double s = Math.min(1.0, Math.min((double) w / img.getWidth(), (double) h / img.getHeight()));
		int sw = Math.max(1, (int) (img.getWidth() * s)), sh = Math.max(1, (int) (img.getHeight() * s));
		BufferedImage out = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, sw, sh, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "png", bytes);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		sendBytes(ex, 200, bytes.toByteArray());
	}

	private String read(String file) throws IOException {
		String text = cache.get(file);
		if (text == null) {
			text = new String(Files.readAllBytes(new File(data, file).toPath()), StandardCharsets.UTF_8).replace("{portal}", base);
			cache.put(file, text);
		}
		return text;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null || raw.isEmpty()) return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static String json(List<String> values) {
		StringBuilder sb = new StringBuilder("[");
		for (String v : values) {
			if (sb.length() > 1) sb.append(',');
			sb.append('"').append(v == null ? "" : v.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.append(']').toString();
	}

	private static void log(String line) {
		System.out.println("portal: " + line);
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		sendBytes(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
