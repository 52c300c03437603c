/*
 * A stand-in for the app's three outside hosts, not the real service: the GData v2 feed API
 * (/feeds/api/...), the OAuth token endpoint (/o/oauth2/...) and the watch page (/watch), plus the
 * stream files (/stream/...) and thumbnails (/img/...) those answers point at. JDK only. Every
 * answer is computed from the request and the plain data file stubs/server/data.txt (read at start
 * and on reset(); POST and DELETE of playlists change the data while it runs).
 * Start: java -cp CLASSES stub.server.StandInServer [port, default 8080] [data file]
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StandInServer {

	record User(String id, String name, long subscribers, String about) {
		String channelId() { return "UC" + id; }
	}
	record Video(String id, String title, String category, String owner, String uploaded, long seconds, long views,
			long likes, long dislikes, List<String> regions, List<String> itags, String description) {}
	record Playlist(String id, String owner, String title, String summary, String published, String updated,
			List<String> videos) {}
	record Comment(String video, String author, String published, String text) {}
	record Req(String method, String path, Map<String, String> q, String auth, String body, String host) {}
	record Reply(int status, String type, byte[] body) {}

	private static final String JSON = "application/json; charset=UTF-8";
	private static final String HTML = "text/html; charset=UTF-8";
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String dataFile;
	private HttpServer server;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Video> videos = new LinkedHashMap<>();
	private final List<Playlist> playlists = new ArrayList<>();
	private final List<Comment> comments = new ArrayList<>();
	private final Map<String, List<String>> lists = new HashMap<>();
	private String me;
	private final Set<String> accessTokens = new HashSet<>();
	private final Set<String> refreshTokens = new HashSet<>();

	StandInServer(String dataFile) {
		this.dataFile = dataFile;
		reset();
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(args.length > 1 ? args[1] : null);
		s.listen(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("http://127.0.0.1:" + s.port());
	}

	/** Starts on 127.0.0.1 at port (0 = a free port) with the data file stubs/server/data.txt. */
	public static StandInServer start(int port) {
		StandInServer s = new StandInServer(null);
		try {
			s.listen(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return s;
	}

	private void listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Reads the data file again; issued tokens stay valid. The file: main's second argument, else the
	 * property "standin.data", else stubs/server/data.txt under the working directory, else /data.txt
	 * on the class path. */
	public synchronized void reset() {
		users.clear();
		videos.clear();
		playlists.clear();
		comments.clear();
		lists.clear();
		for (String line : lines()) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "user" -> users.put(f[1], new User(f[1], f[2], Long.parseLong(f[3]), f[4]));
			case "signedin" -> me = f[1];
			case "video" -> videos.put(f[1], new Video(f[1], f[2], f[3], f[4], f[5], Long.parseLong(f[6]), Long.parseLong(f[7]),
					Long.parseLong(f[8]), Long.parseLong(f[9]), split(f[10]), split(f[11]), f[12]));
			case "playlist" -> playlists.add(new Playlist(f[1], f[2], f[3], f[4], f[5], f[6], split(f[7])));
			case "list" -> lists.put(f[1], split(f[2]));
			case "comment" -> comments.add(new Comment(f[1], f[2], f[3], f[4]));
			default -> throw new IllegalArgumentException("bad data line: " + line);
			}
		}
	}

	private List<String> lines() {
		try {
			String path = dataFile != null ? dataFile : System.getProperty("standin.data", "stubs/server/data.txt");
			if (Files.exists(Paths.get(path)))
				return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
			try (InputStream in = StandInServer.class.getResourceAsStream("/data.txt")) {
				if (in == null)
					throw new IOException("no data file " + path);
				return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n"));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static List<String> split(String s) {
		return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(",")));
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host");
			Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), q, ex.getRequestHeaders().getFirst("Authorization"),
					new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), host != null ? host : "127.0.0.1:" + port());
			reply = answer(r);
		} catch (RuntimeException e) {
			reply = error(500, "InternalError", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
		if (reply.body().length > 0)
			ex.getResponseBody().write(reply.body());
		ex.close();
	}

	/**
	 * No GData-Version header, v parameter or developer key is read, and every answer has the
	 * version 2 shape. The real API gave version 1 unless version 2 was asked for.
	 */
	private synchronized Reply answer(Req r) {
		String p = r.path();
		if (p.startsWith("/feeds/api/"))
			return feeds(r, p.substring("/feeds/api/".length()).split("/", -1));
		if (p.equals("/o/oauth2/token"))
			return token(r);
		// There is no sign-in or consent step. Whatever client_id, scope or redirect comes in, the
		// page names a fresh code at once.
		if (p.equals("/o/oauth2/auth"))
			return new Reply(200, HTML, utf8("<html><head><title>Success code=4/" + random(8)
					+ "</title></head><body>Signed in to the stand-in server.</body></html>"));
		if (p.equals("/watch"))
			return watch(r);
		if (p.startsWith("/stream/")) {
			String[] s = p.split("/");
			Video v = s.length == 4 ? videos.get(s[2]) : null;
			if (v == null || !v.itags().contains(s[3].replace(".mp4", "")))
				return error(404, "ResourceNotFoundException", "no stream " + p);
			// an mp4 "ftyp" box: a few bytes standing for the stream
			return new Reply(200, "video/mp4", utf8("\0\0\0\u0018ftypmp42\0\0\0\0mp42isom"));
		}
		// Thumbnails are flat one-colour PNGs sized by the name in the path, where YouTube serves
		// JPEG frames of the video. Masking the path's hash keeps each colour channel between 0x40
		// and 0x7f, so one URL always gets the same mid-tone colour.
		if (p.startsWith("/img/"))
			return new Reply(200, "image/png", png(p.contains("sddefault") ? 640 : p.contains("hqdefault") ? 480 : 120,
					p.contains("sddefault") ? 480 : p.contains("hqdefault") ? 360 : 90, p.hashCode() & 0x7f7f7f | 0x404040));
		return error(404, "ResourceNotFoundException", "no such path " + p);
	}

	private Reply feeds(Req r, String[] s) {
		// Only playlist writes under users/... pass, and any other write gets 405 here, although
		// the real API also takes writes such as favorites, subscriptions and comments.
		boolean write = s[0].equals("users") && s.length >= 3 && s[2].equals("playlists");
		if (!r.method().equals("GET") && !write)
			return error(405, "MethodNotAllowed", r.method() + " " + r.path());
		switch (s[0]) {
		case "standardfeeds": {
			String region = s.length == 3 ? s[1] : "", feed = s[s.length - 1];
			if (s.length > 3 || !feed.equals("most_popular") && !feed.startsWith("most_popular_"))
				return error(404, "ResourceNotFoundException", "no feed " + feed);
			String category = feed.equals("most_popular") ? null : feed.substring("most_popular_".length());
			return videoPage(r, videos.values().stream()
					.filter(v -> region.isEmpty() || v.regions().contains(region.toUpperCase()))
					.filter(v -> category == null || v.category().equalsIgnoreCase(category))
					.sorted(Comparator.comparingLong(Video::views).reversed()).collect(Collectors.toList()));
		}
		case "videos": {
			if (s.length == 1)
				return videoPage(r, search(r));
			Video v = videos.get(s[1]);
			if (v == null || s.length > 3)
				return error(404, "ResourceNotFoundException", "Video not found: " + s[1]);
			if (s.length == 2)
				return one(r, video(r, v));
			// Related videos are simply all others sharing the category or the uploader, most
			// viewed first, not a ranking of YouTube's own.
			if (s[2].equals("related"))
				return videoPage(r, videos.values().stream()
						.filter(o -> o != v && (o.category().equals(v.category()) || o.owner().equals(v.owner())))
						.sorted(Comparator.comparingLong(Video::views).reversed()).collect(Collectors.toList()));
			if (!s[2].equals("comments"))
				return error(404, "ResourceNotFoundException", "no feed " + s[2]);
			List<Comment> cs = comments(v.id());
			return page(r, cs.size(), i -> comment(cs.get(i)));
		}
		case "playlists": {
			if (s.length == 2 && s[1].equals("snippets")) {
				List<Playlist> found = playlists.stream().filter(pl -> matches(pl.title(), r.q().get("q"))).collect(Collectors.toList());
				return page(r, found.size(), i -> playlist(r, found.get(i)));
			}
			Playlist pl = playlist(s.length == 3 && s[1].equals("snippets") ? s[2] : s.length == 2 ? s[1] : null);
			if (pl == null)
				return error(404, "ResourceNotFoundException", "Playlist not found: " + String.join("/", s));
			if (s.length == 3)
				return one(r, playlist(r, pl));
			User owner = users.get(pl.owner());
			return page(r, pl.videos().size(), i -> item(r, pl.videos().get(i), pl.id() + "." + (i + 1), i + 1, owner),
					"id", pl.id(), "title", pl.title(), "description", pl.summary(), "author", owner.name(),
					"thumbnail", thumbnails(r, pl.videos().isEmpty() ? "pl/" + pl.id() : "vi/" + pl.videos().get(0), true));
		}
		case "channels": {
			List<User> found = users.values().stream().filter(u -> matches(u.name(), r.q().get("q"))).collect(Collectors.toList());
			return page(r, found.size(), i -> channel(r, found.get(i)));
		}
		case "users":
			return users(r, s);
		default:
			return error(404, "ResourceNotFoundException", "no such feed " + s[0]);
		}
	}

	private Reply users(Req r, String[] s) {
		if (s.length < 2)
			return error(404, "ResourceNotFoundException", "no user");
		boolean signedIn = s[1].equals("default");
		if (signedIn && !authorized(r))
			return error(401, "AuthenticationException", "Token invalid");
		User u = signedIn ? users.get(me) : users.values().stream()
				.filter(o -> o.id().equals(s[1]) || o.channelId().equals(s[1])).findFirst().orElse(null);
		if (u == null)
			return error(404, "ResourceNotFoundException", "User not found: " + s[1]);
		if (s.length == 2)
			return one(r, user(r, u));
		String feed = s[2];
		if (feed.equals("uploads"))
			return videoPage(r, uploads(u));
		if (feed.equals("playlists"))
			return playlists(r, u, signedIn, s);
		if (!signedIn || s.length > 3)
			return error(404, "ResourceNotFoundException", "no feed " + String.join("/", s));
		List<String> ids = lists.getOrDefault(feed, new ArrayList<>());
		switch (feed) {
		case "favorites":
		case "watch_later":
			return page(r, ids.size(), i -> item(r, ids.get(i), ids.get(i) + (feed.equals("favorites") ? ":fav" : ":later"), i + 1, u),
					"id", feed, "title", feed, "author", u.name());
		case "watch_history":
			return videoPage(r, ids.stream().map(videos::get).collect(Collectors.toList()));
		case "subscriptions":
			return page(r, ids.size(), i -> subscription(r, users.get(ids.get(i))));
		case "newsubscriptionvideos":
			return videoPage(r, videos.values().stream().filter(v -> lists.getOrDefault("subscriptions", List.of()).contains(v.owner()))
					.sorted(Comparator.comparing(Video::uploaded).reversed()).collect(Collectors.toList()));
		default:
			return error(404, "ResourceNotFoundException", "no feed " + feed);
		}
	}

	private Reply playlists(Req r, User u, boolean signedIn, String[] s) {
		if (r.method().equals("GET") && s.length == 3) {
			List<Playlist> own = playlists.stream().filter(pl -> pl.owner().equals(u.id())).collect(Collectors.toList());
			return page(r, own.size(), i -> playlist(r, own.get(i)));
		}
		if (signedIn && r.method().equals("POST") && s.length == 3) {
			String title = xmlText(r.body(), "title"), summary = xmlText(r.body(), "summary");
			if (title == null || title.isBlank())
				return error(400, "InvalidRequestUriException", "a playlist needs a title");
			String now = ISO.format(Instant.now());
			// Title and summary are pulled by pattern from the first matching elements of the body
			// instead of parsing the Atom entry, so fields such as yt:private are ignored.
			Playlist pl = new Playlist("PL" + random(8).toUpperCase(), u.id(), title, summary == null ? "" : summary, now, now, new ArrayList<>());
			playlists.add(0, pl);
			Reply one = one(r, playlist(r, pl));
			return new Reply(201, one.type(), one.body());
		}
		if (signedIn && r.method().equals("DELETE") && s.length == 4) {
			if (!playlists.removeIf(pl -> pl.id().equals(s[3]) && pl.owner().equals(u.id())))
				return error(404, "ResourceNotFoundException", "Playlist not found: " + s[3]);
			return new Reply(200, JSON, new byte[0]);
		}
		return error(r.method().equals("GET") ? 404 : 405, "MethodNotAllowed", r.method() + " " + r.path());
	}

	/**
	 * Issued tokens never expire here, although expires_in says 3600, and any Authorization header
	 * that merely contains one passes, whatever its scheme. Google expires access tokens after
	 * expires_in seconds.
	 */
	private boolean authorized(Req r) {
		if (accessTokens.contains(r.q().get("access_token")))
			return true;
		return r.auth() != null && accessTokens.stream().anyMatch(t -> r.auth().contains(t));
	}

	private Reply token(Req r) {
		if (!r.method().equals("POST"))
			return new Reply(405, JSON, utf8(json(o("error", "invalid_request"))));
		Map<String, String> f = form(r.body());
		String grant = f.getOrDefault("grant_type", "");
		// Any non-empty code is taken, as often as it comes, with no client_id, client_secret or
		// redirect_uri check. Google's endpoint takes each code only once and checks the client.
		boolean code = grant.equals("authorization_code") && !f.getOrDefault("code", "").isEmpty();
		if (!code && !(grant.equals("refresh_token") && refreshTokens.contains(f.get("refresh_token"))))
			return new Reply(400, JSON, utf8(json(o("error", grant.equals("authorization_code") || grant.equals("refresh_token")
					? "invalid_grant" : "unsupported_grant_type"))));
		String access = "ya29." + random(16), refresh = code ? "1/" + random(16) : null;
		accessTokens.add(access);
		if (refresh != null)
			refreshTokens.add(refresh);
		return new Reply(200, JSON, utf8(json(o("access_token", access, "token_type", "Bearer", "expires_in", 3600, "refresh_token", refresh))));
	}

	private Reply watch(Req r) {
		Video v = videos.get(r.q().getOrDefault("v", ""));
		if (v == null)
			return new Reply(404, HTML, utf8("<html><head><title>Video not found</title></head><body></body></html>"));
		Map<String, Object> streams = new LinkedHashMap<>();
		for (String itag : v.itags())
			streams.put(itag, "http://" + r.host() + "/stream/" + v.id() + "/" + itag + ".mp4");
		return new Reply(200, HTML, utf8("<!DOCTYPE html>\n<html><head><title>" + v.title().replace("&", "&amp;").replace("<", "&lt;")
				+ " - stand-in watch page</title></head><body>\n<script>\nvar ytplayer_streams = " + json(streams)
				+ ";\n</script>\n</body></html>\n"));
	}

	// ---- data ----

	private List<Video> search(Req r) {
		String duration = r.q().getOrDefault("duration", ""), order = r.q().getOrDefault("orderby", "");
		Comparator<Video> by = order.equals("viewCount") ? Comparator.comparingLong(Video::views).reversed()
				: order.equals("published") ? Comparator.comparing(Video::uploaded).reversed()
				: order.equals("rating") ? Comparator.comparingDouble(StandInServer::rating).reversed() : (a, b) -> 0;
		// q is matched only as a case-insensitive substring of the title, while the real search
		// looks for keywords across more of the metadata.
		return videos.values().stream().filter(v -> matches(v.title(), r.q().get("q")))
				.filter(v -> !"true".equals(r.q().get("hd")) || v.itags().contains("22"))
				.filter(v -> duration.isEmpty() || duration.equals(v.seconds() < 240 ? "short" : v.seconds() <= 1200 ? "medium" : "long"))
				.sorted(by).collect(Collectors.toList());
	}

	private static boolean matches(String title, String q) {
		return q == null || title.toLowerCase().contains(q.toLowerCase());
	}

	private Playlist playlist(String id) {
		return playlists.stream().filter(pl -> pl.id().equals(id)).findFirst().orElse(null);
	}

	private List<Comment> comments(String vid) {
		return comments.stream().filter(c -> c.video().equals(vid)).collect(Collectors.toList());
	}

	private List<Video> uploads(User u) {
		return videos.values().stream().filter(v -> v.owner().equals(u.id()))
				.sorted(Comparator.comparing(Video::uploaded).reversed()).collect(Collectors.toList());
	}

	private static double rating(Video v) {
		return v.likes() + v.dislikes() == 0 ? 0 : Math.round(100 + 400.0 * v.likes() / (v.likes() + v.dislikes())) / 100.0;
	}

	// ---- answer shapes (GData v2: alt=json entries under "$t", alt=jsonc plain) ----

	private static boolean jsonc(Req r) {
		return "jsonc".equals(r.q().get("alt"));
	}

	/** A page of start-index (1-based) / max-results; a page past the end has no entry / items. */
	private Reply page(Req r, int total, IntFunction<Object> item, Object... head) {
		int start = Math.max(1, number(r.q().get("start-index"), 1)), max = Math.max(1, Math.min(50, number(r.q().get("max-results"), 25)));
		List<Object> items = new ArrayList<>();
		for (int i = start - 1; i < Math.min(total, start - 1 + max); i++)
			items.add(item.apply(i));
		String now = ISO.format(Instant.now());
		if (jsonc(r)) {
			Map<String, Object> data = o(head);
			data.putAll(o("updated", now, "totalItems", total, "startIndex", start, "itemsPerPage", max, "items", items.isEmpty() ? null : items));
			return ok(o("apiVersion", "2.1", "data", data));
		}
		// Without alt=jsonc the alt=json shape is sent, even when no alt is given. The real API
		// then answers in Atom XML.
		return ok(o("version", "1.0", "encoding", "UTF-8", "feed", o("updated", t(now),
				"openSearch$totalResults", t(total), "openSearch$startIndex", t(start), "openSearch$itemsPerPage", t(max),
				"entry", items.isEmpty() ? null : items)));
	}

	private Reply videoPage(Req r, List<Video> list) {
		return page(r, list.size(), i -> video(r, list.get(i)));
	}

	private Reply one(Req r, Object entry) {
		return ok(jsonc(r) ? o("apiVersion", "2.1", "data", entry) : o("version", "1.0", "encoding", "UTF-8", "entry", entry));
	}

	private Object video(Req r, Video v) {
		User u = users.get(v.owner());
		long raters = v.likes() + v.dislikes(), favorites = lists.getOrDefault("favorites", List.of()).contains(v.id()) ? 1 : 0;
		if (jsonc(r))
			return o("id", v.id(), "uploaded", v.uploaded(), "updated", v.uploaded(), "uploader", u.id(), "category", v.category(),
					"title", v.title(), "description", v.description(), "thumbnail", thumbnails(r, "vi/" + v.id(), true),
					"player", o("default", "http://" + r.host() + "/watch?v=" + v.id()), "duration", v.seconds(), "aspectRatio", "widescreen",
					"rating", raters == 0 ? null : rating(v), "likeCount", "" + v.likes(), "ratingCount", raters, "viewCount", v.views(),
					"favoriteCount", favorites, "commentCount", comments(v.id()).size());
		return o("published", t(v.uploaded()), "updated", t(v.uploaded()),
				"title", t(v.title()), "author", List.of(o("name", t(u.name()), "yt$userId", t(u.id()))),
				"gd$comments", o("gd$feedLink", o("href", "http://" + r.host() + "/feeds/api/videos/" + v.id() + "/comments",
						"countHint", comments(v.id()).size())),
				"media$group", o("media$category", List.of(t(v.category())),
						"media$credit", List.of(o("$t", u.id(), "yt$display", u.name())),
						"media$description", t(v.description()), "media$thumbnail", thumbnails(r, "vi/" + v.id(), false), "yt$aspectRatio", t("widescreen"),
						"yt$duration", o("seconds", "" + v.seconds()), "yt$uploaded", t(v.uploaded()),
						"yt$uploaderId", t(u.channelId()), "yt$videoid", t(v.id())),
				"gd$rating", raters == 0 ? null : o("average", rating(v), "max", 5, "min", 1, "numRaters", raters),
				"yt$rating", raters == 0 ? null : o("numDislikes", "" + v.dislikes(), "numLikes", "" + v.likes()),
				"yt$statistics", o("favoriteCount", "" + favorites, "viewCount", "" + v.views()));
	}

	/** A list item wrapping a video: favorites, watch later, playlist contents. */
	private Object item(Req r, String vid, String id, int position, User author) {
		Video v = videos.get(vid);
		if (!jsonc(r))
			return video(r, v);
		return o("id", id, "position", position, "created", v.uploaded(), "author", author.name(), "video", video(r, v));
	}

	private Object thumbnails(Req r, String key, boolean jsonc) {
		String base = "http://" + r.host() + "/img/" + key + "/";
		if (jsonc)
			return o("sqDefault", base + "default.png", "hqDefault", base + "hqdefault.png", "sdDefault", base + "sddefault.png");
		return List.of(o("url", base + "default.png", "height", 90, "width", 120, "yt$name", "default"),
				o("url", base + "hqdefault.png", "height", 360, "width", 480, "yt$name", "hqdefault"),
				o("url", base + "sddefault.png", "height", 480, "width", 640, "yt$name", "sddefault"));
	}

	private Object playlist(Req r, Playlist pl) {
		User owner = users.get(pl.owner());
		String thumb = pl.videos().isEmpty() ? "pl/" + pl.id() : "vi/" + pl.videos().get(0);
		if (jsonc(r))
			return o("id", pl.id(), "created", pl.published(), "updated", pl.updated(), "author", owner.name(), "title", pl.title(),
					"description", pl.summary(), "size", pl.videos().size(), "thumbnail", thumbnails(r, thumb, true));
		return o("published", t(pl.published()), "updated", t(pl.updated()),
				"title", t(pl.title()), "summary", t(pl.summary()), "author", List.of(o("name", t(owner.name()), "yt$userId", t(owner.id()))),
				"yt$countHint", t(pl.videos().size()), "yt$playlistId", t(pl.id()),
				"media$group", o("media$thumbnail", thumbnails(r, thumb, false)));
	}

	private Object user(Req r, User u) {
		return o("title", t(u.name()), "summary", t(u.about()), "yt$channelId", t(u.channelId()), "yt$username", o("$t", u.id(), "display", u.name()),
				"media$thumbnail", o("url", "http://" + r.host() + "/img/user/" + u.id() + ".png"),
				"yt$statistics", o("subscriberCount", "" + u.subscribers(),
						"totalUploadViews", "" + uploads(u).stream().mapToLong(Video::views).sum()));
	}

	private Object channel(Req r, User u) {
		return o("yt$channelId", t(u.channelId()), "title", t(u.name()),
				"summary", t(u.about()), "author", List.of(o("name", t(u.name()), "yt$userId", t(u.id()))),
				"yt$channelStatistics", o("subscriberCount", "" + u.subscribers()),
				"gd$feedLink", List.of(o("href", "http://" + r.host() + "/feeds/api/users/" + u.id() + "/uploads?v=2", "countHint", uploads(u).size())),
				"media$thumbnail", List.of(o("url", "http://" + r.host() + "/img/user/" + u.id() + ".png")));
	}

	private Object subscription(Req r, User u) {
		return o("title", t("Activity of: " + u.name()), "yt$channelId", t(u.channelId()), "yt$username", o("$t", u.id(), "display", u.name()), "yt$countHint", t(uploads(u).size()),
				"media$thumbnail", o("url", "http://" + r.host() + "/img/user/" + u.id() + ".png"));
	}

	private Object comment(Comment c) {
		return o("published", t(c.published()), "content", t(c.text()), "author", List.of(o("name", t(c.author()))));
	}

	private Reply error(int code, String reason, String message) {
		return new Reply(code, JSON, utf8(json(o("apiVersion", "2.1", "error", o("code", code, "message", message,
				"errors", List.of(o("domain", "GData", "code", reason, "internalReason", message)))))));
	}

	private static Reply ok(Object body) {
		return new Reply(200, JSON, utf8(json(body)));
	}

	// ---- small tools: JSON, forms, XML text, PNG ----

	/** An ordered map of key, value pairs; a null value leaves its key out. */
	private static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, Object> t(Object value) {
		return o("$t", value);
	}

	static String json(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v instanceof Map<?, ?> m) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : m.entrySet()) {
				sb.append(sep);
				write(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof List<?> l) {
			sb.append('[');
			for (int i = 0; i < l.size(); i++)
				write(sb.append(i == 0 ? "" : ","), l.get(i));
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray())
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			sb.append('"');
		}
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null && !raw.isEmpty())
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static int number(String s, int fallback) {
		try {
			return s == null ? fallback : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String xmlText(String xml, String element) {
		Matcher m = Pattern.compile("<" + element + "(\\s[^>]*)?>(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
		return !m.find() ? null : m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String random(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++)
			sb.append(String.format("%02x", RANDOM.nextInt(256)));
		return sb.toString();
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A w x h PNG of one colour, built by hand (RGB, 8 bit, no filter). */
	private static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					raw.write(rgb >> 16);
					raw.write(rgb >> 8);
					raw.write(rgb);
				}
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
				raw.writeTo(d);
			}
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
