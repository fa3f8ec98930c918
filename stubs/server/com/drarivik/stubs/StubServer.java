/*
 * Stand-in for the shop's servers (api.shop.example and the other names in stubs/hosts), which
 * can't be had here: one small HTTP server on port 80 of the address that the hosts file points
 * those names at (127.0.0.1). Its state lives in memory, seeded from stubs/server/data.json, and every answer is
 * made from that state. The tests and the README's start command start it.
 */
package com.drarivik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

	private static StubServer s_server = null;

	private final JSONObject m_data;
	/** uid -> ids (goods id + "_" + provider) of the products it likes. */
	private final Map<String, Set<String>> m_likes = new HashMap<String, Set<String>>();

	/** What the app posted, each as its parameters, in arrival order. */
	public final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> news = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> installs = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> devices = new CopyOnWriteArrayList<Map<String, String>>();
	/** The pictures uploaded to /uploader/upload_pic.json, by the name the server gave them. */
	public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	/** Push: the reports of arrivals and taps (/rpc/callback/task), and the stats logs (/data/), each parsed. */
	public final List<Map<String, String>> pushReports = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> stats = new CopyOnWriteArrayList<Map<String, String>>();
	/** Queued push messages ({"msg","mid","private"}): a key's own under the key, public ones under "". */
	private final Map<String, JSONArray> m_push = new HashMap<String, JSONArray>();
	private long m_pushMid = 0;
	/** The stats upload's session keys handed out by /start/: secret id -> secret key. */
	private final Map<String, String> m_statKeys = new HashMap<String, String>();

	/** The update server: the newest version it holds (reset: 1, the app's own versionCode), its change log and force flag. */
	private int m_newestVersion;
	private String m_changeLog;
	private boolean m_forceUpdate;
	public final List<Map<String, String>> versionChecks = new CopyOnWriteArrayList<Map<String, String>>();
	/** While true, every request is answered 503, as by a server that is down (reset: false). */
	public volatile boolean down;

	/** Starts the server once for this JVM, where the hosts file points the shop's names, and answers it. */
	public static synchronized StubServer start() throws IOException {
		if (s_server == null) {
			StubServer server = new StubServer();
			server.reset();
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.shop.example"), 80), 0);
			http.createContext("/", server);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			s_server = server;
		}
		return s_server;
	}

	/** Reads the seed data, which no answer changes. */
	private StubServer() throws IOException {
		try {
			m_data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Back to the seed data, with no likes and nothing recorded. */
	public synchronized void reset() {
		m_likes.clear();
		feedbacks.clear();
		news.clear();
		installs.clear();
		devices.clear();
		uploads.clear();
		pushReports.clear();
		stats.clear();
		m_push.clear();
		m_statKeys.clear();
		setNewestVersion(1, "", false);
		versionChecks.clear();
		down = false;
	}

	public synchronized void setNewestVersion(int version, String changeLog, boolean force) {
		m_newestVersion = version;
		m_changeLog = changeLog;
		m_forceUpdate = force;
	}

	private synchronized String apkPath() {
		return "/update/everydayhalf_" + m_newestVersion + ".apk";
	}

	/** The package archive of the newest version, served at apkPath(). */
	public synchronized byte[] newestApk() {
		StringBuilder apk = new StringBuilder();
		while (apk.length() < 50000) {
			apk.append("everydayhalf ").append(m_newestVersion).append('\n');
		}
		return apk.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(ex.getRequestBody());
		if (down) {
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		if (type != null && type.startsWith("multipart/form-data")) {
			params.putAll(multipart(body, type.substring(type.indexOf("boundary=") + 9)));
		} else if (!path.equals("/data/")) {
			params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
		}
		try {
			if (path.startsWith("/img/")) {
				send(ex, "image/png", image(path));
			} else if (path.equals("/push/poll")) {
				send(ex, "application/json; charset=utf-8", poll(params).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/start/")) {
				send(ex, "text/plain", statsStart(params.get("s")));
			} else if (path.equals("/data/")) {
				send(ex, "application/json; charset=utf-8", statsData(body).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/ios_detail")) {
				send(ex, "text/html; charset=utf-8", detail(params).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(apkPath())) {
				send(ex, "application/vnd.android.package-archive", newestApk());
			} else {
				send(ex, "application/json; charset=utf-8", answer(path, params).toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} catch (IllegalArgumentException e) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}

	private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
		String uid = p.get("uid");
		if (path.equals("/home/get_products.json")) {
			return page(products(uid, -1, false), p);
		} else if (path.equals("/mobile_category/get_category_product_list.json")) {
			return page(products(uid, Integer.parseInt(p.get("root_category_id")), false), p);
		} else if (path.equals("/like/get_user_likes.json")) {
			return page(products(uid, -1, true), p);
		} else if (path.equals("/home/like_product.json") || path.equals("/home/delete_like_product.json")) {
			if (uid == null || find(p.get("id")) == null) {
				return result("error", 1);
			}
			if (!m_likes.containsKey(uid)) {
				m_likes.put(uid, new HashSet<String>());
			}
			if (path.equals("/home/like_product.json")) {
				m_likes.get(uid).add(p.get("id"));
			} else {
				m_likes.get(uid).remove(p.get("id"));
			}
			return result("error", 0);
		} else if (path.equals("/home/get_slides.json")) {
			return result("error", 0).put("data", m_data.getJSONArray("slides"));
		} else if (path.equals("/mobile_product/get_xsg_items.json")) {
			p.put("pagesize", "6");
			return page(m_data.getJSONArray("xsg_items"), p);
		} else if (path.equals("/feedback_api/add_feedback.json")) {
			return record(feedbacks, p);
		} else if (path.equals("/feedback_api/add_news.json")) {
			return record(news, p);
		} else if (path.equals("/uploader/upload_pic.json")) {
			return upload(p.get("upload_file"));
		} else if (path.equals("/data_report/install_data.json")) {
			installs.add(p);
			return result("error", 0);
		} else if (path.equals("/rpc/report/a_device")) {
			devices.add(p);
			return result("errno", 0);
		} else if (path.equals("/push/send")) {
			return pushSend(p);
		} else if (path.equals("/rpc/callback/task")) {
			pushReports.add(p);
			return result("errorno", 0);
		} else if (path.equals("/update/check_new_version.json")) {
			versionChecks.add(p);
			if (!"1".equals(p.get("app_id")) || Integer.parseInt(p.get("trunk_version")) >= m_newestVersion) {
				return result("error", 1);
			}
			return result("error", 0).put("data", new JSONObject().put("app_change_log", m_changeLog)
					.put("download_url", "http://api.shop.example" + apkPath())
					.put("is_force_update", m_forceUpdate ? 1 : 0));
		}
		throw new IllegalArgumentException(path);
	}

	/** Queues msg for key (private unless private=false; a public one goes to every key) under the next id. */
	private JSONObject pushSend(Map<String, String> p) throws JSONException {
		boolean isPrivate = !"false".equals(p.get("private"));
		String key = isPrivate ? p.get("key") : "";
		if (key == null || p.get("msg") == null) {
			return result("error", 1);
		}
		if (!m_push.containsKey(key)) {
			m_push.put(key, new JSONArray());
		}
		m_push.get(key).put(new JSONObject().put("msg", p.get("msg")).put("mid", ++m_pushMid).put("private", isPrivate));
		return result("error", 0).put("mid", m_pushMid);
	}

	/** The messages for key newer than its private id mid, and the public ones newer than pmid. */
	private synchronized JSONArray poll(Map<String, String> p) throws JSONException {
		JSONArray out = new JSONArray();
		String[] keys = {p.get("key"), ""};
		long[] after = {Long.parseLong(p.get("mid")), Long.parseLong(p.get("pmid"))};
		for (int k = 0; k < 2; k++) {
			JSONArray queue = m_push.containsKey(keys[k]) ? m_push.get(keys[k]) : new JSONArray();
			for (int i = 0; i < queue.length(); i++) {
				if (queue.getJSONObject(i).getLong("mid") > after[k]) {
					out.put(queue.get(i));
				}
			}
		}
		return out;
	}

	/**
	 * The stats upload's handshake: s is the client's 8-byte DES key in hex. Answers base64 of a
	 * status byte, the three-digit length and "secretKey|DES|secretId" encrypted with that key
	 * (DES/ECB, no padding: the middle field is padded with spaces to whole blocks).
	 */
	private synchronized byte[] statsStart(String s) {
		s = s == null ? "" : s;
		byte[] key = new byte[s.length() / 2];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		String id = String.format("%06d", m_statKeys.size() + 1);
		String secret = UUID.randomUUID().toString().substring(0, 8);
		m_statKeys.put(id, secret);
		String type = "DES";
		while ((secret + "|" + type + "|" + id).length() % 8 != 0) {
			type += " ";
		}
		byte[] sealed = des(Cipher.ENCRYPT_MODE, "DES/ECB/NoPadding", key, (secret + "|" + type + "|" + id).getBytes(StandardCharsets.UTF_8));
		byte[] head = ("1" + String.format("%03d", sealed.length)).getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[head.length + sealed.length];
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(sealed, 0, data, head.length, sealed.length);
		return Base64.getEncoder().encode(data);
	}

	/**
	 * One stats log: "KSID" "1100", a six-digit secret id from /start/, an eight-digit length and
	 * that many bytes of gzip of the log DES/ECB/PKCS5-encrypted with the id's key. Records the
	 * log's a=b&c=d fields.
	 */
	private synchronized JSONObject statsData(byte[] body) throws IOException, JSONException {
		String head = new String(body, 0, Math.min(body.length, 22), StandardCharsets.ISO_8859_1);
		String secret = head.length() == 22 && head.startsWith("KSID1100") ? m_statKeys.get(head.substring(8, 14)) : null;
		if (secret == null || Integer.parseInt(head.substring(14)) != body.length - 22) {
			return result("error", 1);
		}
		byte[] sealed = readAll(new GZIPInputStream(new ByteArrayInputStream(body, 22, body.length - 22)));
		String log = new String(des(Cipher.DECRYPT_MODE, "DES/ECB/PKCS5Padding", secret.getBytes(StandardCharsets.UTF_8), sealed), StandardCharsets.UTF_8);
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : log.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		stats.add(fields);
		return result("error", 0);
	}

	private static byte[] des(int mode, String transformation, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private JSONObject record(List<Map<String, String>> into, Map<String, String> p) throws JSONException {
		String content = p.get("content");
		if (content == null || content.trim().isEmpty()) {
			return result("error", 1);
		}
		into.add(p);
		return result("error", 0);
	}

	/** Stores a PNG or JPEG picture (its bytes as ISO-8859-1 text) under a new name and answers that name. */
	private JSONObject upload(String file) throws JSONException {
		byte[] bytes = file == null ? new byte[0] : file.getBytes(StandardCharsets.ISO_8859_1);
		boolean png = bytes.length > 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
		boolean jpeg = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff;
		if (!png && !jpeg) {
			return result("error", 1);
		}
		String name = "pic" + (uploads.size() + 1) + (png ? ".png" : ".jpg");
		uploads.put(name, bytes);
		return result("error", 0).put("file_name", name);
	}

	/** The seeded products of one root category (-1 or 0: all), or those uid likes, as the app reads them. */
	private JSONArray products(String uid, int rootCategory, boolean onlyLiked) throws JSONException {
		JSONArray seed = m_data.getJSONArray("products");
		JSONArray out = new JSONArray();
		for (int i = 0; i < seed.length(); i++) {
			JSONObject product = new JSONObject(seed.getJSONObject(i).toString());
			String id = productId(product);
			boolean liked = m_likes.containsKey(uid) && m_likes.get(uid).contains(id);
			if ((rootCategory > 0 && product.getInt("root_category_id") != rootCategory) || (onlyLiked && !liked)) {
				continue;
			}
			int count = product.getInt("user_like");
			for (Set<String> likes : m_likes.values()) {
				count += likes.contains(id) ? 1 : 0;
			}
			product.put("user_like", count);
			product.put("liked", liked ? 1 : 0);
			out.put(product);
		}
		return out;
	}

	private JSONObject find(String id) throws JSONException {
		JSONArray seed = m_data.getJSONArray("products");
		for (int i = 0; i < seed.length(); i++) {
			if (productId(seed.getJSONObject(i)).equals(id)) {
				return seed.getJSONObject(i);
			}
		}
		return null;
	}

	private static String productId(JSONObject product) throws JSONException {
		return product.getString("goods_id") + "_" + product.getInt("origin_provider");
	}

	/** One 1-based page of list, pagesize long; an empty page past the end. */
	private static JSONObject page(JSONArray list, Map<String, String> p) throws JSONException {
		int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
		int size = p.containsKey("pagesize") ? Integer.parseInt(p.get("pagesize")) : 10;
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(list.length(), page * size); i++) {
			out.put(list.get(i));
		}
		return result("error", 0).put("data", out);
	}

	/** The product's page: its title, picture, text and buy link, and its coupon code as a kscode:// link. */
	private synchronized String detail(Map<String, String> p) throws JSONException {
		JSONObject product = find(p.get("id"));
		if (product == null) {
			throw new IllegalArgumentException(p.get("id"));
		}
		StringBuilder html = new StringBuilder("<html><head><title>").append(product.getString("custom_titles"))
				.append("</title></head><body><img src=\"").append(product.getString("custom_image"))
				.append("\"/><p>").append(product.getString("custom_desc")).append("</p>");
		if (product.has("coupon")) {
			html.append("<a href=\"kscode://").append(product.getString("coupon")).append("\">")
					.append(product.getString("coupon")).append("</a>");
		}
		return html.append("<a href=\"").append(product.getString("custom_billing_link")).append("\">buy</a></body></html>").toString();
	}

	/** A small solid picture, its colour taken from its path. */
	private static byte[] image(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f)).getRGB();
		for (int i = 0; i < 64 * 64; i++) {
			image.setRGB(i % 64, i / 64, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static JSONObject result(String key, int code) throws JSONException {
		return new JSONObject().put(key, code);
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	/** The parts of a multipart/form-data body by field name, each part's bytes kept as ISO-8859-1 text. */
	private static Map<String, String> multipart(byte[] body, String boundary) {
		Map<String, String> parts = new HashMap<String, String>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.replace("\"", "")), -1)) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head > 0 && name > 0 && name < head && part.endsWith("\r\n")) {
				parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, part.length() - 2));
			}
		}
		return parts;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
