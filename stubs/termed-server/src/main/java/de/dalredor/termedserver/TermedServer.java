// Stand-in for the termed online appointment service (REST, CalDAV handed on to Radicale) and the Viomedi video consultation service, on 127.0.0.1.
package de.dalredor.termedserver;

import com.owlike.genson.Genson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for two outside services of the appointment module, on 127.0.0.1 only (plain HTTP):
 * <ul>
 * <li>termed (online appointments), under {@code /termed/}: login with user, password and client
 * id (tokens), the practice's doctors, specialities and treatment reasons, messages to patients
 * (SMS/e-mail, kept here and counted for the SMS balance) and their status.</li>
 * <li>termed's CalDAV, under {@code /termed/caldav.php/calendars/doctor_<id>/default/}: handed on to Radicale
 * (Debian's package {@code radicale}), which this stand-in starts on a free loopback port with a calendar
 * per doctor; on the way its sync tokens and XML prefixes are written as termed's server writes them
 * ({@code http://sabre.io/ns/sync/}, {@code d:}, {@code cal:}) and a delete answers 204 without a body.
 * Appointments created over REST ({@code private/doctor/<id>/appointments/create}) go into that calendar.</li>
 * <li>Viomedi (video consultation), under {@code /viomedi/}: login (JWT with expiry), the user's
 * doctors, video rooms (create, read, delete); a patient joins a room by opening
 * {@code /viomedi/join/<room token>}.</li>
 * </ul>
 * Nothing leaves this machine; the doctors of the practice and their treatment reasons are the stand-in's own data,
 * the practice's log-in the one it is started with (--user, --password, --client-id, --client-secret; default the seeded one).
 * The client finds it through ^TMPRM("termed"|"viomedi","endpoint").
 */
public class TermedServer {

	private static final Genson GENSON = new Genson();

	private final HttpServer http;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Map<String, Object>> messages = new ConcurrentHashMap<>();
	private final Map<String, Map<String, Object>> rooms = new ConcurrentHashMap<>();
	private final AtomicInteger numbers = new AtomicInteger();

	private static final String CALDAV = "/termed/caldav.php/calendars";
	private static final String SABRE_SYNC = "http://sabre.io/ns/sync/";
	private static final String RADICALE_SYNC = "http://radicale.org/ns/sync/";
	private static final Map<String, String> PREFIXES = Map.of("DAV:", "d", "urn:ietf:params:xml:ns:caldav", "cal", "http://calendarserver.org/ns/", "cs");
	private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private Process radicale;
	private String caldav;

	/** the practice's doctors at termed and at Viomedi */
	private final List<Map<String, Object>> doctors = List.of(
			doctor("1001", "M", "Dr. med.", "Hausmann", "Hans", "01234 56789", "Hausarzt", "1", "Allgemeinmedizin"),
			doctor("1002", "W", "Dr. med.", "Specht", "Sabine", "07654 32100", "Kardiologin", "2", "Kardiologie"));

	/** each doctor's treatment reasons: reason, step (minutes), description */
	private static final Map<String, String[][]> REASONS = Map.of(
			"1001", new String[][] { { "Sprechstunde", "15", "Termin in der Sprechstunde" }, { "Impfung", "10", "Schutzimpfung" } },
			"1002", new String[][] { { "Echokardiographie", "30", "Herz-Ultraschall" }, { "Videosprechstunde", "10", "Termin per Video" } });

	/** the practice's log-in: user and password (termed and Viomedi), client id and secret (termed); the seeded one (termine.zwr) by default */
	private static final List<String> LOGIN_OPTIONS = List.of("--user", "--password", "--client-id", "--client-secret");
	private static final String[] SEEDED_LOGIN = { "praxis@example.org", "geheim", "eva", "secret" };
	private final String user, password, clientId, clientSecret;

	public static void main(String[] args) throws IOException {
		int port = 21080;
		Path caldavDir = null;
		String[] login = SEEDED_LOGIN.clone();
		for (int i = 0; i + 1 < args.length; i++) {
			if ("--port".equals(args[i])) {
				port = Integer.parseInt(args[i + 1]);
			} else if ("--caldav".equals(args[i])) {
				caldavDir = Path.of(args[i + 1]);
			} else if (LOGIN_OPTIONS.contains(args[i])) {
				login[LOGIN_OPTIONS.indexOf(args[i])] = args[i + 1];
			}
		}
		new TermedServer(port, caldavDir, login);
		System.out.println("termed/Viomedi-Stand-in auf http://127.0.0.1:" + port + "/termed/ und /viomedi/");
	}

	public static TermedServer start(int port) throws IOException {
		return start(port, null);
	}

	/** with termed's CalDAV: Radicale keeps the calendars in caldavDir; the seeded log-in */
	public static TermedServer start(int port, Path caldavDir) throws IOException {
		return new TermedServer(port, caldavDir, SEEDED_LOGIN);
	}

	private TermedServer(int port, Path caldavDir, String[] login) throws IOException {
		user = login[0];
		password = login[1];
		clientId = login[2];
		clientSecret = login[3];
		if (caldavDir != null) {
			startRadicale(caldavDir);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/termed/", this::termed);
		http.createContext(CALDAV + "/", this::caldav);
		http.createContext("/viomedi/", this::viomedi);
		http.start();
	}

	public void stop() {
		http.stop(0);
		if (radicale != null) {
			radicale.destroy();
			radicale.onExit().join();
		}
	}

	private void startRadicale(Path dir) throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		Files.createDirectories(dir);
		Path config = dir.resolve("radicale.conf");
		Files.writeString(config, "[server]\nhosts = 127.0.0.1:" + port + "\n[auth]\ntype = none\n[rights]\ntype = owner_only\n[storage]\nfilesystem_folder = "
				+ dir.toAbsolutePath().resolve("collections") + "\n");
		radicale = new ProcessBuilder("radicale", "--config", config.toString()).redirectErrorStream(true).redirectOutput(dir.resolve("radicale.log").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(radicale::destroy));
		caldav = "http://127.0.0.1:" + port;
		// each doctor's calendar "default" (once Radicale answers; 405 if it is there from an earlier start)
		for (Map<String, Object> d : doctors) {
			for (int i = 0; ; i++) {
				try {
					toRadicale("MKCALENDAR", "/doctor_" + d.get("id") + "/default/", null, "");
					break;
				} catch (ConnectException e) {
					if (i == 100 || !radicale.isAlive()) {
						throw new IOException("Radicale startet nicht, siehe " + dir.resolve("radicale.log"), e);
					}
					sleep(100);
				}
			}
		}
	}

	private static void sleep(long millis) throws IOException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	/** a request to Radicale, as the doctor's user when authorization is null */
	private HttpResponse<String> toRadicale(String method, String path, String authorization, String body, String... headers) throws IOException {
		String user = path.split("/")[1];
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(caldav + path)).method(method, HttpRequest.BodyPublishers.ofString(body))
				.header("Authorization", authorization != null ? authorization : "Basic " + Base64.getEncoder().encodeToString((user + ":termed").getBytes(StandardCharsets.UTF_8)))
				.header("X-Script-Name", CALDAV);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			if (headers[i + 1] != null) {
				request.header(headers[i], headers[i + 1]);
			}
		}
		try {
			return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	private static Map<String, Object> doctor(String id, String gender, String title, String last, String first, String tel, String description,
			String specID, String spec) {
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("id", id);
		d.put("_id", id);
		d.put("gender", gender);
		d.put("title", title);
		d.put("last_name", last);
		d.put("first_name", first);
		d.put("tel", tel);
		d.put("description", description);
		d.put("specs", List.of(Map.of("id", specID, "_id", specID, "name", spec)));
		return d;
	}

	// ---------------------------------------------------------------- termed

	private void termed(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/termed/".length());
		String[] p = path.split("/");
		if (path.equals("public/login") && "POST".equals(ex.getRequestMethod())) {
			Map<?, ?> body = GENSON.deserialize(body(ex), Map.class);
			boolean ok = "refresh_token".equals(body.get("grant_type"))
					? tokens.contains(String.valueOf(body.get("refresh_token")).replace("{", "").replace("}", ""))
					: user.equals(body.get("username")) && password.equals(body.get("password")) && clientId.equals(body.get("client_id")) && clientSecret.equals(body.get("client_secret"));
			if (!ok) {
				send(ex, 401, Map.of("message", "Anmeldung abgelehnt"));
				return;
			}
			String access = token(), refresh = token();
			send(ex, 200, Map.of("access_token", access, "refresh_token", refresh, "token_type", "Bearer", "expires_in", 3600));
		} else if (path.equals("public/specs/all")) {
			List<Object> specs = new ArrayList<>();
			doctors.forEach(d -> specs.addAll((List<?>) d.get("specs")));
			send(ex, 200, specs);
		} else if (p.length == 3 && p[0].equals("public") && p[1].equals("reasons")) {
			List<Object> reasons = new ArrayList<>();
			String[][] own = REASONS.getOrDefault(p[2], new String[0][]);
			for (int i = 0; i < own.length; i++) {
				reasons.add(Map.of("id", p[2] + "-" + (i + 1), "doctor", p[2], "reason", own[i][0], "step", own[i][1], "description", own[i][2]));
			}
			send(ex, 200, reasons);
		} else if (!authorized(ex)) {
			send(ex, 401, Map.of("message", "Nicht angemeldet"));
		} else if (path.equals("private/doctor/doctors")) {
			send(ex, 200, doctors);
		} else if (path.equals("private/doctor/sms/balance")) {
			send(ex, 200, smsBalance());
		} else if (path.equals("private/doctor/message") && "POST".equals(ex.getRequestMethod())) {
			List<Object> answer = new ArrayList<>();
			for (Object o : GENSON.deserialize(body(ex), List.class)) {
				Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) o);
				String id = String.valueOf(numbers.incrementAndGet());
				boolean sms = !empty(m.get("tel")), email = !empty(m.get("to"));
				if (!sms && !email) {
					answer.add(Map.of("id", "", "message", "Kein Empfänger", "status", "400"));
					continue;
				}
				m.put("month", YearMonth.now().toString());
				messages.put(id, m);
				answer.add(Map.of("id", id, "message", "Nachricht angenommen", "status", "200"));
			}
			send(ex, 200, answer);
		} else if (p.length == 5 && path.startsWith("private/doctor/") && path.endsWith("/appointments/create") && "POST".equals(ex.getRequestMethod())) {
			// the new appointments go into the doctor's calendar; each answers with the status of its PUT
			List<Object> answer = new ArrayList<>();
			for (Object o : GENSON.deserialize(body(ex), List.class)) {
				Map<?, ?> e = (Map<?, ?>) o;
				String uid = String.valueOf(e.get("uid"));
				int status = caldav == null ? 503 : toRadicale("PUT", "/doctor_" + p[2] + "/default/" + uid + ".ics", null, ics(e), "Content-Type", "text/calendar; charset=utf-8").statusCode();
				answer.add(Map.of("uid", uid, "status", String.valueOf(status)));
			}
			send(ex, 200, answer);
		} else if (p.length == 5 && path.startsWith("private/doctor/message/") && p[4].equals("status")) {
			Map<String, Object> m = messages.get(p[3]);
			if (m == null) {
				send(ex, 404, Map.of("message", "Unbekannte Nachricht"));
				return;
			}
			send(ex, 200, Map.of("processed", "1", "sms", empty(m.get("tel")) ? "0" : "1", "email", empty(m.get("to")) ? "0" : "1"));
		} else {
			send(ex, 404, Map.of("message", "Unbekannter Aufruf " + path));
		}
	}

	/** SMS of this month (each message with a mobile number counts one SMS per 160 characters) */
	private Map<String, Object> smsBalance() {
		Map<String, Map<String, Integer>> byMonth = new LinkedHashMap<>();
		for (Map<String, Object> m : messages.values()) {
			if (!empty(m.get("tel"))) {
				String text = String.valueOf(m.get("message_sms") == null ? m.get("message") : m.get("message_sms"));
				byMonth.computeIfAbsent((String) m.get("month"), k -> new LinkedHashMap<>()).merge(String.valueOf(m.get("from")), Math.max(1, (text.length() + 159) / 160), Integer::sum);
			}
		}
		int sent = byMonth.getOrDefault(YearMonth.now().toString(), Map.of()).values().stream().mapToInt(Integer::intValue).sum();
		Map<String, Object> details = new LinkedHashMap<>();
		byMonth.forEach((month, perDoctor) -> {
			List<Object> list = new ArrayList<>();
			perDoctor.forEach((doctor, n) -> list.add(Map.of("id", doctor, "sent_sms", String.valueOf(n))));
			details.put(month, list);
		});
		return Map.of("total", Map.of("billable_sms", String.valueOf(sent), "delivered_sms", String.valueOf(sent), "monthly_limit", "500", "sent_sms",
				String.valueOf(sent)), "details", details);
	}

	/** an appointment of appointments/create as iCalendar (times in the local zone, as the client writes them) */
	private static String ics(Map<?, ?> e) {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").withZone(ZoneId.systemDefault());
		StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//termed-Stand-in//DE\r\nBEGIN:VEVENT\r\nUID:" + e.get("uid") + "\r\n");
		for (String[] time : new String[][] { { "start", "DTSTART" }, { "end", "DTEND" } }) {
			if (!empty(e.get(time[0]))) {
				sb.append(time[1]).append(";TZID=Europe/Berlin:").append(format.format(Instant.ofEpochSecond(Long.parseLong(e.get(time[0]).toString())))).append("\r\n");
			}
		}
		sb.append("SUMMARY:").append(e.get("title") == null ? "" : e.get("title")).append("\r\nSTATUS:").append(e.get("status") == null ? "" : e.get("status"));
		return sb.append("\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").toString();
	}

	// ---------------------------------------------------------------- termed CalDAV (Radicale)

	private void caldav(HttpExchange ex) throws IOException {
		if (caldav == null) {
			send(ex, 503, Map.of("message", "Kein CalDAV (--caldav)"));
			return;
		}
		String method = ex.getRequestMethod();
		HttpResponse<String> response = toRadicale(method, ex.getRequestURI().getRawPath().substring(CALDAV.length()), ex.getRequestHeaders().getFirst("Authorization"),
				body(ex).replace(SABRE_SYNC, RADICALE_SYNC), "Depth", ex.getRequestHeaders().getFirst("Depth"), "Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
		int code = response.statusCode();
		String answer = response.body();
		if ("DELETE".equals(method) && code == 200) {
			code = 204;
			answer = "";
		} else if (code == 207) {
			answer = sabre(answer);
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		response.headers().firstValue("Content-Type").ifPresent(type -> ex.getResponseHeaders().add("Content-Type", type));
		response.headers().firstValue("ETag").ifPresent(etag -> ex.getResponseHeaders().add("ETag", etag));
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Radicale's multistatus with the prefixes and the sync tokens of termed's server, declared at the root */
	private static String sabre(String xml) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList nodes = doc.getElementsByTagName("*");
			List<Element> elements = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				elements.add((Element) nodes.item(i));
			}
			for (Element element : elements) {
				String prefix = PREFIXES.get(element.getNamespaceURI());
				if (prefix != null) {
					doc.renameNode(element, element.getNamespaceURI(), prefix + ":" + element.getLocalName());
				}
			}
			PREFIXES.forEach((uri, prefix) -> doc.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, uri));
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toString().replace(RADICALE_SYNC, SABRE_SYNC);
		} catch (Exception e) {
			throw new IOException("CalDAV-Antwort nicht lesbar", e);
		}
	}

	// ---------------------------------------------------------------- Viomedi

	private void viomedi(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/viomedi/".length());
		String method = ex.getRequestMethod();
		if (path.equals("authentication") && "POST".equals(method)) {
			Map<?, ?> body = GENSON.deserialize(body(ex), Map.class);
			boolean ok = "jwt".equals(body.get("strategy")) ? tokens.contains(String.valueOf(body.get("accessToken")))
					: "local".equals(body.get("strategy")) && user.equals(body.get("email")) && password.equals(body.get("password"));
			if (!ok) {
				send(ex, 401, Map.of("message", "Anmeldung abgelehnt"));
				return;
			}
			long now = System.currentTimeMillis() / 1000;
			String payload = GENSON.serialize(Map.of("userId", "praxis", "iat", now, "exp", now + 3600));
			String jwt = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(payload) + "." + b64(UUID.randomUUID().toString());
			tokens.add(jwt);
			send(ex, 201, Map.of("accessToken", jwt));
		} else if (path.startsWith("join/")) {
			String token = path.substring(5);
			for (Map<String, Object> room : rooms.values()) {
				if (token.equals(room.get("room_token"))) {
					room.put("clientCount", String.valueOf(Integer.parseInt((String) room.get("clientCount")) + 1));
					send(ex, 200, Map.of("message", "Willkommen im Wartezimmer"));
					return;
				}
			}
			send(ex, 404, Map.of("message", "Unbekannter Raum"));
		} else if (!authorized(ex)) {
			send(ex, 401, Map.of("message", "Nicht angemeldet"));
		} else if (path.equals("user")) {
			send(ex, 200, Map.of("data", List.of(Map.of("_id", "praxis", "subs", doctors))));
		} else if (path.equals("vcs") && "POST".equals(method)) {
			Map<String, Object> room = new LinkedHashMap<>(GENSON.deserialize(body(ex), Map.class));
			if (empty(room.get("doctor"))) {
				send(ex, 400, Map.of("message", "Kein Arzt"));
				return;
			}
			String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
			room.remove("id");
			room.remove("roomToken");
			room.put("_id", id);
			room.put("room_token", String.format("%06d", (int) (Math.random() * 1000000)));
			room.put("clientCount", "0");
			room.put("finished", "false");
			room.put("createdAt", java.time.Instant.now().toString());
			rooms.put(id, room);
			send(ex, 201, room);
		} else if ((path.startsWith("vcs/") || path.startsWith("rtcroom/")) && rooms.containsKey(path.substring(path.indexOf('/') + 1))) {
			String id = path.substring(path.indexOf('/') + 1);
			send(ex, 200, "DELETE".equals(method) ? rooms.remove(id) : rooms.get(id));
		} else {
			send(ex, 404, Map.of("message", "Unbekannter Aufruf " + path));
		}
	}

	// ---------------------------------------------------------------- helpers

	private boolean authorized(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
	}

	private String token() {
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	private static boolean empty(Object o) {
		return o == null || o.toString().isEmpty();
	}

	private static String b64(String s) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, Object answer) throws IOException {
		byte[] bytes = GENSON.serialize(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
