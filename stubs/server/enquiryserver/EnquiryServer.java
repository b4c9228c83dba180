// Stand-in that replaces www.indianrail.gov.in and www.railyatri.in for this project:
// one JDK HttpServer on 127.0.0.1:80 answering both host names (their paths do not overlap).
package enquiryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Serves every request on a loopback-only port from a fixed pool of four daemon threads, with
 * answers built by Answers from the records loaded from data.txt. Each request's decoded query and
 * form parameters are stored per path, so lastRequest shows what the client last sent there. A
 * request that fails to parse gets an error page with status 200. Only unknown paths get 404.
 */
public final class EnquiryServer {
	private static final Map<String, Map<String, String>> LAST = new ConcurrentHashMap<>();
	private static final Pattern TOWN = Pattern.compile("/(7days_avlpress_ck_|7days_avlpress_|avlpress_)([A-Za-z0-9]+)\\.html");
	private static EnquiryServer running;

	private final HttpServer http;
	private final ExecutorService workers;
	private final Answers answers;

	private EnquiryServer(int port) throws IOException {
		answers = new Answers(Rail.load());
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		workers = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "enquiryserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(workers);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the server on 127.0.0.1:80, or returns the one already running. */
	public static synchronized EnquiryServer start() {
		if (running == null) {
			try {
				running = new EnquiryServer(80);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return running;
	}

	public void stop() {
		synchronized (EnquiryServer.class) {
			if (running == this) running = null;
		}
		http.stop(0);
		workers.shutdownNow();
	}

	/** The decoded parameters (query and form) of the last request to that path; empty if none came. */
	public static Map<String, String> lastRequest(String path) { return LAST.getOrDefault(path, Map.of()); }

	public static void main(String[] args) {
		start();
		System.out.println("EnquiryServer (www.indianrail.gov.in, www.railyatri.in) listening on http://127.0.0.1:80/");
	}

	/** Splits on & and the first =, decoding each part; a part that does not decode is kept as sent. */
	static void parse(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String type = "text/html; charset=UTF-8", body;
		int code = 200;
		try (ex) {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> form = new LinkedHashMap<>();
			parse(ex.getRequestURI().getRawQuery(), form);
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), form);
			LAST.put(path, Collections.unmodifiableMap(form));
			Matcher town = TOWN.matcher(path);
			try {
				switch (path) {
					case "/" -> {
						ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + UUID.randomUUID().toString().replace("-", "") + "; path=/; HttpOnly");
						body = Answers.page("<p>RailYatri</p>");
					}
					case "/RailYatri.ashx" -> {
						type = "application/json; charset=UTF-8";
						body = answers.yatri(form);
					}
					case "/cgi_bin/inet_pnrstat_cgi.cgi" -> body = answers.pnr(form);
					case "/cgi_bin/inet_trnpath_cgi.cgi" -> body = answers.trainPath(form);
					case "/cgi_bin/inet_srcdest_cgi.cgi" -> body = answers.between(form);
					case "/cgi_bin/inet_accavl_cgi.cgi" -> body = answers.availability(form);
					case "/cgi_bin/inet_frenq_cgi.cgi" -> body = answers.fare(form);
					case "/cgi_bin/inet_stncode_cgi.cgi" -> body = answers.stationCode(form);
					case "/cgi_bin/inet_vacant_cgi.cgi" -> body = answers.vacant(form);
					case "/cgi_bin/inet_upgrade_cgi.cgi" -> body = answers.upgrade(form);
					default -> {
						code = town.matches() ? 200 : 404;
						body = code == 200 ? answers.town(town.group(2), town.group(1)) : Answers.error("No such page: " + path);
					}
				}
			} catch (NumberFormatException e) {
				body = Answers.error("Invalid request: " + e.getMessage());
			} catch (DateTimeException e) {
				body = Answers.error("Invalid date");
			} catch (IllegalArgumentException e) {
				body = Answers.error(e.getMessage());
			} catch (RuntimeException e) {
				body = Answers.error("Invalid request: " + e);
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", type);
			ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
			ex.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}
}
