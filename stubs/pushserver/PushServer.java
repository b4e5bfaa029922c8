/*
 * Stand-in for the push server, which cannot be had here. On 127.0.0.1 it answers getPage from
 * the page files in stubs/pushserver/pages (<page id>.json) and serves the templates that the build
 * compiles from stubs/pushserver/res/layout at /RichPush/Android/<template id>.xml. start() points
 * push.server at it. Run from the project's root.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {
	private static final String TEMPLATES = "/RichPush/Android/";

	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/json/1.3/getPage", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				String pageId = new JSONObject(body).getJSONObject("request").getString("page_id");
				File page = new File("stubs/pushserver/pages", pageId + ".json");
				send(exchange, page.isFile() ? Files.readAllBytes(page.toPath()) : null);
			} catch (JSONException e) {
				send(exchange, null);
			}
		});
		server.createContext(TEMPLATES, exchange -> {
			String name = exchange.getRequestURI().getPath().substring(TEMPLATES.length());
			try (ZipFile templates = new ZipFile("target/push-templates.ap_")) {
				ZipEntry entry = templates.getEntry("res/layout/" + name);
				send(exchange, entry == null ? null : templates.getInputStream(entry).readAllBytes());
			}
		});
		server.start();
		System.setProperty("push.server", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	/** Answers with body, or 404 when there is none. */
	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
