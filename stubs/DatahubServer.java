/*
 * Stand-in for the datahub server that the datalogger app talks to; not the real server.
 * It registers devices (POST /v1/account.do?action=register) and receives uploads
 * (POST /v1/datalogger.do), keeping everything in memory.
 *
 * Start: java -cp target/classes stubs/DatahubServer.java [port]   (port 8080 if none)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DatahubServer {

	/** Device id to user id, for every device registered so far. */
	private static final Map<String, Integer> users = new HashMap<>();

	private static int uploads;

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/v1/account.do", DatahubServer::register);
		server.createContext("/v1/datalogger.do", DatahubServer::upload);
		server.start();
		System.out.println("DatahubServer listening on port " + port);
	}

	private static synchronized void register(HttpExchange exchange) throws IOException {
		int code = 0;
		Integer userId = null;
		String apiKey = null;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			NodeList ids = doc.getElementsByTagName("deviceId");
			String deviceId = (ids.getLength() == 0) ? "" : ids.item(0).getTextContent().trim();
			if (!"register".equals(query(exchange)) || deviceId.isEmpty() || deviceId.equals("null")) {
				code = 1;
			} else {
				userId = users.computeIfAbsent(deviceId, id -> users.size() + 1);
				apiKey = UUID.randomUUID().toString();
				System.out.println("registered device " + deviceId + " as user " + userId);
			}
		} catch (Exception x) {
			code = 2;
		}
		StringBuilder xml = new StringBuilder("<Response><code>").append(code).append("</code>");
		if (userId != null) {
			xml.append("<userId>").append(userId).append("</userId><apiKey>").append(apiKey).append("</apiKey>");
		}
		reply(exchange, 200, xml.append("</Response>").toString());
	}

	private static synchronized void upload(HttpExchange exchange) throws IOException {
		List<?> data;
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(exchange.getRequestBody()))) {
			data = (List<?>) in.readObject();
		} catch (Exception x) {
			reply(exchange, 400, "unreadable upload: " + x);
			return;
		}
		uploads++;
		for (Object datum : data) {
			System.out.println("datum: " + datum);
		}
		System.out.println("upload " + uploads + ": " + data.size() + " datums");
		reply(exchange, 200, "OK " + data.size());
	}

	private static String query(HttpExchange exchange) {
		String query = exchange.getRequestURI().getQuery();
		return (query == null) ? null : query.replace("action=", "");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
