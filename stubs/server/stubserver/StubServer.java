// Stand-in for the app's real backend (not the real server), for tests and local runs: a small HTTP server on 127.0.0.1
// that keeps its state in memory, seeded from seed.txt beside this file. It answers the /mobilereader/*.do API the app
// calls, serves sample book files, covers and avatars under /files/ (with Range support) and plain store pages
// (/app/index.jhtml, /111/, /222/, /333/index.jhtml, /crowdfunding_0_0.jhtml) that call the app's JavaScript interface.
// Run: javac -d target/stub stubs/server/stubserver/*.java && java -cp target/stub:stubs/server stubserver.StubServer 8080
// The app then needs -Dnewfreader.server=http://127.0.0.1:8080
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	static final int PAGE = 20;
	static final int CHAPTERS = 3;

	static class User {
		String login, pwd, id, nick = "", gender = "1", email = "", mobile = "", intro = "", avatar = "", since;
		BigDecimal balance = new BigDecimal("0.00");
		double lon, lat;
		final LinkedHashMap<String, String> shelf = new LinkedHashMap<>(); // bookId -> bookPartType
		final LinkedHashSet<String> favs = new LinkedHashSet<>();
		final LinkedHashMap<String, String> cart = new LinkedHashMap<>(); // bookId -> time added
		final LinkedHashSet<String> follows = new LinkedHashSet<>();
	}

	/** A book from its seed line: book|id|name|author|price|memberprice|type|category|star|authordes|intro */
	static class Book {
		final String id, name, author, price, member, type, category, star, authordes, intro;

		Book(String[] f) {
			id = f[1]; name = f[2]; author = f[3]; price = f[4]; member = f[5];
			type = f[6]; category = f[7]; star = f[8]; authordes = f[9]; intro = f[10];
		}
	}

	/** A crowdfunding project from its seed line: fund|id|bookId|title|status|users|start|end|owner|description */
	static class Fund {
		final String id, bookId, title, status, users, start, end, owner, des;
		int hits;

		Fund(String[] f) {
			id = f[1]; bookId = f[2]; title = f[3]; status = f[4]; users = f[5];
			start = f[6]; end = f[7]; owner = f[8]; des = f[9];
		}
	}

	/** A record (comment/share), reply, like, purchase, recharge or crowdfunding action; unused fields stay "". */
	static class Item {
		String id, user, parent = "", bookId = "", type = "", title = "", star = "", content = "", os = "android", time, money = "";
	}

	static class Borrow {
		String id, borrower, owner, bookId, status, begin, end = "";
	}

	static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stubserver");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private long seedClock; // while seeding, times run a minute apart up to now; afterwards 0

	private final Map<String, User> users = new LinkedHashMap<>();
	private final User nobody = new User();
	private final Map<String, Book> books = new LinkedHashMap<>();
	private final Map<String, String> categories = new LinkedHashMap<>();
	private final Map<String, Fund> funds = new LinkedHashMap<>();
	private final List<Item> records = new ArrayList<>(), replies = new ArrayList<>(), smiles = new ArrayList<>(),
			purchases = new ArrayList<>(), recharges = new ArrayList<>(), fundReplies = new ArrayList<>(), fundPoints = new ArrayList<>(),
			fundShares = new ArrayList<>(), fundFree = new ArrayList<>();
	private final List<Borrow> borrows = new ArrayList<>();
	private int nextId = 1000, nextUserId = 10001;
	private String base; // "http://host:port" of the request being answered

	private StubServer(int port) throws IOException {
		seed();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} finally {
				ex.close();
			}
		});
		http.setExecutor(pool);
		http.start();
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stub server at http://127.0.0.1:" + s.port() + "  (app: -Dnewfreader.server=http://127.0.0.1:" + s.port() + ")");
	}

	// ---------------------------------------------------------------- seed data

	private void seed() throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.txt");
		if (in == null) {
			in = new FileInputStream(new File("stubs/server/stubserver/seed.txt"));
		}
		String[] lines = new String(readAll(in), StandardCharsets.UTF_8).split("\r?\n");
		seedClock = System.currentTimeMillis() - lines.length * 60000L;
		for (String line : lines) {
			seedClock += 60000L;
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].trim();
			}
			switch (f[0]) {
			case "category":
				categories.put(f[1], f[2]);
				break;
			case "user": {
				User u = newUser(f[1], f[2], f[3]);
				u.nick = f[4];
				u.gender = f[5];
				u.balance = new BigDecimal(f[6]).setScale(2);
				u.email = f[7];
				u.lon = Double.parseDouble(f[8].split(",")[0]);
				u.lat = Double.parseDouble(f[8].split(",")[1]);
				u.since = f[9];
				u.intro = f[10];
				break;
			}
			case "book": {
				Book b = new Book(f);
				books.put(b.id, b);
				boolean epub = "epub".equals(b.type);
				for (boolean trial : new boolean[] { false, true }) {
					files.put(fileName(b, trial), epub ? Samples.epub(b.id, b.name, b.author, b.intro, CHAPTERS, trial)
							: Samples.txt(b.name, b.author, b.intro, CHAPTERS, trial));
				}
				files.put(b.id + ".png", Samples.png(b.name, 120, 160));
				break;
			}
			case "fund": {
				Fund c = new Fund(f);
				funds.put(c.id, c);
				files.put("cf" + c.id + ".png", Samples.png(c.title, 200, 120));
				break;
			}
			case "buy": // a past purchase; the balance in the user line is already what is left
				buy(users.get(f[1]), books.get(f[2]));
				users.get(f[1]).balance = users.get(f[1]).balance.add(new BigDecimal(books.get(f[2]).member));
				break;
			case "shelf":
				users.get(f[1]).shelf.put(f[2], f[3]);
				break;
			case "fav":
				users.get(f[1]).favs.add(f[2]);
				break;
			case "cart":
				users.get(f[1]).cart.put(f[2], time());
				break;
			case "follow":
				users.get(f[1]).follows.add(f[2]);
				break;
			case "record": {
				Item r = item(records, f[2]);
				r.id = f[1];
				r.bookId = f[3];
				r.type = f[4];
				r.star = f[5];
				r.title = f[6];
				r.content = f[7];
				break;
			}
			case "reply": {
				Item r = item(replies, f[2]);
				r.parent = f[1];
				r.star = f[3];
				r.content = f[4];
				break;
			}
			case "smile":
				item(smiles, f[2]).parent = f[1];
				break;
			case "fundreply": {
				Item r = item(fundReplies, f[2]);
				r.parent = f[1];
				r.star = f[3];
				r.title = f[4];
				r.content = f[5];
				break;
			}
			case "fundpoint":
				item(fundPoints, f[2]).parent = f[1];
				break;
			case "recharge":
				item(recharges, f[1]).money = f[2];
				break;
			case "borrow": {
				Borrow w = borrow(f[1], f[2], f[3]);
				if ("1".equals(f[4])) {
					accept(w);
				}
				break;
			}
			default:
				throw new IOException("seed.txt: unknown line " + line);
			}
		}
		seedClock = 0;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private String time() {
		return format.format(new Date(seedClock > 0 ? seedClock : System.currentTimeMillis()));
	}

	private String nextId() {
		return String.valueOf(nextId++);
	}

	private User newUser(String login, String pwd, String id) {
		User u = new User();
		u.login = login;
		u.pwd = pwd;
		u.id = id != null ? id : String.valueOf(nextUserId);
		nextUserId = Math.max(nextUserId, Integer.parseInt(u.id) + 1);
		u.mobile = login.matches("1\\d{10}") ? login : "";
		u.avatar = "/files/u" + u.id + ".png";
		u.since = time().substring(0, 10);
		users.put(login, u);
		try {
			files.put("u" + u.id + ".png", Samples.png(login, 64, 64));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return u;
	}

	private Item item(List<Item> list, String user) {
		Item i = new Item();
		i.id = nextId();
		i.user = user;
		i.time = time();
		list.add(i);
		return i;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		String requestBase = "http://" + (host != null ? host : "127.0.0.1:" + port());
		if (path.startsWith("/files/")) {
			file(ex, path.substring(7));
			return;
		}
		Map<String, String> q = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), q);
		byte[] upload = body(ex, q);
		boolean isApi = path.startsWith("/mobilereader/") && path.endsWith(".do");
		String out;
		synchronized (this) {
			base = requestBase;
			if (isApi) { // always HTTP 200, with the envelope {"result":"1","data":..} or {"result":"0","error":{..}}
				Object reply;
				try {
					reply = m("result", "1", "data", api(path.substring(14, path.length() - 3), q, upload));
				} catch (Fail e) {
					reply = m("result", "0", "error", m("errorCode", e.code, "errorMsg", e.getMessage()));
				} catch (RuntimeException e) {
					reply = m("result", "0", "error", m("errorCode", "9999", "errorMsg", "服务器错误：" + e));
				}
				out = json(reply, new StringBuilder()).toString();
			} else {
				out = page(path, q);
			}
		}
		if (out == null) {
			send(ex, 404, "text/plain; charset=utf-8", "404 " + path);
		} else {
			send(ex, 200, isApi ? "application/json; charset=utf-8" : "text/html; charset=utf-8", out);
		}
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}

	/** Serves a generated or uploaded file; "Range: bytes=a-b" gets 206, a range that cannot be served gets the whole file. */
	private void file(HttpExchange ex, String name) throws IOException {
		byte[] data = files.get(name);
		if (data == null) {
			send(ex, 404, "text/plain; charset=utf-8", "404 " + name);
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1);
		ex.getResponseHeaders().set("Content-Type", "epub".equals(ext) ? "application/epub+zip"
				: "txt".equals(ext) ? "text/plain; charset=utf-8" : "png".equals(ext) ? "image/png" : "image/jpeg");
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0, to = data.length - 1;
		boolean partial = false;
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] ft = range.substring(6).trim().split("-", 2);
			try {
				if (ft[0].isEmpty()) {
					from = Math.max(0, data.length - Integer.parseInt(ft[1]));
				} else {
					from = Integer.parseInt(ft[0]);
					if (ft.length > 1 && !ft[1].isEmpty()) {
						to = Math.min(to, Integer.parseInt(ft[1]));
					}
				}
				partial = from < data.length && from <= to;
			} catch (NumberFormatException e) {
				// not a range we understand: send the whole file
			}
		}
		if (partial) {
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			ex.sendResponseHeaders(206, to - from + 1);
			ex.getResponseBody().write(data, from, to - from + 1);
		} else {
			if (range == null) {
				ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			}
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
		}
	}

	/** Query parameters: UTF-8, '+' as space, empty names ignored. */
	private static void parse(String raw, Map<String, String> q) {
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!k.isEmpty()) {
				q.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Reads a POST body: multipart form fields go into q; the file part (or a body that is not multipart) is returned. */
	private static byte[] body(HttpExchange ex, Map<String, String> q) throws IOException {
		byte[] b = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (b.length == 0) {
			return null;
		}
		if (type == null || !type.contains("boundary=")) {
			return b;
		}
		byte[] mark = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		for (int at = indexOf(b, mark, 0); at >= 0;) {
			int next = indexOf(b, mark, at + mark.length);
			int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			String headers = new String(b, at, head - at, StandardCharsets.UTF_8);
			byte[] value = java.util.Arrays.copyOfRange(b, head + 4, next - 2);
			int n = headers.indexOf("name=\"");
			if (headers.contains("filename=")) {
				file = value;
			} else if (n >= 0) {
				q.put(headers.substring(n + 6, headers.indexOf('"', n + 6)), new String(value, StandardCharsets.UTF_8));
			}
			at = next;
		}
		return file;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer: for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (b[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- JSON (every value a string)

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	static StringBuilder json(Object o, StringBuilder s) {
		if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				json(e.getValue(), json(e.getKey(), s.append(sep)).append(':'));
				sep = ",";
			}
			return s.append(sep.equals("{") ? "{}" : "}");
		}
		if (o instanceof List) {
			String sep = "[";
			for (Object e : (List<?>) o) {
				json(e, s.append(sep));
				sep = ",";
			}
			return s.append(sep.equals("[") ? "[]" : "]");
		}
		s.append('"');
		for (char c : String.valueOf(o == null ? "" : o).toCharArray()) {
			if (c == '"' || c == '\\') {
				s.append('\\').append(c);
			} else if (c < 0x20) {
				s.append(String.format("\\u%04x", (int) c));
			} else {
				s.append(c);
			}
		}
		return s.append('"');
	}

	// ---------------------------------------------------------------- API

	private Object api(String name, Map<String, String> q, byte[] upload) {
		switch (name) {
		case "login": {
			User u = users.get(q.get("loginName"));
			failIf(u == null || u.pwd == null || !u.pwd.equals(q.get("passWord")), "1001", "账号或密码错误");
			seen(u, q);
			return profile(u);
		}
		case "otherLogin": {
			String login = q.get("loginName");
			failIf(empty(login), "1001", "第三方账号无效");
			User u = users.containsKey(login) ? users.get(login) : newUser(login, null, null);
			if (!empty(q.get("nickName"))) {
				u.nick = q.get("nickName");
			}
			if (!empty(q.get("avatar"))) {
				u.avatar = q.get("avatar");
			}
			seen(u, q);
			return profile(u);
		}
		case "register": {
			String login = q.get("loginName");
			failIf(empty(login) || empty(q.get("passWord")), "1003", "账号和密码不能为空");
			failIf(users.containsKey(login), "1004", "该账号已注册");
			newUser(login, q.get("passWord"), null).email = str(q.get("email"));
			return m("msg", "注册成功");
		}
		case "forgetPassWord": {
			User u = users.get(q.get("loginName"));
			return u == null ? m("isSuccess", "0", "msg", "账号不存在")
					: m("isSuccess", "1", "msg", "重置密码的邮件已发送到" + (empty(u.email) ? u.login : u.email));
		}
		case "booklist": {
			User u = me(q, "loginName");
			return each(page(newestFirst(u.shelf.keySet()), q), id -> shelfItem(books.get(id), part(u, id)));
		}
		case "deleteInshelf": {
			User u = me(q, "loginName");
			failIf(u.shelf.remove(str(q.get("bookId"))) == null, "2002", "书架中没有这本书");
			return m("msg", "删除成功");
		}
		case "bookinfo": {
			Book b = book(q.get("bookId"));
			User u = find(q.get("loginName"));
			List<Book> others = new ArrayList<>(books.values());
			others.remove(b);
			Collections.sort(others, (x, y) -> Boolean.compare(!x.category.equals(b.category), !y.category.equals(b.category)));
			List<Object> related = each(others.subList(0, Math.min(6, others.size())), // the same category first
					o -> m("bookID", o.id, "coverUrl", cover(o), "bookTitle", o.name));
			List<Object> comments = each(page(where(newestFirst(records), r -> r.bookId.equals(b.id) && "comment".equals(r.type)), q),
					r -> comment(r, u));
			return m("bookId", b.id, "bookPrice", b.price, "memberprice", b.member, "bookName", b.name, "bookFileType", b.type, "bookSize",
					String.valueOf(files.get(fileName(b, false)).length), "bookAuthor", b.author, "bookDownLoadPath", fileUrl(b, false),
					"bookFreeDownLoadPath", fileUrl(b, true), "bookCoverPath", cover(b), "shareUrl", base + "/book.jhtml?id=" + b.id,
					"isAddShelf", flag(onShelf(u, b)), "isFavorite", flag(u.favs.contains(b.id)), "isCart",
					flag(u.cart.containsKey(b.id)), "starCount", star(b), "bookContent", b.intro, "authordes", b.authordes, "relativelist",
					related, "commentlist", comments);
		}
		case "addshelf": {
			User u = me(q, "loginName");
			Book b = book(q.get("bookId"));
			failIf(onShelf(u, b), "2003", "书架中已有这本书");
			u.shelf.put(b.id, "1");
			return m("msg", "已加入书架，可以免费试读");
		}
		case "buyBook": {
			User u = me(q, "loginName");
			List<Book> wanted = new ArrayList<>();
			for (String id : str(q.get("bookIds")).split(",")) {
				if (!id.trim().isEmpty()) {
					wanted.add(book(id.trim()));
				}
			}
			BigDecimal total = BigDecimal.ZERO;
			List<Book> toBuy = new ArrayList<>(), toRestore = new ArrayList<>();
			for (Book b : wanted) {
				if (owns(u, b)) {
					continue;
				}
				if (bought(u, b)) {
					toRestore.add(b);
				} else if (!toBuy.contains(b)) {
					toBuy.add(b);
					total = total.add(new BigDecimal(b.member));
				}
			}
			failIf(toBuy.isEmpty() && toRestore.isEmpty(), "3002", wanted.isEmpty() ? "没有要购买的书" : "已经拥有这些书");
			failIf(total.compareTo(u.balance) > 0, "3001", "余额不足");
			for (Book b : toRestore) {
				u.shelf.put(b.id, free(b) ? "3" : "2");
				u.cart.remove(b.id);
			}
			for (Book b : toBuy) {
				buy(u, b);
			}
			return m("msg", total.signum() > 0 ? "购买成功，花费" + total + "开元" : "加入书房成功");
		}
		case "cartlist": {
			User u = me(q, "loginName");
			List<String> ids = newestFirst(u.cart.keySet());
			BigDecimal total = BigDecimal.ZERO;
			for (String id : ids) {
				total = total.add(new BigDecimal(books.get(id).member));
			}
			return m("totalNumber", String.valueOf(ids.size()), "totalPrice", total.setScale(2).toString(), "bookIds", String.join(",", ids),
					"bookList", each(page(ids, q), id -> {
						Book b = books.get(id);
						return m("releaselibID", b.id, "bookPrice", b.price, "memberprice", b.member, "bookName", b.name, "bookAuthor",
								b.author, "bookCoverPath", cover(b), "addTime", u.cart.get(id));
					}));
		}
		case "modifycart": {
			User u = me(q, "loginName");
			Book b = book(q.get("bookId"));
			if (u.cart.remove(b.id) != null) {
				return m("msg", "删除购物车成功");
			}
			failIf(owns(u, b), "3003", "已经拥有这本书");
			u.cart.put(b.id, time());
			return m("msg", "添加购物车成功");
		}
		case "collectbook": {
			User u = me(q, "loginName");
			Book b = book(q.get("bookId"));
			if (u.favs.remove(b.id)) {
				return m("msg", "取消收藏成功");
			}
			u.favs.add(b.id);
			return m("msg", "收藏成功");
		}
		case "favoritesList": {
			User u = user(q.get("loginName"));
			return each(page(newestFirst(u.favs), q), id -> shelfItem(books.get(id), u.shelf.containsKey(id) ? part(u, id) : ""));
		}
		case "useractivitylist": {
			String type = str(q.get("list_type"));
			User viewer = find(q.get("loginName"));
			User u = "3".equals(type) ? null : me(q, "loginName"); // 1 mine, 2 of the users I follow, 3 everyone's
			List<Item> list = where(newestFirst(records),
					r -> u == null || ("1".equals(type) ? r.user.equals(u.login) : u.follows.contains(r.user)));
			return each(page(list, q), r -> comment(r, viewer));
		}
		case "addrecord": {
			User u = me(q, "loginName");
			Book b = book(q.get("bookId"));
			String type = str(q.get("type"));
			failIf("comment".equals(type) && empty(q.get("content")), "4001", "内容不能为空");
			Item r = item(records, u.login);
			r.bookId = b.id;
			r.type = type;
			r.title = str(q.get("title"));
			r.star = str(q.get("star"));
			r.content = str(q.get("content"));
			r.os = os(q);
			return m("msg", "分享图书、众筹或者评论图书、众筹成功", "recordId", r.id);
		}
		case "replylist": {
			Item r = record(q.get("recordId"));
			return each(page(children(newestFirst(replies), r.id), q), p -> {
				User w = find(p.user);
				return m("replyId", p.id, "recordId", r.id, "content", p.content, "DeviceOS", p.os, "star", p.star, "time", p.time, "avatar",
						avatar(w), "nickName", w.nick, "userName", p.user, "user_rank", rank(w));
			});
		}
		case "reply": {
			User u = me(q, "loginName");
			Item r = record(q.get("recordId"));
			failIf(empty(q.get("content")), "4001", "内容不能为空");
			Item p = item(replies, u.login);
			p.parent = r.id;
			p.content = q.get("content");
			p.star = str(q.get("star"));
			p.os = os(q);
			return m("msg", "评论成功");
		}
		case "replysmilelist": {
			Item r = record(q.get("recordId"));
			return each(children(smiles, r.id), s -> {
				User w = find(s.user);
				return m("smileId", s.id, "recordId", r.id, "time", s.time, "avatar", avatar(w), "nickName", w.nick, "userName", s.user,
						"user_rank", rank(w));
			});
		}
		case "replysmiledeal": {
			User u = me(q, "loginName");
			Item r = record(q.get("recordId"));
			List<Item> mine = ofUser(children(smiles, r.id), u);
			if (smiles.removeAll(mine)) {
				return m("msg", "取消点赞成功");
			}
			item(smiles, u.login).parent = r.id;
			return m("msg", "点赞成功");
		}
		case "relationlist": {
			User u = user(q.get("loginName"));
			List<String> list = "2".equals(q.get("type")) ? fans(u) : newestFirst(u.follows); // 1 follows, 2 fans
			return each(page(list, q), login -> {
				User w = users.get(login);
				return m("isAttention", flag(u.follows.contains(w.login)), "user_rank", rank(w), "userId", w.id, "loginName", w.login,
						"userNick", w.nick, "avatar", avatar(w), "mailbox", w.email, "gender", w.gender, "mobileNo", w.mobile, "introduction",
						w.intro);
			});
		}
		case "modifyrelation": {
			User u = me(q, "clickUser");
			User other = user(q.get("mainUser"));
			failIf(u == other, "4002", "不能关注自己");
			if (u.follows.remove(other.login)) {
				return m("msg", "取消关注成功");
			}
			u.follows.add(other.login);
			return m("msg", "关注成功");
		}
		case "friendInfoAndState": {
			User u = user(q.get("loginName"));
			User viewer = find(q.get("mainName"));
			List<Object> list = each(page(ofUser(newestFirst(records), u), q), r -> comment(r, viewer));
			return m("userId", u.id, "avatar", avatar(u), "userName", u.login, "userNick", u.nick, "collect", String.valueOf(u.favs.size()),
					"fans", String.valueOf(fans(u).size()), "attention", String.valueOf(u.follows.size()), "readNum", killOther(u), "bookNum",
					String.valueOf(u.shelf.size()), "gender", u.gender, "myState", list, "isAttention",
					flag(viewer.follows.contains(u.login)));
		}
		case "nearbyMemberList": {
			User u = me(q, "loginName");
			seen(u, q);
			List<User> near = where(users.values(), w -> w != u && (w.lon != 0 || w.lat != 0));
			Collections.sort(near, (a, b) -> Double.compare(distance(u, a), distance(u, b)));
			return each(page(near, q), w -> { // with the book of the user's latest record, else the latest on the shelf
				List<Item> mine = newestFirst(ofUser(records, w));
				Item last = mine.isEmpty() ? null : mine.get(0);
				String bookId = last != null ? last.bookId : w.shelf.isEmpty() ? "" : newestFirst(w.shelf.keySet()).get(0);
				Book b = books.get(bookId);
				return m("loginName", w.login, "userName", w.nick, "user_rank", rank(w), "distance",
						String.format(Locale.ROOT, "%.2f", distance(u, w)), "avatar", avatar(w), "introduction", w.intro, "gender", w.gender,
						"starNum", last != null ? last.star : "", "countNum", String.valueOf(where(users.values(),
								x -> x.shelf.containsKey(bookId)).size()), "bookId", bookId, "bookName", b == null ? "" : b.name,
						"bookAuthor", b == null ? "" : b.author, "bookCoverPath", b == null ? "" : cover(b));
			});
		}
		case "myExperience": {
			User u = user(q.get("loginName"));
			int[] s = stats(u);
			long days = (System.currentTimeMillis() - parseDate(u.since)) / 86400000L + 1;
			return m("days", String.valueOf(days), "killOther", killOther(u), "readHours", "0", "readBooks", String.valueOf(u.shelf.size()),
					"comments", String.valueOf(s[0]), "borrows", String.valueOf(s[1]), "points", String.valueOf(s[2]), "shares",
					String.valueOf(s[3]), "attentions", String.valueOf(u.follows.size()), "fans", String.valueOf(fans(u).size()),
					"attentionAndFans", u.follows.size() + "/" + fans(u).size());
		}
		case "buyList": {
			User u = user(q.get("loginName"));
			return each(page(ofUser(newestFirst(purchases), u), q), p -> {
				Book b = books.get(p.bookId);
				return m("bookId", b.id, "bookAuthor", b.author, "bookName", b.name, "authordes", b.authordes, "bookCoverPath", cover(b));
			});
		}
		case "addBorrowRead": {
			User u = me(q, "loginName");
			User owner = user(q.get("bookOwnerName"));
			Book b = book(q.get("bookId"));
			failIf(u == owner, "5001", "不能借阅自己的书");
			failIf(!bought(owner, b), "5002", "对方没有这本书");
			failIf(owns(u, b), "5003", "您已经拥有这本书");
			failIf(!where(borrows, w -> w.borrower.equals(u.login) && w.bookId.equals(b.id) && "01".contains(w.status)).isEmpty(), "5004",
					"已经申请过借阅这本书");
			borrow(u.login, owner.login, b.id);
			return m("msg", "借阅申请已发送");
		}
		case "buyRecords": {
			User u = me(q, "loginName");
			return each(page(ofUser(newestFirst(recharges), u), q), p -> m("time", p.time, "money", p.money));
		}
		case "crowdfundingList": {
			User u = user(q.get("loginName"));
			boolean own = !"3".equals(q.get("userType")); // 2 my projects, 3 projects I joined
			List<Fund> list = where(funds.values(),
					c -> own ? c.owner.equals(u.login) : !c.owner.equals(u.login) && participants(c).contains(u.login));
			return each(page(list, q), c -> m("title", c.title, "contentdes", c.des, "piclinks", pic(c),
					"endTime", c.end, "users", c.users, "userReal", String.valueOf(participants(c).size())));
		}
		case "crowdfundingInfo": {
			Fund c = fund(q.get("id"));
			c.hits++;
			Book b = books.get(c.bookId);
			return m("id", c.id, "releaselibID", b.id, "piclinks", pic(c), "title", c.title, "status", status(c),
					"contentdes", c.des, "addTime", c.start, "pubtime", c.start, "hitcount", String.valueOf(c.hits), "startime", c.start,
					"endTime", c.end, "users", c.users, "userReal", String.valueOf(participants(c).size()), "usersComment",
					String.valueOf(children(fundReplies, c.id).size()), "usersOk", String.valueOf(children(fundPoints, c.id).size()),
					"usersshare", String.valueOf(children(fundShares, c.id).size()), "shareURL", base + "/crowdfunding.jhtml?id=" + c.id,
					"bookAuthor", b.author, "bookAuthordes", b.authordes, "bookContent", b.intro, "bookCoverPath", cover(b),
					"bookDownLoadPath", fileUrl(b, false), "bookFileType", b.type, "bookName", b.name, "categoryName",
					str(categories.get(b.category)));
		}
		case "crowdfundReplyList": {
			Fund c = fund(q.get("cid"));
			return each(page(children(newestFirst(fundReplies), c.id), q), p -> {
				User w = find(p.user);
				return m("id", p.id, "cid", c.id, "loginName", p.user, "addTime", p.time, "title", p.title, "content", p.content, "star",
						p.star, "DeviceOS", p.os, "avatar", avatar(w), "userNick", w.nick);
			});
		}
		case "addCrowdfundReply": {
			User u = me(q, "loginName");
			Fund c = fund(q.get("cid"));
			failIf(empty(q.get("content")), "4001", "内容不能为空");
			Item p = item(fundReplies, u.login);
			p.parent = c.id;
			p.title = str(q.get("title"));
			p.content = q.get("content");
			p.star = str(q.get("star"));
			p.os = os(q);
			return m("msg", "评论成功");
		}
		case "addPointCrow": {
			User u = me(q, "loginName");
			Fund c = fund(q.get("cid"));
			if (ofUser(children(fundPoints, c.id), u).size() > 0) {
				return m("msg", "已经点过赞了");
			}
			item(fundPoints, u.login).parent = c.id;
			return m("msg", "众筹点赞成功");
		}
		case "addCrowdfundShare": {
			User u = me(q, "loginName");
			item(fundShares, u.login).parent = fund(q.get("cid")).id;
			return m("msg", "分享成功");
		}
		case "crowdfundingFree": {
			User u = me(q, "loginName");
			Book b = book(q.get("bookId"));
			List<Fund> of = where(funds.values(), f -> f.bookId.equals(b.id));
			failIf(of.isEmpty(), "2005", "这本书没有众筹");
			Fund c = of.get(0);
			failIf(onShelf(u, b), "2003", "书架中已有这本书");
			u.shelf.put(b.id, "4");
			if (ofUser(children(fundFree, c.id), u).isEmpty()) {
				item(fundFree, u.login).parent = c.id;
			}
			return m("msg", "领取成功，已放入书架");
		}
		case "userinfo": {
			User u = user(q.get("loginName"));
			Map<String, Object> p = profile(u);
			p.putAll(m("gender", u.gender, "introduction", u.intro));
			return p;
		}
		case "modifyuserinfo": {
			User u = me(q, "loginName");
			u.nick = q.containsKey("userNick") ? q.get("userNick") : u.nick;
			u.gender = q.containsKey("gender") ? q.get("gender") : u.gender;
			u.intro = q.containsKey("introduction") ? q.get("introduction") : u.intro;
			return m("msg", "修改成功");
		}
		case "avatarUpload": {
			User u = user(q.get("loginName"));
			failIf(upload == null || upload.length == 0, "4003", "没有收到图片");
			String file = "u" + u.id + "_" + nextId() + (upload[0] == (byte) 0x89 ? ".png" : ".jpg");
			files.put(file, upload);
			u.avatar = "/files/" + file;
			return m("msg", "上传成功", "avatar", avatar(u));
		}
		case "resultLendAndBorrow": {
			User u = me(q, "loginName");
			List<Borrow> mine = where(newestFirst(borrows), w -> w.owner.equals(u.login) || w.borrower.equals(u.login));
			return each(page(mine, q), w -> {
				Book b = books.get(w.bookId);
				User x = find(w.borrower);
				return m("recordID", w.id, "bookId", b.id, "bookName", b.name, "bookAuthor", b.author, "bookFileType", b.type, "status",
						w.status, "bookCoverPath", cover(b), "beginTime", w.begin, "endTime", w.end, "userName",
						empty(x.nick) ? x.login : x.nick,
						"borrower", w.borrower, "avatar", avatar(x), "bookClass", str(categories.get(b.category)));
			});
		}
		case "resultAcceptAndRefuse": {
			User u = me(q, "loginName");
			Borrow w = borrowRecord(q);
			failIf(!u.login.equals(w.owner) || !"0".equals(w.status), "5005", "无法处理这条借阅申请");
			if ("accept".equals(q.get("type"))) {
				accept(w);
				return m("msg", "已同意借阅");
			}
			w.status = "2";
			return m("msg", "已拒绝借阅");
		}
		case "cancelBorrow": {
			User u = me(q, "loginName");
			Borrow w = borrowRecord(q);
			failIf(!u.login.equals(w.borrower) || !"01".contains(w.status), "5005", "无法取消这条借阅");
			if ("1".equals(w.status)) {
				u.shelf.remove(w.bookId, "5");
			}
			w.status = "3";
			return m("msg", "已取消借阅");
		}
		default:
			throw new Fail("404", "接口不存在：" + name + ".do");
		}
	}

	// ---------------------------------------------------------------- state helpers

	private static void failIf(boolean failed, String code, String msg) {
		if (failed) {
			throw new Fail(code, msg);
		}
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty() || "null".equals(s);
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	private static String os(Map<String, String> q) {
		return empty(q.get("DeviceOS")) ? "android" : q.get("DeviceOS");
	}

	/** The logged-in user named by parameter {@code key}; "null" or unknown means not logged in. */
	private User me(Map<String, String> q, String key) {
		User u = users.get(q.get(key));
		failIf(u == null, "1002", "请先登录");
		return u;
	}

	private User user(String login) {
		User u = users.get(login);
		failIf(u == null, "2001", "用户不存在");
		return u;
	}

	/** The user, or an empty one (no books, favourites or follows) for viewers who are not logged in. */
	private User find(String login) {
		User u = users.get(login);
		return u != null ? u : nobody;
	}

	private Book book(String id) {
		Book b = books.get(id);
		failIf(b == null, "2004", "书籍不存在");
		return b;
	}

	private Fund fund(String id) {
		Fund c = funds.get(id);
		failIf(c == null, "2005", "众筹项目不存在");
		return c;
	}

	private Item record(String id) {
		for (Item r : records) {
			if (r.id.equals(id)) {
				return r;
			}
		}
		throw new Fail("2006", "评论不存在");
	}

	private Borrow borrowRecord(Map<String, String> q) {
		for (Borrow w : borrows) {
			if (w.id.equals(q.get("recordID"))) {
				return w;
			}
		}
		throw new Fail("2007", "借阅记录不存在");
	}

	private static <T> List<T> newestFirst(Iterable<T> items) {
		List<T> list = new ArrayList<>();
		for (T t : items) {
			list.add(0, t);
		}
		return list;
	}

	private static <T> List<T> page(List<T> list, Map<String, String> q) {
		int p;
		try {
			p = Math.max(0, Integer.parseInt(q.get("pageIndex")));
		} catch (NumberFormatException e) {
			p = 0;
		}
		int from = Math.min(list.size(), p * PAGE);
		return list.subList(from, Math.min(list.size(), from + PAGE));
	}

	private static <T> List<T> where(Iterable<T> list, Predicate<T> test) {
		List<T> out = new ArrayList<>();
		for (T t : list) {
			if (test.test(t)) {
				out.add(t);
			}
		}
		return out;
	}

	private static <T> List<Object> each(List<T> list, Function<T, Object> f) {
		List<Object> out = new ArrayList<>();
		for (T t : list) {
			out.add(f.apply(t));
		}
		return out;
	}

	private static List<Item> children(List<Item> list, String parent) {
		return where(list, i -> i.parent.equals(parent));
	}

	private static List<Item> ofUser(List<Item> list, User u) {
		return where(list, i -> i.user.equals(u.login));
	}

	private List<String> fans(User u) {
		List<String> out = new ArrayList<>();
		for (User w : where(users.values(), w -> w.follows.contains(u.login))) {
			out.add(w.login);
		}
		return out;
	}

	private void seen(User u, Map<String, String> q) {
		try {
			double lon = Double.parseDouble(q.get("lon")), lat = Double.parseDouble(q.get("lat"));
			if (lon != 0 || lat != 0) {
				u.lon = lon;
				u.lat = lat;
			}
		} catch (RuntimeException e) {
			// no usable location in this request
		}
	}

	private static double distance(User a, User b) {
		double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat), dl = Math.toRadians(b.lon - a.lon);
		double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private long parseDate(String day) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime();
		} catch (java.text.ParseException e) {
			return System.currentTimeMillis();
		}
	}

	private static boolean free(Book b) {
		return new BigDecimal(b.member).signum() == 0;
	}

	/** On the shelf as more than a trial copy. */
	private static boolean onShelf(User u, Book b) {
		String part = u.shelf.get(b.id);
		return part != null && !"1".equals(part);
	}

	/** Bought or free-added, so it need not be bought again. */
	private static boolean owns(User u, Book b) {
		String part = u.shelf.get(b.id);
		return "2".equals(part) || "3".equals(part) || "6".equals(part);
	}

	private boolean bought(User u, Book b) {
		for (Item p : purchases) {
			if (p.user.equals(u.login) && p.bookId.equals(b.id)) {
				return true;
			}
		}
		return false;
	}

	private void buy(User u, Book b) {
		u.balance = u.balance.subtract(new BigDecimal(b.member)).setScale(2);
		u.shelf.put(b.id, free(b) ? "3" : "2");
		u.cart.remove(b.id);
		item(purchases, u.login).bookId = b.id;
	}

	private Borrow borrow(String borrower, String owner, String bookId) {
		Borrow w = new Borrow();
		w.id = nextId();
		w.borrower = borrower;
		w.owner = owner;
		w.bookId = bookId;
		w.status = "0";
		w.begin = time();
		borrows.add(w);
		return w;
	}

	/** Borrow status: 0 requested, 1 lent (book on the borrower's shelf as "5" for 30 days), 2 refused, 3 cancelled or returned. */
	private void accept(Borrow w) {
		w.status = "1";
		w.begin = time();
		w.end = format.format(new Date(System.currentTimeMillis() + 30 * 86400000L));
		User u = users.get(w.borrower);
		if (!u.shelf.containsKey(w.bookId) || "1".equals(u.shelf.get(w.bookId))) {
			u.shelf.put(w.bookId, "5");
		}
	}

	/** Shelf type as the app sees it: a crowdfunding copy ("4") becomes the full edition ("6") once its project succeeded. */
	private String part(User u, String bookId) {
		String part = u.shelf.get(bookId);
		if ("4".equals(part)) {
			for (Fund c : funds.values()) {
				if (c.bookId.equals(bookId) && "2".equals(status(c))) {
					return "6";
				}
			}
		}
		return part;
	}

	/** 1 running, 2 succeeded (target reached), 3 failed (ended below target), or the status set in the seed. */
	private String status(Fund c) {
		if (!"1".equals(c.status)) {
			return c.status;
		}
		if (participants(c).size() >= Integer.parseInt(c.users)) {
			return "2";
		}
		return c.end.compareTo(time().substring(0, 10)) < 0 ? "3" : "1";
	}

	private LinkedHashSet<String> participants(Fund c) {
		LinkedHashSet<String> set = new LinkedHashSet<>();
		for (List<Item> list : java.util.Arrays.asList(fundReplies, fundPoints, fundShares, fundFree)) {
			for (Item i : children(list, c.id)) {
				set.add(i.user);
			}
		}
		return set;
	}

	/** Counts of a user's comments (with replies), lent or borrowed books, likes and shares. */
	private int[] stats(User u) {
		int shares = where(ofUser(records, u), r -> "share".equals(r.type)).size();
		return new int[] { ofUser(records, u).size() - shares + ofUser(replies, u).size() + ofUser(fundReplies, u).size(),
				where(borrows, w -> "1".equals(w.status) && (w.borrower.equals(u.login) || w.owner.equals(u.login))).size(),
				ofUser(smiles, u).size() + ofUser(fundPoints, u).size(), shares + ofUser(fundShares, u).size() };
	}

	private int score(User u) {
		int[] s = stats(u);
		return s[0] + s[1] + s[2] + s[3] + u.shelf.size();
	}

	/** Share of the other readers with a lower activity score, e.g. "50%". */
	private String killOther(User u) {
		int lower = 0, mine = score(u);
		for (User w : users.values()) {
			lower += w != u && score(w) < mine ? 1 : 0;
		}
		return lower * 100 / Math.max(1, users.size() - 1) + "%";
	}

	/** Reader level: 1 plus one per five comments and replies. */
	private String rank(User u) {
		int[] s = stats(u);
		return String.valueOf(1 + s[0] / 5);
	}

	private String avatar(User u) {
		return u.avatar.startsWith("/") ? base + u.avatar : u.avatar;
	}

	private String cover(Book b) {
		return base + "/files/" + b.id + ".png";
	}

	private String pic(Fund c) {
		return base + "/files/cf" + c.id + ".png";
	}

	private static String fileName(Book b, boolean trial) {
		return b.id + (trial ? "_trial." : ".") + b.type;
	}

	private String fileUrl(Book b, boolean trial) {
		return base + "/files/" + fileName(b, trial);
	}

	/** Average of the comment stars of a book, or the seed value if none. */
	private String star(Book b) {
		double sum = 0;
		int n = 0;
		for (Item r : records) {
			if (r.bookId.equals(b.id) && "comment".equals(r.type)) {
				try {
					double s = Double.parseDouble(r.star);
					sum += s;
					n += s > 0 ? 1 : 0;
				} catch (NumberFormatException e) {
					// unrated
				}
			}
		}
		return n == 0 ? b.star : String.format(Locale.ROOT, "%.1f", sum / n);
	}

	private Map<String, Object> profile(User u) {
		return m("avatar", avatar(u), "balance", u.balance.setScale(2).toString(), "attention", String.valueOf(u.follows.size()), "fans",
				String.valueOf(fans(u).size()), "userId", u.id, "loginName", u.login, "userNick", u.nick, "note", "0", "collect",
				String.valueOf(u.favs.size()), "readNum", killOther(u), "bookNum", String.valueOf(u.shelf.size()));
	}

	private Map<String, Object> shelfItem(Book b, String part) {
		return m("bookId", b.id, "bookName", b.name, "bookPrice", b.price, "memberprice", b.member, "bookFileType", b.type, "bookAuthor",
				b.author, "bookDownLoadPath", fileUrl(b, "1".equals(part)), "bookCoverPath", cover(b), "bookPartType", part);
	}

	/** The shared comment object; isFavorite is seen from {@code viewer}. */
	private Map<String, Object> comment(Item r, User viewer) {
		User u = find(r.user);
		Book b = books.get(r.bookId);
		return m("user_rank", rank(u), "isFavorite", flag(viewer.favs.contains(b.id)), "time", r.time, "recordId", r.id, "loginName", r.user,
				"type", r.type, "title", r.title, "star", r.star, "DeviceOS", r.os, "content", r.content, "reply",
				String.valueOf(children(replies, r.id).size()), "smileNum", String.valueOf(children(smiles, r.id).size()), "bookId", b.id,
				"bookName", b.name, "bookAuthor", b.author, "bookCoverPath", cover(b), "userId", u.id, "userName", r.user, "avatar", avatar(u),
				"userNick", u.nick);
	}

	// ---------------------------------------------------------------- store pages

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** onclick code that hands {key: value} to the app's JavaScript interface. */
	private static String js(String key, String value) {
		return "window.androidJsInterface.sendToAndroid(JSON.stringify({" + key + ":'" + value + "'}));return false;";
	}

	private String page(String path, Map<String, String> q) {
		String title;
		List<Book> shown = new ArrayList<>();
		boolean projects = false;
		String fundId = null;
		String cat = path.length() > 1 ? path.substring(1, path.indexOf('/', 1) < 0 ? 1 : path.indexOf('/', 1)) : "";
		if (path.equals("/app/index.jhtml")) {
			title = "书城";
			shown.addAll(books.values());
			projects = true;
		} else if (path.equals("/" + cat + "/index.jhtml") && categories.containsKey(cat)) {
			title = categories.get(cat);
			for (Book b : books.values()) {
				if (b.category.equals(cat)) {
					shown.add(b);
				}
			}
		} else if (path.equals("/crowdfunding_0_0.jhtml")) {
			title = "众筹";
			projects = true;
		} else if (path.equals("/book.jhtml") && books.containsKey(q.get("id"))) {
			title = books.get(q.get("id")).name;
			shown.add(books.get(q.get("id")));
		} else if (path.equals("/crowdfunding.jhtml") && funds.containsKey(q.get("id"))) {
			title = funds.get(q.get("id")).title;
			fundId = q.get("id");
		} else {
			return null;
		}
		StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>").append(esc(title)).append("</title></head><body>\n<p><a href=\"").append(base)
				.append("/app/index.jhtml?app=1\">首页</a>");
		for (Map.Entry<String, String> c : categories.entrySet()) {
			h.append(" | <a href=\"").append(base).append('/').append(c.getKey()).append("/index.jhtml?app=1\">").append(esc(c.getValue()))
					.append("</a>");
		}
		h.append(" | <a href=\"").append(base).append("/crowdfunding_0_0.jhtml?app=1\">众筹</a> | <a href=\"#\" onclick=\"")
				.append(js("shoppingcart", "1")).append("\">购物车</a></p>\n<h1>").append(esc(title)).append("</h1>\n<ul>\n");
		for (Book b : shown) {
			h.append("<li><a href=\"#\" onclick=\"").append(js("bookid", b.id)).append("\"><img src=\"").append(cover(b))
					.append("\" width=\"60\" height=\"80\"> ").append(esc(b.name)).append("</a> ").append(esc(b.author)).append(' ')
					.append(free(b) ? "免费" : b.member + "开元").append("</li>\n");
		}
		for (Fund c : funds.values()) {
			if (projects || c.id.equals(fundId)) {
				h.append("<li><a href=\"#\" onclick=\"").append(js("cid", c.id)).append("\"><img src=\"").append(pic(c))
						.append("\" width=\"100\" height=\"60\"> ").append(esc(c.title)).append("</a> ").append(esc(c.des))
						.append(" 已有").append(participants(c).size()).append('/').append(c.users).append("人参与</li>\n");
			}
		}
		return h.append("</ul>\n</body></html>\n").toString();
	}
}
