/*
 * Stand-in for the app's web service (it can't be had here): a small HTTP server that records
 * out-of-service reports in memory, counts them per ATM, and offers one database file with its
 * version for download.
 *
 *   POST /reports                    form atm, reportedBy, type: records the report
 *   GET  /reports/{atm}              {"success":true,"count":N}
 *   GET  /update/version             {"success":true,"version":V}
 *   GET  /update/download/{version}  the bytes of the offered database file
 *
 * Start: WebServiceStub <port> <database file> <version>
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceStub {

	private final HttpServer mServer;
	private final File mDatabase;
	private final int mVersion;
	private final List<Map<String, String>> mReports = new ArrayList<Map<String, String>>();

	public WebServiceStub(int port, File database, int version) throws IOException {
		mDatabase = database;
		mVersion = version;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/reports", this::reports);
		mServer.createContext("/update/version", exchange ->
				answer(exchange, 200, "{\"success\":true,\"version\":" + mVersion + "}"));
		mServer.createContext("/update/download/", this::download);
		mServer.start();
	}

	/** The reports recorded so far, each as its form fields. */
	public List<Map<String, String>> getReports() {
		synchronized (mReports) {
			return new ArrayList<Map<String, String>>(mReports);
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	private void reports(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod()) && path.equals("/reports")) {
			Map<String, String> form = new HashMap<String, String>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			if (!form.containsKey("atm") || !form.get("atm").matches("\\d+")) {
				answer(exchange, 400, "{\"success\":false}");
				return;
			}
			synchronized (mReports) {
				mReports.add(form);
			}
			answer(exchange, 200, "{\"success\":true}");
		} else if ("GET".equals(exchange.getRequestMethod()) && path.matches("/reports/\\d+")) {
			String atm = path.substring("/reports/".length());
			int count = 0;
			synchronized (mReports) {
				for (Map<String, String> report : mReports) {
					if (Integer.parseInt(report.get("atm")) == Integer.parseInt(atm)) {
						count++;
					}
				}
			}
			answer(exchange, 200, "{\"success\":true,\"count\":" + count + "}");
		} else {
			answer(exchange, 404, "{\"success\":false}");
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		if (!mDatabase.isFile()) {
			answer(exchange, 404, "{\"success\":false}");
			return;
		}
		byte[] bytes = Files.readAllBytes(mDatabase.toPath());
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		send(exchange, 200, bytes);
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, status, json.getBytes(StandardCharsets.US_ASCII));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new WebServiceStub(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]));
		System.out.println("Web service stand-in on http://127.0.0.1:" + args[0] + ", offering " + args[1]
				+ " as version " + args[2]);
	}
}
