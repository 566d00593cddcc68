/*
 * Stand-in for the shop's HTTP interface (Constants' shop.example/GuanJia URLs): a small server on
 * this machine whose shops come from stubs/shops.json.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
	private final HttpServer server;
	private final JSONObject shops;

	public ShopServer(int port) throws IOException, JSONException {
		shops = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/shops.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/GuanJia/interfaceweb!getShareConfig.action", exchange -> {
			JSONObject shop = shops.optJSONObject(param(exchange, "shopsid"));
			answer(exchange, shop == null ? "{\"status\":\"error\"}"
					: "{\"status\":\"success\",\"shareConfig\":" + shop.optJSONObject("shareConfig") + "}");
		});
		server.createContext("/GuanJia/interface!getUserInfo.action", exchange -> {
			JSONObject shop = shops.optJSONObject(param(exchange, "shopsid"));
			String user = "{\"status\":\"error\"}";
			if (shop != null) {
				user = "{\"status\":\"success\",\"userId\":" + JSONObject.quote(shop.optString("userId")) + ",\"keyName\":"
						+ JSONObject.quote(shop.optString("keyName")) + ",\"keyUrl\":" + JSONObject.quote(shop.optString("keyUrl")) + "}";
			}
			answer(exchange, param(exchange, "jsoncallback") + "(" + user + ")");
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The first value of name in the request's query, or "". */
	private static String param(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
