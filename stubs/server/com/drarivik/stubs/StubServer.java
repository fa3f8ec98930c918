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
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

	private static StubServer s_server = null;

	private JSONObject m_data = null;
	/** uid -> ids (goods id + "_" + provider) of the products it likes. */
	private final Map<String, Set<String>> m_likes = new HashMap<String, Set<String>>();

	/** What the app posted, each as its parameters, in arrival order. */
	public final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> news = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> installs = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> devices = new CopyOnWriteArrayList<Map<String, String>>();

	/** The update server: the newest version it holds (reset: 1, the app's own versionCode), its change log and force flag. */
	private int m_newestVersion;
	private String m_changeLog;
	private boolean m_forceUpdate;
	public final List<Map<String, String>> versionChecks = new CopyOnWriteArrayList<Map<String, String>>();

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

	/** Back to the seed data, with no likes and nothing recorded. */
	public synchronized void reset() throws IOException {
		try {
			m_data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		m_likes.clear();
		feedbacks.clear();
		news.clear();
		installs.clear();
		devices.clear();
		setNewestVersion(1, "", false);
		versionChecks.clear();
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
		params.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
		try {
			if (path.startsWith("/img/")) {
				send(ex, "image/png", image(path));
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
		} else if (path.equals("/data_report/install_data.json")) {
			installs.add(p);
			return result("error", 0);
		} else if (path.equals("/rpc/report/a_device")) {
			devices.add(p);
			return result("errno", 0);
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

	private JSONObject record(List<Map<String, String>> into, Map<String, String> p) throws JSONException {
		String content = p.get("content");
		if (content == null || content.trim().isEmpty()) {
			return result("error", 1);
		}
		into.add(p);
		return result("error", 0);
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
