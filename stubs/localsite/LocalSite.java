/*
 * Replaces the game's website, which can't be had here: a small working stand-in on loopback,
 * written from the game's calls to it (frontend.launcher.upload and item.LibraryBook), on the
 * JDK's com.sun.net.httpserver.
 */
package localsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The site under siteBase:
 * <ul>
 * <li>POST /api/images, a multipart form with "file", "title" and "description": stores the GIF
 * as images/ID.gif and a page showing it as images/ID.html, and answers {"url": ..., "page": ...}.
 * <li>POST /api/scores, a score as JSON: keeps it as scores/ID.json and answers {"id": ID}.
 * <li>GET /images/NAME and /books/NAME: files from those folders of the storage directory.
 * <li>GET /leaderboards?board=BOARD or ?id=ID: a page listing the stored scores of that board, or
 * the one score (the other query parameters the game adds are ignored).
 * </ul>
 * Ids start at 1 and go on from the highest id stored, so they keep increasing across restarts.
 */
public class LocalSite {
	private static final Pattern ID_FILE = Pattern.compile("(\\d+)\\.\\w+");
	private static final Pattern FIELD_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");

	private final File images, scores, books;
	private final AtomicLong lastImage, lastScore;

	private LocalSite(File storage) {
		images = new File(storage, "images");
		scores = new File(storage, "scores");
		books = new File(storage, "books");
		images.mkdirs();
		scores.mkdirs();
		books.mkdirs();
		lastImage = new AtomicLong(highestId(images));
		lastScore = new AtomicLong(highestId(scores));
	}

	/**
	 * Serves the site from the storage directory on the loopback address.
	 * @param port 0 for any free port
	 */
	public static HttpServer start(int port, File storage) throws IOException {
		final LocalSite site = new LocalSite(storage);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/images", ex -> site.handle(ex, "POST", () -> site.postImage(ex)));
		server.createContext("/api/scores", ex -> site.handle(ex, "POST", () -> site.postScore(ex)));
		server.createContext("/images/", ex -> site.handle(ex, "GET", () -> serveFile(ex, site.images, "/images/")));
		server.createContext("/books/", ex -> site.handle(ex, "GET", () -> serveFile(ex, site.books, "/books/")));
		server.createContext("/leaderboards", ex -> site.handle(ex, "GET", () -> site.leaderboard(ex)));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java localsite.LocalSite PORT STORAGE_DIRECTORY");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + new File(args[1]).getAbsolutePath() + " at http://"
				+ server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort());
	}

	private interface Action {
		void run() throws IOException;
	}

	/** Runs the action for the given method; other methods get 405, failures 400. */
	private void handle(HttpExchange ex, String method, Action action) throws IOException {
		try {
			if (!ex.getRequestMethod().equals(method))
				send(ex, 405, "text/plain; charset=utf-8", "Only " + method);
			else
				action.run();
		} catch (IOException e) {
			send(ex, 400, "text/plain; charset=utf-8", String.valueOf(e.getMessage()));
		} finally {
			ex.close();
		}
	}

	private void postImage(HttpExchange ex) throws IOException {
		Map<String, byte[]> fields = parseMultipart(readBody(ex),
				ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] gif = fields.get("file");
		if (gif == null)
			throw new IOException("No file field");
		String title = text(fields.get("title"));
		String description = text(fields.get("description"));

		long id = lastImage.incrementAndGet();
		Files.write(new File(images, id + ".gif").toPath(), gif);
		String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title)
				+ "</title></head>\n<body><h1>" + html(title) + "</h1>\n<img src=\"" + id + ".gif\">\n<pre>"
				+ html(description) + "</pre></body></html>\n";
		Files.write(new File(images, id + ".html").toPath(), page.getBytes(StandardCharsets.UTF_8));

		String base = siteAddress(ex) + "/images/" + id;
		send(ex, 200, "application/json", "{\"url\": " + quote(base + ".gif") + ", \"page\": "
				+ quote(base + ".html") + "}");
	}

	private void postScore(HttpExchange ex) throws IOException {
		byte[] score = readBody(ex);
		long id = lastScore.incrementAndGet();
		Files.write(new File(scores, id + ".json").toPath(), score);
		send(ex, 200, "application/json", "{\"id\": " + id + "}");
	}

	/** The stored scores of the query's board, or the score of its id, as an HTML table. */
	private void leaderboard(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String board = query.get("board"), id = query.get("id");
		String title = id != null ? "Score " + id : "Leaderboard " + (board == null ? "" : board);
		StringBuilder rows = new StringBuilder();
		for (long n = 1; n <= lastScore.get(); n++) {
			File file = new File(scores, n + ".json");
			if (!file.isFile() || (id != null && !id.equals(Long.toString(n))))
				continue;
			String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			if (board != null && !board.equals(field(json, "board")))
				continue;
			long ms = Long.parseLong(field(json, "duration"));
			String page = field(json, "imagePage");
			rows.append("<tr><td>").append(n).append("</td><td>").append(html(field(json, "playerName")))
					.append("</td><td>").append(html(field(json, "board")))
					.append("</td><td>").append("true".equals(field(json, "win")) ? "won" : "died")
					.append("</td><td>").append(field(json, "coins"))
					.append("</td><td>").append(String.format("%02d:%02d:%02d.%03d", ms / 3600000,
							ms / 60000 % 60, ms / 1000 % 60, ms % 1000))
					.append("</td><td>").append(page.isEmpty() ? "" : "<a href=\"" + html(page) + "\">GIF</a>")
					.append("</td></tr>\n");
		}
		send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
				+ html(title) + "</title></head>\n<body><h1>" + html(title) + "</h1>\n<table>\n"
				+ "<tr><th>Id</th><th>Player</th><th>Board</th><th>Result</th><th>Coins</th><th>Time</th><th></th></tr>\n"
				+ rows + "</table></body></html>\n");
	}

	/** The value of a top-level string, number or boolean field of a score's JSON, "" if absent. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
		if (!m.find())
			return "";
		return m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(1);
	}

	/** Serves a file of dir named by the path after prefix; 404 for anything else. */
	private static void serveFile(HttpExchange ex, File dir, String prefix) throws IOException {
		String name = ex.getRequestURI().getPath().substring(prefix.length());
		File file = new File(dir, name);
		if (name.isEmpty() || !file.isFile()
				|| !file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			send(ex, 404, "text/plain; charset=utf-8", "Not found");
			return;
		}
		String type = name.endsWith(".gif") ? "image/gif"
				: name.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, file.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	/** The form's fields by name; the values stay bytes. */
	private static Map<String, byte[]> parseMultipart(byte[] body, String contentType) throws IOException {
		if (contentType == null)
			contentType = "";
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!contentType.startsWith("multipart/form-data") || !m.find())
			throw new IOException("Not a multipart form");
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

		Map<String, byte[]> fields = new HashMap<>();
		// The first delimiter has no line break before it.
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		if (pos != 0)
			throw new IOException("Bad multipart form");
		pos = delimiter.length - 2;
		while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int start = pos + 2;
			int headerEnd = indexOf(body, headersEnd, start);
			int end = indexOf(body, delimiter, start);
			if (headerEnd < 0 || end < 0 || headerEnd > end)
				throw new IOException("Bad multipart form");
			Matcher name = FIELD_NAME.matcher(new String(body, start, headerEnd - start,
					StandardCharsets.ISO_8859_1));
			if (name.find())
				fields.put(name.group(1), Arrays.copyOfRange(body, headerEnd + headersEnd.length, end));
			pos = end + delimiter.length;
		}
		return fields;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static long highestId(File dir) {
		long highest = 0;
		String[] names = dir.list();
		for (String name : names == null ? new String[0] : names) {
			Matcher m = ID_FILE.matcher(name);
			if (m.matches())
				highest = Math.max(highest, Long.parseLong(m.group(1)));
		}
		return highest;
	}

	/** The address the client reached this site at, from the Host header. */
	private static String siteAddress(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
		return "http://" + host;
	}

	private static byte[] readBody(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try (InputStream in = ex.getRequestBody()) {
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
		}
		return body.toByteArray();
	}

	private static String text(byte[] field) {
		return field == null ? "" : new String(field, StandardCharsets.UTF_8);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
