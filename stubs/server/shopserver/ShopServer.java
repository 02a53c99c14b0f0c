// Stand-in for the shop's HTTP API and chat WebSocket server, which can't be had here: a small working
// replacement written from the app's callers. State lives in memory, seeded from stubs/shopdata.json;
// every answer is computed from that state and the request. HTTP on 127.0.0.1:80, chat on 127.0.0.2:80
// (stubs/hosts maps the app's host names there). There is no SMS gateway: codes are written to the log.
package shopserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltalia.buy.util.GlobalConsts;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ShopServer {
	static final String BASE = GlobalConsts.MAINURL;
	static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static class Msg {
		String from, to, type, data, orderSn;
		long time;
		boolean read;
	}

	static final Map<String, JsonObject> users = new LinkedHashMap<>();
	static final List<JsonObject> shops = new ArrayList<>();
	static final List<JsonObject> articles = new ArrayList<>();
	static final List<Msg> messages = new ArrayList<>();
	static final List<Msg> notices = new ArrayList<>();
	static final Set<String> follows = new HashSet<>();
	static final Map<String, String> sessions = new HashMap<>();
	static final Map<String, String> codes = new HashMap<>();
	static final Map<String, String[]> signups = new HashMap<>();
	static final Map<String, String> resets = new HashMap<>();
	static final Map<String, Set<WebSocket>> sockets = new HashMap<>();
	static final Random random = new Random();
	static String minVersion, privateKey;
	static boolean started;

	/** Starts both servers once per JVM, seeded from the data file; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		seed();
		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(1024);
		privateKey = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPrivate().getEncoded());

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", ShopServer::handle);
		http.start();
		WebSocketServer chat = new ChatServer();
		chat.setReuseAddr(true);
		chat.start();
		started = true;
		log("shop server on 127.0.0.1:80, chat on 127.0.0.2:80");
	}

	/** Puts the data back as the data file has it; sessions and open sockets stay. */
	public static synchronized void seed() throws Exception {
		JsonObject seed = JsonParser.parseReader(new FileReader("stubs/shopdata.json", StandardCharsets.UTF_8)).getAsJsonObject();
		minVersion = seed.get("minAndroidVersion").getAsString();
		for (Object state : Arrays.asList(shops, users, articles, messages, notices, follows, codes, signups, resets)) {
			if (state instanceof Map) ((Map<?, ?>) state).clear();
			else ((java.util.Collection<?>) state).clear();
		}
		for (JsonElement e : seed.getAsJsonArray("shops")) shops.add(e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("users")) users.put(str(e, "mixId"), e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("articles")) articles.add(e.getAsJsonObject());
		for (JsonElement e : seed.getAsJsonArray("messages")) messages.add(msg(e.getAsJsonArray(), "CHAT"));
		for (JsonElement e : seed.getAsJsonArray("notices")) notices.add(msg(e.getAsJsonArray(), "ORDER"));
	}

	static Msg msg(JsonArray a, String type) throws Exception {
		Msg m = new Msg();
		m.from = a.get(0).getAsString();
		m.type = type;
		if (type.equals("ORDER")) m.orderSn = a.get(1).getAsString();
		else m.to = a.get(1).getAsString();
		m.data = a.get(3).getAsString();
		m.time = TIME.parse(a.get(2).getAsString()).getTime();
		m.read = a.get(4).getAsBoolean();
		return m;
	}

	/** The SMS code last sent to a phone (the server's log shows it too). */
	public static synchronized String codeFor(String phone) {
		return codes.get(phone);
	}

	static void log(String line) {
		System.out.println("[shop server] " + line);
	}

	static String str(JsonElement o, String key) {
		return o.getAsJsonObject().get(key).getAsString();
	}

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			String type = "application/json; charset=UTF-8";
			if (path.startsWith("/img/")) {
				body = image(path);
				type = "image/png";
			} else {
				Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String cookies = ex.getRequestHeaders().getFirst("Cookie");
				synchronized (ShopServer.class) {
					body = api(path, p, cookies).toString().getBytes(StandardCharsets.UTF_8);
				}
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	static Map<String, String> form(String text) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	static JsonObject answer(boolean ok, String message, String stateCode, Object data) {
		JsonObject o = new JsonObject();
		o.addProperty("ok", ok);
		o.addProperty("message", message);
		o.addProperty("stateCode", stateCode);
		o.add("data", new Gson().toJsonTree(data));
		return o;
	}

	static JsonObject ok(Object data) {
		return answer(true, "", "200", data);
	}

	static JsonObject fail(String message) {
		return answer(false, message, "400", null);
	}

	static String session(Map<String, String> p, String cookies) {
		String key = p.containsKey("MAYI_SHOP_MSID") ? p.get("MAYI_SHOP_MSID") : p.get("MAYI_BUY_MSID");
		if ((key == null || key.isEmpty()) && cookies != null) {
			for (String c : cookies.split(";\\s*")) {
				if (c.startsWith("MAYI_SHOP_MSID=")) key = c.substring(15);
			}
		}
		return key;
	}

	static JsonObject api(String path, Map<String, String> p, String cookies) throws Exception {
		TreeMap<String, String> signed = new TreeMap<>(p);
		String sign = signed.remove("sign");
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : signed.entrySet()) {
			text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		if (sign == null || !sign.equals(md5(text + GlobalConsts.MD5_VALUE))) {
			return fail("签名错误");
		}
		String user = sessions.get(session(p, cookies));
		switch (path) {
		case "/api/login/dologin.htm": {
			JsonObject u = byPhone(p.get("loginVO.account"));
			if (u == null || !str(u, "password").equals(p.get("loginVO.password"))) return fail("用户名或密码错误");
			return ok(login(u));
		}
		case "/api/register/regmobilephone.htm": {
			String phone = p.get("registerVO.mobilephone");
			if (byPhone(phone) != null) return fail("该手机号已注册");
			String key = UUID.randomUUID().toString();
			signups.put(key, new String[] { phone, p.get("registerVO.password") });
			sendCode(phone);
			return ok(key);
		}
		case "/api/register/sendmbcode.htm": {
			String[] s = signups.get(p.get("MAYI_SHOP_MSID"));
			if (s == null || !s[0].equals(p.get("registerVO.mobilephone"))) return fail("请重新注册");
			sendCode(s[0]);
			return ok(null);
		}
		case "/api/register/activeuser.htm": {
			String[] s = signups.get(p.get("MAYI_SHOP_MSID"));
			if (s == null || !s[0].equals(p.get("registerVO.mobilephone"))) return fail("请重新注册");
			if (!p.get("registerVO.mpverifycode").equals(codes.get(s[0]))) return fail("验证码错误");
			signups.remove(p.get("MAYI_SHOP_MSID"));
			codes.remove(s[0]);
			JsonObject u = new JsonObject();
			u.addProperty("userId", String.valueOf(100 + users.size()));
			u.addProperty("mixId", "u" + (100 + users.size()));
			u.addProperty("phone", s[0]);
			u.addProperty("password", s[1]);
			u.addProperty("nickname", s[0].substring(0, 3) + "****" + s[0].substring(7));
			u.addProperty("isSetShop", "0");
			users.put(str(u, "mixId"), u);
			return ok(login(u));
		}
		case "/api/pwd/sendmbcode.htm": {
			String phone = p.get("mobilephone");
			if (byPhone(phone) == null) return fail("该手机号未注册");
			String key = UUID.randomUUID().toString();
			resets.put(key, phone);
			sendCode(phone);
			return ok(key);
		}
		case "/api/pwd/resetpwd.htm": {
			String phone = resets.get(p.get("MAYI_SHOP_MSID"));
			if (phone == null || !phone.equals(p.get("findPwdVO.mobilephone"))) return fail("请先获取验证码");
			if (!p.get("findPwdVO.mpverifycode").equals(codes.get(phone))) return fail("验证码错误");
			resets.remove(p.get("MAYI_SHOP_MSID"));
			codes.remove(phone);
			byPhone(phone).addProperty("password", p.get("findPwdVO.password"));
			return ok(null);
		}
		case "/api/recommend/get_recommend_shop.htm": {
			List<String> exclude = Arrays.asList(p.getOrDefault("excludeShopMixIds", "").split(","));
			List<Object> list = new ArrayList<>();
			for (JsonObject s : shops) {
				if (list.size() < Integer.parseInt(p.get("count")) && !exclude.contains(str(s, "shopMixId"))) {
					list.add(Map.of("shopInfo", shopInfo(s)));
				}
			}
			return ok(list.isEmpty() ? null : list);
		}
		case "/api/shop/get_shopinfos.htm": {
			List<Object> list = new ArrayList<>();
			for (String mixId : p.getOrDefault("shopMixIds", "").split(",")) {
				for (JsonObject s : shops) {
					if (str(s, "shopMixId").equals(mixId)) {
						list.add(Map.of("thereCoupon", s.get("thereCoupon").getAsBoolean(), "shopInfo", shopInfo(s),
								"collShop", user != null && follows.contains(user + ":" + str(s, "shopId"))));
					}
				}
			}
			return ok(list);
		}
		case "/api/login/getMinVerForAndroid.htm":
			return ok(minVersion);
		}
		if (user == null) {
			return answer(false, "登陆已过期", "300", null);
		}
		switch (path) {
		case "/api/shop/collect_shop.htm":
			follows.add(user + ":" + p.get("shopId"));
			return ok(p.get("shopId"));
		case "/api/shop/uncollect_shop.htm":
			follows.remove(user + ":" + p.get("shopId"));
			return ok(p.get("shopId"));
		case "/api/chat/messages.htm": {
			Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
			for (Msg m : messages) {
				if (!user.equals(m.from) && !user.equals(m.to)) continue;
				String other = user.equals(m.from) ? m.to : m.from;
				Map<String, Object> row = rows.computeIfAbsent(other, k -> row(k, str(users.get(k), "nickname"), avatar(k), "0"));
				row.put("lastMessage", m.data);
				row.put("lastMessageDatetime", String.valueOf(m.time));
				if (user.equals(m.to) && !m.read) row.put("unreadQty", String.valueOf(Integer.parseInt((String) row.get("unreadQty")) + 1));
			}
			for (Msg n : notices) {
				if (!user.equals(n.from)) continue;
				Map<String, Object> row = rows.computeIfAbsent("", k -> row("", "订单消息", BASE + "/img/order.png", "1"));
				row.put("lastMessage", n.data);
				row.put("lastMessageDatetime", String.valueOf(n.time));
				if (!n.read) row.put("unreadQty", String.valueOf(Integer.parseInt((String) row.get("unreadQty")) + 1));
			}
			return ok(Map.of("userList", rows.values()));
		}
		case "/api/chat/history.htm": {
			String other = p.get("receiveUserKey");
			if (other == null || other.isEmpty()) {
				List<Msg> mine = new ArrayList<>();
				for (Msg n : notices) if (user.equals(n.from)) mine.add(n);
				List<Object> list = new ArrayList<>();
				int size = Integer.parseInt(p.getOrDefault("onePageCount", "10"));
				for (Msg n : page(mine, p, size)) list.add(Map.of("sendDateTime", TIME.format(n.time), "data", n.data, "orderSn", n.orderSn));
				return ok(Map.of("countPage", String.valueOf((mine.size() + size - 1) / size), "list", list));
			}
			List<Msg> talk = new ArrayList<>();
			for (Msg m : messages) {
				if ((user.equals(m.from) && other.equals(m.to)) || (user.equals(m.to) && other.equals(m.from))) talk.add(m);
			}
			List<Object> list = new ArrayList<>();
			for (Msg m : page(talk, p, 20)) list.add(chat(m));
			return ok(Map.of("countRecord", String.valueOf(talk.size()), "list", list));
		}
		case "/api/chat/unread.htm": {
			int count = 0;
			for (Msg m : messages) if (user.equals(m.to) && !m.read) count++;
			for (Msg n : notices) if (user.equals(n.from) && !n.read) count++;
			return ok(String.valueOf(count));
		}
		case "/api/user/mixid.htm": {
			JsonObject u = users.get(p.get("mixId"));
			if (u == null) return fail("用户不存在");
			return ok(Map.of("nickname", str(u, "nickname"), "headPortraitUrl", avatar(str(u, "mixId"))));
		}
		case "/api/article/my_article_list.htm": {
			List<Object> mine = new ArrayList<>();
			for (JsonObject a : articles) if (user.equals(str(a, "owner"))) mine.add(a);
			int size = Integer.parseInt(p.getOrDefault("onePageCount", "10"));
			int from = (Integer.parseInt(p.getOrDefault("currentPage", "1")) - 1) * size;
			return ok(Map.of("countPage", String.valueOf((mine.size() + size - 1) / size),
					"list", mine.subList(Math.min(from, mine.size()), Math.min(from + size, mine.size()))));
		}
		case "/api/pay/get_alipay_property.htm":
			return ok(Map.of("partner", "2088000000000000", "sellerEmail", "pay@shopapp.example", "privateKey", privateKey,
					"appNotifyUrl", BASE + "/pay/alipay_notify.htm"));
		case "/api/pay/wx_place_order.htm": {
			TreeMap<String, String> order = new TreeMap<>();
			order.put("appid", "wx0000000000000000");
			order.put("partnerid", "1900000000");
			order.put("prepayid", "wx" + md5(user + p.get("outTradeNo")).substring(0, 20));
			order.put("package", "Sign=WXPay");
			order.put("noncestr", md5(UUID.randomUUID().toString()));
			order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			StringBuilder s = new StringBuilder();
			for (Map.Entry<String, String> e : order.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('&');
			order.put("sign", md5(s + "key=" + GlobalConsts.MD5_VALUE).toUpperCase());
			return ok(new Gson().toJson(order));
		}
		}
		return fail("没有这个接口: " + path);
	}

	static JsonObject byPhone(String phone) {
		for (JsonObject u : users.values()) if (str(u, "phone").equals(phone)) return u;
		return null;
	}

	static Map<String, Object> login(JsonObject u) {
		String key = UUID.randomUUID().toString();
		sessions.put(key, str(u, "mixId"));
		return Map.of("sessionKey", key, "userMixId", str(u, "mixId"), "userInfo", Map.of("isSetShop", str(u, "isSetShop"),
				"headPortraitUrl", avatar(str(u, "mixId")), "userId", str(u, "userId"), "nickname", str(u, "nickname")));
	}

	static void sendCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		log("SMS to " + phone + ": 验证码 " + code);
	}

	static Map<String, Object> shopInfo(JsonObject s) {
		return Map.of("shopId", str(s, "shopId"), "shopName", str(s, "shopName"), "shopMixId", str(s, "shopMixId"),
				"logoUrl", BASE + "/img/shop/" + str(s, "shopMixId") + ".png");
	}

	static String avatar(String mixId) {
		return BASE + "/img/user/" + mixId + ".png";
	}

	static Map<String, Object> row(String key, String nickname, String head, String type) {
		Map<String, Object> row = new HashMap<>();
		row.put("slaveUserKey", key);
		row.put("nickname", nickname);
		row.put("headPortraitUrl", head);
		row.put("unreadQty", "0");
		row.put("messageType", type);
		return row;
	}

	/** Page N (from 1) counted back from the newest, oldest first within the page. */
	static List<Msg> page(List<Msg> all, Map<String, String> p, int defaultSize) {
		int size = Integer.parseInt(p.getOrDefault("onePageCount", String.valueOf(defaultSize)));
		int to = all.size() - (Integer.parseInt(p.getOrDefault("currentPage", "1")) - 1) * size;
		return all.subList(Math.max(0, to - size), Math.max(0, to));
	}

	static Map<String, Object> chat(Msg m) {
		Map<String, Object> o = new LinkedHashMap<>();
		o.put("sendUserKey", m.from);
		o.put("receiveUserKey", m.to);
		o.put("type", m.type);
		o.put("sendDateTime", TIME.format(m.time));
		o.put("data", m.data);
		return o;
	}

	/** A placeholder picture: one solid square whose colour comes from the path. */
	static byte[] image(String path) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The chat socket: /websocket?...&USER_MIX_ID=..&MAYI_SELLER_MSID=.. */
	static class ChatServer extends WebSocketServer {
		ChatServer() {
			super(new InetSocketAddress("127.0.0.2", 80));
		}

		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			Map<String, String> q = form(handshake.getResourceDescriptor().replaceFirst("^[^?]*\\?", ""));
			synchronized (ShopServer.class) {
				String user = q.get("USER_MIX_ID");
				if (user == null || !user.equals(sessions.get(q.get("MAYI_SELLER_MSID")))) {
					conn.close(1008, "登陆已过期");
					return;
				}
				conn.setAttachment(user);
				sockets.computeIfAbsent(user, k -> new HashSet<>()).add(conn);
			}
		}

		public void onMessage(WebSocket conn, String text) {
			JsonObject in = JsonParser.parseString(text).getAsJsonObject();
			String user = conn.getAttachment();
			synchronized (ShopServer.class) {
				String to = in.has("receiveUserKey") ? in.get("receiveUserKey").getAsString() : null;
				if ("READ".equals(str(in, "type"))) {
					for (Msg m : messages) if (user.equals(m.to) && m.from.equals(to)) m.read = true;
					if (to == null) for (Msg n : notices) if (user.equals(n.from)) n.read = true;
				} else if ("CHAT".equals(str(in, "type")) && users.containsKey(to)) {
					Msg m = new Msg();
					m.from = user;
					m.to = to;
					m.type = "CHAT";
					m.data = str(in, "data");
					m.time = System.currentTimeMillis();
					messages.add(m);
					Map<String, Object> out = chat(m);
					out.put("destinationCode", "1".equals(str(users.get(to), "isSetShop")) ? "SELLER" : "BUYER");
					for (WebSocket s : sockets.getOrDefault(to, Set.of())) s.send(new Gson().toJson(out));
				}
			}
		}

		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			synchronized (ShopServer.class) {
				Set<WebSocket> mine = sockets.get((String) conn.getAttachment());
				if (mine != null) mine.remove(conn);
			}
		}

		public void onError(WebSocket conn, Exception e) {
			e.printStackTrace();
		}

		public void onStart() {
		}
	}
}
