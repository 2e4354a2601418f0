// Stand-in for the game server's YooKassa API: products from stubs/data, payments it creates, all unpaid unless a test says paid.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves /proto_gs_api/yookassa/{available_items,initiate_payment,payment_status} on 127.0.0.1. The
 * catalog file is yookassa_catalog.txt in the stand-ins' data folder (system property stubs.data.dir, else stubs/data).
 */
public class GameServerStub {
	/** Set only by tests: payments are then reported paid. */
	public static volatile boolean paymentsPaid = false;

	public final String baseUrl;
	private final Map<String, String[]> mCatalog = new LinkedHashMap<>();
	private final Map<String, String> mPayments = new ConcurrentHashMap<>();

	private GameServerStub() throws IOException {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.data.dir", "stubs/data"), "yookassa_catalog.txt"))) {
			String[] item = line.split("\\|");
			if (!line.startsWith("#") && item.length == 3)
				mCatalog.put(item[0], item);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/proto_gs_api/yookassa/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Starts a server on a free port; baseUrl is where it answers. */
	public static GameServerStub start() {
		try {
			return new GameServerStub();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] parts = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\\|", -1);
		Map<String, String> request = new HashMap<>();
		for (int i = 0; i + 1 < parts.length; i += 2)
			request.put(parts[i], parts[i + 1]);
		String path = exchange.getRequestURI().getPath();
		String reply = null;
		if (path.endsWith("/available_items") && request.containsKey("available_items")) {
			StringBuilder sb = new StringBuilder();
			for (String id : request.get("available_items").split(",")) {
				String[] item = mCatalog.get(id);
				if (item != null)
					sb.append(sb.length() > 0 ? "," : "").append(quote(id)).append(":{\"title\":").append(quote(item[1])).append(",\"price\":").append(item[2]).append("}");
			}
			reply = "{" + sb + "}";
		} else if (path.endsWith("/initiate_payment") && request.containsKey("token")) {
			String productId = request.get("product_id");
			if (request.get("token").isEmpty() || !mCatalog.containsKey(productId)) {
				reply = "{\"status\":\"canceled\",\"cancellation_details\":" + quote(base64(Base64.getEncoder(), "{\"party\":\"merchant\",\"reason\":\"general_decline\",\"description\":\"Товар " + productId + " не найден\"}")) + "}";
			} else {
				String transactionId = UUID.randomUUID().toString();
				mPayments.put(transactionId, productId);
				String url = baseUrl + "/checkout/confirmation?orderId=" + transactionId;
				reply = "{\"status\":\"pending\",\"transaction_id\":" + quote(transactionId) + ",\"confirmation_url_base64\":" + quote(base64(Base64.getUrlEncoder(), url)) + "}";
			}
		} else if (path.endsWith("/payment_status") && request.containsKey("transaction_id")) {
			String transactionId = request.get("transaction_id");
			if (!mPayments.containsKey(transactionId))
				reply = "{\"exist\":false}";
			else if (paymentsPaid)
				reply = "{\"exist\":true,\"is_valid\":true}";
			else
				reply = "{\"exist\":true,\"is_valid\":false,\"cancellation_details\":" + quote(base64(Base64.getEncoder(), "{\"party\":\"yoo_money\",\"reason\":\"expired_on_confirmation\",\"description\":\"Платёж " + transactionId + " не подтверждён\"}")) + "}";
		}
		byte[] bytes = (reply != null ? reply : "{\"error\":\"bad request\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(reply != null ? 200 : 400, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String base64(Base64.Encoder encoder, String text) {
		return encoder.encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
