/*
 * Stand-in for the app's content server (mcpService), for running and testing the app on this
 * machine. It keeps places and deletions in a JSON data file, read again on every request:
 *   {"places": [ {"ID": 1, "CATEGORY": "Turizmas", "SUBCATEGORY": "Muziejai", "LATITUDE": "54.89",
 *                 "LONGITUDE": "23.91", "COUNTRY": "LT", "CREATE_TIMESTAMP": "2013-01-01 10:00:00",
 *                 "UPDATE_TIMESTAMP": null, ...}, ...],
 *    "deletions": [ {"ID": 1, "RECORD_ID": 7, "TABLE_NAME": "ATM_TABLE", "COUNTRY": "LT",
 *                    "TIMESTAMP": "2013-02-01 10:00:00"}, ...]}
 * and answers:
 *   GET  /mcpService/api/content/sample                     200, it is up
 *   POST /mcpService/api/content/handset/                   takes the handset JSON, answers SUCCESS
 *   GET  /mcpService/api/content/updates/inokaunas/{created}/{updated}/{deleted}
 *        dates "yyyy-MM-dd HH:mm:ss" or "null"; newRecords: places created after {created};
 *        updatedRecords: places created by then and updated after {updated}; deletedRecords:
 *        deletions after {deleted}; each list one element whose ATM_TABLE holds the rows.
 * Start: java ... mcpservice.ContentServer PORT DATA_FILE (binds 127.0.0.1).
 */
package mcpservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentServer {

	private static final String BASE = "/mcpService/api/content/";
	private static final String UPDATES = BASE + "updates/inokaunas/";
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final ObjectMapper mapper = new ObjectMapper();
	private final File dataFile;
	private final HttpServer server;

	public ContentServer(int port, File dataFile) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(BASE + "sample", exchange -> answer(exchange, 200, "OK"));
		server.createContext(BASE + "handset/", this::handset);
		server.createContext(UPDATES, this::updates);
	}

	public static void main(String[] args) throws IOException {
		new ContentServer(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("content server on 127.0.0.1:" + args[0] + " with " + args[1]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handset(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "POST only");
			return;
		}
		try {
			mapper.readValue(exchange.getRequestBody(), Map.class);
			answer(exchange, 200, "SUCCESS");
		} catch (IOException e) {
			answer(exchange, 400, "not JSON");
		}
	}

	@SuppressWarnings("unchecked")
	private void updates(HttpExchange exchange) throws IOException {
		String[] dates = exchange.getRequestURI().getPath().substring(UPDATES.length()).split("/");
		if (dates.length != 3) {
			answer(exchange, 404, "expected {created}/{updated}/{deleted}");
			return;
		}
		LocalDateTime created;
		LocalDateTime updated;
		LocalDateTime deleted;
		try {
			created = parse(dates[0]);
			updated = parse(dates[1]);
			deleted = parse(dates[2]);
		} catch (RuntimeException e) {
			answer(exchange, 400, "bad date");
			return;
		}
		Map<String, Object> data = mapper.readValue(dataFile, Map.class);
		List<Object> newRecords = new ArrayList<Object>();
		List<Object> updatedRecords = new ArrayList<Object>();
		for (Map<String, Object> place : (List<Map<String, Object>>) data.get("places")) {
			LocalDateTime placeCreated = parse((String) place.get("CREATE_TIMESTAMP"));
			LocalDateTime placeUpdated = parse((String) place.get("UPDATE_TIMESTAMP"));
			if (isAfter(placeCreated, created)) {
				newRecords.add(place);
			} else if (placeUpdated != null && isAfter(placeUpdated, updated)) {
				updatedRecords.add(place);
			}
		}
		List<Object> deletedRecords = new ArrayList<Object>();
		for (Map<String, Object> deletion : (List<Map<String, Object>>) data.get("deletions")) {
			if (isAfter(parse((String) deletion.get("TIMESTAMP")), deleted)) {
				deletedRecords.add(deletion);
			}
		}
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("newRecords", table(newRecords));
		body.put("updatedRecords", table(updatedRecords));
		body.put("deletedRecords", table(deletedRecords));
		answer(exchange, 200, mapper.writeValueAsString(body));
	}

	private static List<Object> table(List<Object> rows) {
		return Collections.<Object>singletonList(Collections.singletonMap("ATM_TABLE", rows));
	}

	/** A missing date, or "null", means no bound. */
	private static LocalDateTime parse(String date) {
		return date == null || "null".equals(date) ? null : LocalDateTime.parse(date.substring(0, 19), DATE_FORMAT);
	}

	private static boolean isAfter(LocalDateTime date, LocalDateTime bound) {
		return bound == null || (date != null && date.isAfter(bound));
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
