package com.velbevel.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the app's server, which cannot be had here. It is not the real server: it keeps
 * users, posts, comments, favourites, follows, themes and areas in memory and computes every answer
 * from them, in the words and JSON that the app's JsonHelper reads.
 * <ul>
 * <li>HTTP on port 7070: the form API at /api/mobileClientApi.action (field "function"), the
 * install statistics (GET function=pv) and the uploaded files under /files/.</li>
 * <li>HTTP on port 80: VersionInfo.xml for the update check (update.example resolves here through
 * stubs/hosts, the JVM's jdk.net.hosts.file).</li>
 * <li>FTP on port 21 (Apache FtpServer): the uploads, with the user and password UploadService
 * names; files land in the folder served under /files/.</li>
 * </ul>
 * Verification codes would go out by SMS; the stand-in prints them.
 */
public class StubServer {

	public static final String FTP_USER = "FTP_USER_PLACEHOLDER";
	public static final String FTP_PASSWORD = "FTP_PASSWORD_PLACEHOLDER";

	private static StubServer instance;

	private final SimpleDateFormat fullFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	private final Gson gson = new Gson();
	private final Random random = new Random();
	private final String host = System.getProperty("velbevel.server.host", "127.0.0.1");
	public final File files;

	public final List<User> users = new ArrayList<>();
	public final List<Topic> topics = new ArrayList<>();
	public final List<Comment> comments = new ArrayList<>();
	public final List<long[]> favorites = new ArrayList<>();
	public final Set<String> follows = new LinkedHashSet<>();
	public final List<String[]> themes = new ArrayList<>();
	public final List<String[]> areas = new ArrayList<>();
	public final Map<String, String> codes = new HashMap<>();
	public final Map<String, Integer> installs = new HashMap<>();
	/** While set, every HTTP request is answered 503, as by a server that is down. */
	public volatile boolean down;
	/** The last form of each function, as the app sent it. */
	public final Map<String, Map<String, String>> lastRequest = new HashMap<>();

	public static class User {
		public long id;
		public String mobile, email, password, nick, head = "";
		long created;
	}

	public static class Topic {
		public long id, userId, fwId, origId, time;
		public String content, site, attach;
		public int attachType;
		public double lat, lng;
	}

	public static class Comment {
		public long id, topicId, userId, time;
		public String content;
	}

	public static synchronized StubServer start() throws IOException {
		if (instance == null) {
			StubServer server = new StubServer(Files.createTempDirectory("velbevel-stub").toFile());
			server.startServers();
			instance = server;
		}
		return instance;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in server: http://" + instance.host + ":7070, ftp port 21, files in " + instance.files);
	}

	private StubServer(File files) throws IOException {
		this.files = files;
		reset();
	}

	/** Puts the stand-in back to its first data. */
	public synchronized void reset() throws IOException {
		Files.copy(StubServer.class.getResourceAsStream("/VersionInfo.xml"), new File(files, "VersionInfo.xml").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		users.clear();
		topics.clear();
		comments.clear();
		favorites.clear();
		follows.clear();
		themes.clear();
		areas.clear();
		codes.clear();
		lastRequest.clear();
		long now = System.currentTimeMillis();
		addUser("13800000001", null, "123456", "小明", now);
		addUser("13800000002", null, "123456", "小红", now);
		addUser(null, "xiaoli@example.com", "123456", "小李", now);
		follows.add("1:2");
		for (String name : new String[] { "美食", "旅行", "宠物", "摄影", "运动" }) {
			themes.add(new String[] { name, "#" + name + "#" });
		}
		areas.add(new String[] { "人民广场", "31.22", "31.24", "121.46", "121.48" });
		areas.add(new String[] { "西湖", "30.23", "30.27", "120.13", "120.17" });
		areas.add(new String[] { "天安门", "39.89", "39.91", "116.38", "116.40" });
		for (int i = 1; i <= 25; i++) {
			String[] area = areas.get(i % areas.size());
			Topic topic = addTopic(users.get(i % 3).id, "第" + i + "条晒客 #" + themes.get(i % 5)[0] + "#", 0, null,
					(Double.parseDouble(area[1]) + Double.parseDouble(area[2])) / 2,
					(Double.parseDouble(area[3]) + Double.parseDouble(area[4])) / 2, 0);
			topic.time = now - (26 - i) * 3600000L;
		}
		// the newest post carries a photo
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, 0x3366cc);
			}
		}
		ImageIO.write(image, "png", new File(files, "sample.png"));
		topics.get(topics.size() - 1).attach = "sample.png";
		topics.get(topics.size() - 1).attachType = 1;
	}

	private User addUser(String mobile, String email, String password, String nick, long time) {
		User user = new User();
		user.id = users.size() + 1;
		user.mobile = mobile;
		user.email = email;
		user.password = password;
		user.nick = nick;
		user.created = time;
		users.add(user);
		return user;
	}

	private Topic addTopic(long userId, String content, int attachType, String attach, double lat, double lng, long fwId) {
		Topic topic = new Topic();
		topic.id = topics.size() + 1;
		topic.userId = userId;
		topic.content = content == null ? "" : content;
		topic.attachType = attachType;
		topic.attach = attach == null || attach.isEmpty() ? null : attach;
		topic.lat = lat;
		topic.lng = lng;
		topic.time = System.currentTimeMillis();
		topic.fwId = fwId;
		Topic fw = topic(fwId);
		topic.origId = fw == null ? topic.id : fw.origId;
		String[] area = areaOf(lat, lng);
		topic.site = area == null ? "" : area[0];
		topics.add(topic);
		return topic;
	}

	private void startServers() throws IOException {
		HttpServer api = HttpServer.create(new InetSocketAddress(7070), 0);
		api.createContext("/", this::handle);
		api.start();
		HttpServer update = HttpServer.create(new InetSocketAddress(80), 0);
		update.createContext("/", this::handle);
		update.start();

		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassivePorts("30000-30100");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
		userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = userManagerFactory.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(FTP_USER);
		user.setPassword(FTP_PASSWORD);
		user.setHomeDirectory(files.getAbsolutePath());
		List<Authority> authorities = new ArrayList<>();
		authorities.add(new WritePermission());
		// uploads at 1 MB/s, as over a phone's network, so that a transfer can be paused
		authorities.add(new TransferRatePermission(0, 1000000));
		user.setAuthorities(authorities);
		Map<String, Ftplet> ftplets = new HashMap<>();
		ftplets.put("network", new DefaultFtplet() {
			@Override
			public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
				// a phone network takes its time to connect
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return FtpletResult.DEFAULT;
			}
		});
		serverFactory.setFtplets(ftplets);
		try {
			userManager.save(user);
			serverFactory.setUserManager(userManager);
			serverFactory.createServer().start();
		} catch (FtpException e) {
			throw new IOException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		if (down) {
			status = 503;
			body = new byte[0];
		} else if (path.startsWith("/api/")) {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			in.transferTo(buffer);
			Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
			form.putAll(parse(buffer.toString(StandardCharsets.UTF_8)));
			String answer;
			synchronized (this) {
				lastRequest.put(form.get("function"), form);
				answer = answer(form);
			}
			body = answer.getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(files, new File(path).getName());
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				body = new byte[0];
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String text) {
		Map<String, String> form = new LinkedHashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** Works out the answer to one request of the app's API. */
	String answer(Map<String, String> f) {
		String function = f.getOrDefault("function", "");
		if (function.equals("pv")) {
			// channel,IMEI,phone,2,signature
			String[] stat = f.getOrDefault("s", "").split(",");
			installs.merge(stat[Math.min(1, stat.length - 1)], 1, Integer::sum);
			return "1";
		}
		if (function.equals("register")) {
			return register(f);
		}
		String userName = f.get("userName");
		if (userName != null && !userName.isEmpty() && login(userName, f.get("password")) == null) {
			return "fail";
		}
		User me = user(f.get("userId"));
		long meId = me == null ? 0 : me.id;
		switch (function) {
		case "login": {
			User user = login(userName, f.get("password"));
			return user == null ? "fail" : userJson(user);
		}
		case "listYtTheme":
			return gson.toJson(page(themeList(), f));
		case "listYtTopic":
			return topicJson(page(select(t -> true), f), meId);
		case "getNewTopicList":
			return topicJson(select(newer(f)), meId);
		case "listYtTopicByUserId":
			return topicJson(page(select(t -> t.userId == meId), f), meId);
		case "getThemetYtTipic": {
			String tag = "#" + f.get("themeName") + "#";
			return topicJson(page(select(t -> t.content.contains(tag)), f), meId);
		}
		case "listAttentionYtTopic":
		case "listNewAttentionYtTopic": {
			String word = f.getOrDefault("searchWord", "");
			Predicate<Topic> followed = t -> follows.contains(meId + ":" + t.userId)
					&& (word.isEmpty() || t.content.contains(word) || userOf(t).nick.contains(word));
			return topicJson(function.equals("listAttentionYtTopic") ? page(select(followed), f)
					: select(followed.and(newer(f))), meId);
		}
		case "listAroundYtTopic":
		case "listNewAroundYtTopic": {
			double lat = number(f.get("latitude")), lng = number(f.get("longitude"));
			Predicate<Topic> near = t -> Math.abs(t.lat - lat) <= 0.05 && Math.abs(t.lng - lng) <= 0.05;
			return topicJson(f.containsKey("pageNum") ? page(select(near), f) : select(near.and(newer(f))), meId);
		}
		case "listYtTopicByYtMapLibId": {
			Predicate<Topic> inside = t -> t.lat >= number(f.get("min_latitude")) && t.lat <= number(f.get("max_latitude"))
					&& t.lng >= number(f.get("min_longitude")) && t.lng <= number(f.get("max_longitude"));
			return topicJson(f.containsKey("pageNum") ? page(select(inside), f) : select(inside.and(newer(f))), meId);
		}
		case "listYtMapLib": {
			List<Map<String, String>> list = new ArrayList<>();
			for (String[] area : areas) {
				Map<String, String> m = new LinkedHashMap<>();
				m.put("name", area[0]);
				m.put("min_latitude", area[1]);
				m.put("max_latitude", area[2]);
				m.put("min_longitude", area[3]);
				m.put("max_longitude", area[4]);
				list.add(m);
			}
			return gson.toJson(list);
		}
		case "listFavoYtTopicByUserId": {
			List<Topic> list = new ArrayList<>();
			for (int i = favorites.size() - 1; i >= 0; i--) {
				if (favorites.get(i)[0] == meId && topic(favorites.get(i)[1]) != null) {
					list.add(topic(favorites.get(i)[1]));
				}
			}
			return topicJson(page(list, f), meId);
		}
		case "getYtTopicCommentList": {
			long topicId = (long) number(f.get("topicId"));
			List<Map<String, Object>> list = new ArrayList<>();
			for (Comment c : page(commentsWhere(c -> c.topicId == topicId), f)) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("comment_id", c.id);
				m.put("id", String.valueOf(c.id));
				m.put("content", c.content);
				m.put("nick_name", user(c.userId).nick);
				m.put("time", fullFormat.format(new Date(c.time)));
				list.add(m);
			}
			return gson.toJson(list);
		}
		case "getCommentList": {
			List<Map<String, Object>> list = new ArrayList<>();
			for (Comment c : page(commentsWhere(c -> topic(c.topicId).userId == meId), f)) {
				Topic t = topic(c.topicId);
				Map<String, Object> m = topicMap(t, meId);
				m.put("comment_id", c.id);
				m.put("id", String.valueOf(c.id));
				m.put("content_text", t.content);
				m.put("content", c.content);
				m.put("nick_name", user(c.userId).nick);
				m.put("mid_image", user(c.userId).head);
				m.put("date_created", fullFormat.format(new Date(c.time)));
				list.add(m);
			}
			return gson.toJson(list);
		}
		case "checkNewOfComment": {
			long since = (long) number(f.get("lastTime"));
			return String.valueOf(commentsWhere(c -> c.time > since && topic(c.topicId).userId == meId).size());
		}
		case "getListOfUserAttention": {
			List<String> list = new ArrayList<>();
			for (String follow : follows) {
				if (follow.startsWith(meId + ":")) {
					list.add(follow.substring(follow.indexOf(':') + 1));
				}
			}
			return gson.toJson(list);
		}
		case "getTopicStat": {
			long topicId = (long) number(f.get("topicId"));
			int favorite = 0;
			for (long[] fav : favorites) {
				favorite += fav[1] == topicId ? 1 : 0;
			}
			Map<String, String> m = new LinkedHashMap<>();
			m.put("count_zt", String.valueOf(select(t -> t.fwId == topicId).size()));
			m.put("count_sc", String.valueOf(favorite));
			m.put("count_pl", String.valueOf(commentsWhere(c -> c.topicId == topicId).size()));
			return gson.toJson(Collections.singletonList(m));
		}
		default:
			break;
		}
		if (me == null) {
			return "fail";
		}
		switch (function) {
		case "saveYtTopic":
			addTopic(meId, f.get("content"), (int) number(f.get("attachType")), f.get("attach"),
					number(f.get("latitude")), number(f.get("longitude")), (long) number(f.get("fwTopicId")));
			return "succ";
		case "saveYtComment": {
			Topic t = topic((long) number(f.get("topicId")));
			if (t == null || f.getOrDefault("content", "").isEmpty()) {
				return "fail";
			}
			Comment c = new Comment();
			c.id = comments.size() + 1;
			c.topicId = t.id;
			c.userId = meId;
			c.content = f.get("content");
			c.time = System.currentTimeMillis();
			comments.add(c);
			return "succ";
		}
		case "saveFavorite": {
			long topicId = (long) number(f.get("topicId"));
			if (topic(topicId) == null) {
				return "fail";
			}
			for (long[] fav : favorites) {
				if (fav[0] == meId && fav[1] == topicId) {
					return "exist";
				}
			}
			favorites.add(new long[] { meId, topicId });
			return "succ";
		}
		case "saveAttention":
			return user(f.get("attUserId")) != null && follows.add(meId + ":" + f.get("attUserId")) ? "succ" : "fail";
		case "cancelAttention":
			return follows.remove(meId + ":" + f.get("attUserId")) ? "succ" : "fail";
		case "saveNewNickName": {
			String nick = f.getOrDefault("nickName", "");
			for (User u : users) {
				if (u != me && u.nick.equals(nick)) {
					return "exist";
				}
			}
			if (nick.isEmpty()) {
				return "fail";
			}
			me.nick = nick;
			return userJson(me);
		}
		case "modifyUserHead":
			if (!new File(files, f.getOrDefault("userHeadPath", "")).isFile()) {
				return "fail";
			}
			me.head = fileUrl(f.get("userHeadPath"));
			return userJson(me);
		case "bindMobileAndEmail": {
			String mobile = f.getOrDefault("mobile", "");
			for (User u : users) {
				if (u != me && mobile.equals(u.mobile)) {
					return "exist";
				}
			}
			if (!mobile.matches("^(1)\\d{10}$")) {
				return "fail";
			}
			String unverified = verify(mobile, f.get("checkNum"));
			if (unverified != null) {
				return unverified;
			}
			me.mobile = mobile;
			return userJson(me);
		}
		case "shareTopic": {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("content", me.nick + "分享：");
			m.put("curTime", System.currentTimeMillis());
			return gson.toJson(Collections.singletonList(m));
		}
		default:
			return "fail";
		}
	}

	private String register(Map<String, String> f) {
		String mobile = f.getOrDefault("mobile", "");
		String password = f.getOrDefault("password", "");
		for (User u : users) {
			if (mobile.equals(u.mobile)) {
				return "exist";
			}
		}
		if (!mobile.matches("^(1)\\d{10}$") || password.isEmpty()) {
			return "fail";
		}
		// type 1: the number was read from the phone itself, no code is needed
		String unverified = "1".equals(f.get("type")) ? null : verify(mobile, f.get("checkNum"));
		if (unverified != null) {
			return unverified;
		}
		return userJson(addUser(mobile, null, password, "用户" + mobile.substring(7), System.currentTimeMillis()));
	}

	/**
	 * Without a code, sends one "by SMS" and answers succ; with the wrong one answers fail; with the
	 * code sent gives null: the number is verified.
	 */
	private String verify(String mobile, String checkNum) {
		if (checkNum == null || checkNum.isEmpty()) {
			String code = String.format("%04d", random.nextInt(10000));
			codes.put(mobile, code);
			System.out.println("SMS to " + mobile + ": " + code);
			return "succ";
		}
		if (!checkNum.equals(codes.get(mobile))) {
			return "fail";
		}
		codes.remove(mobile);
		return null;
	}

	private User login(String name, String password) {
		for (User u : users) {
			if (name != null && (name.equals(u.mobile) || name.equals(u.email)) && u.password.equals(password)) {
				return u;
			}
		}
		return null;
	}

	public User user(Object id) {
		for (User u : users) {
			if (String.valueOf(u.id).equals(String.valueOf(id))) {
				return u;
			}
		}
		return null;
	}

	private User userOf(Topic topic) {
		return user(topic.userId);
	}

	public Topic topic(long id) {
		for (Topic t : topics) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	private String[] areaOf(double lat, double lng) {
		for (String[] area : areas) {
			if (lat >= Double.parseDouble(area[1]) && lat <= Double.parseDouble(area[2])
					&& lng >= Double.parseDouble(area[3]) && lng <= Double.parseDouble(area[4])) {
				return area;
			}
		}
		return null;
	}

	private static double number(String value) {
		try {
			return Double.parseDouble(value);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Posts that match, newest first. */
	public List<Topic> select(Predicate<Topic> filter) {
		List<Topic> list = new ArrayList<>();
		for (Topic t : topics) {
			if (filter.test(t)) {
				list.add(t);
			}
		}
		list.sort(Comparator.comparingLong((Topic t) -> t.time).thenComparingLong(t -> t.id).reversed());
		return list;
	}

	private List<Comment> commentsWhere(Predicate<Comment> filter) {
		List<Comment> list = new ArrayList<>();
		for (Comment c : comments) {
			if (filter.test(c)) {
				list.add(0, c);
			}
		}
		return list;
	}

	private Predicate<Topic> newer(Map<String, String> f) {
		long max = (long) number(f.get("maxTopicId"));
		return t -> t.id > max;
	}

	private static <T> List<T> page(List<T> list, Map<String, String> f) {
		int size = (int) number(f.get("pageSize"));
		int from = ((int) number(f.get("pageNum")) - 1) * size;
		if (from < 0 || size <= 0 || from >= list.size()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
	}

	private List<Map<String, String>> themeList() {
		List<Map<String, String>> list = new ArrayList<>();
		for (String[] theme : themes) {
			Map<String, String> m = new LinkedHashMap<>();
			m.put("name", theme[0]);
			m.put("title", theme[1]);
			m.put("result", String.valueOf(select(t -> t.content.contains(theme[1])).size()));
			list.add(m);
		}
		list.sort(Comparator.comparing((Map<String, String> m) -> Integer.parseInt(m.get("result"))).reversed());
		return list;
	}

	private String fileUrl(String name) {
		return name == null ? "" : "http://" + host + ":7070/files/" + name;
	}

	private String topicJson(List<Topic> list, long meId) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Topic t : list) {
			out.add(topicMap(t, meId));
		}
		return gson.toJson(out);
	}

	private Map<String, Object> topicMap(Topic t, long meId) {
		User author = userOf(t);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("topicid", String.valueOf(t.id));
		m.put("userid", String.valueOf(t.userId));
		m.put("orignal_id", String.valueOf(t.origId));
		Topic fw = topic(t.fwId);
		if (fw != null) {
			m.put("content_ref", fw.content);
			m.put("nick_name_ref", userOf(fw).nick);
		}
		m.put("content", t.content);
		m.put("site", t.site);
		m.put("nick_name", author.nick);
		m.put("date_created", fullFormat.format(new Date(t.time)));
		m.put("attach", fileUrl(t.attach));
		m.put("attach_small", fileUrl(t.attach));
		m.put("attach_src", fileUrl(t.attach));
		m.put("image", t.attachType == 1 ? fileUrl(t.attach) : "");
		m.put("attach_type", t.attachType);
		m.put("mid_image", author.head);
		m.put("is_attention", t.userId == meId ? -1 : follows.contains(meId + ":" + t.userId) ? 1 : 0);
		return m;
	}

	private String userJson(User u) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("id", String.valueOf(u.id));
		m.put("user_name", u.mobile != null ? u.mobile : u.email);
		m.put("nick_name", u.nick);
		m.put("state", "1");
		m.put("email", u.email);
		m.put("mobile", u.mobile);
		m.put("url", u.head);
		m.put("image", u.head);
		m.put("mid_image", u.head);
		m.put("sma_image", u.head);
		m.put("date_created", fullFormat.format(new Date(u.created)));
		return gson.toJson(m);
	}
}
