package com.evriren;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Requests to the game server. The body is sent as is to "<base URL><path>"; the base URL comes from
 * the system property bfg.gameServerUrl, else the environment variable BFG_GAME_SERVER_URL, and is
 * read on every request.
 */
public class GSProtocolRequest {
	public interface Listener {
		void onResult(boolean result, Map<String, Object> results, int errorCode, String errorDesc);
	}

	private static final AtomicLong msLastQueueId = new AtomicLong();

	/**
	 * Returns a new queue id. The queue settings are not used: every request goes out on its own thread.
	 */
	public static long createQueue(int size, boolean flag1, int timeoutSeconds, int count, boolean flag2) {
		return msLastQueueId.incrementAndGet();
	}

	/**
	 * Posts body off the UI thread and calls listener on the UI thread with (true, reply, 0, "") or,
	 * on an HTTP or network error, (false, null, HTTP status or -1, error text). JSON objects in the
	 * reply become maps.
	 */
	public static void make(String path, String body, Listener listener) {
		Handler uiHandler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(() -> {
			HttpURLConnection connection = null;
			try {
				String baseUrl = System.getProperty("bfg.gameServerUrl", System.getenv("BFG_GAME_SERVER_URL"));
				if (baseUrl == null)
					throw new IllegalStateException("Game server URL is not set");
				connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					String message = connection.getResponseMessage();
					uiHandler.post(() -> listener.onResult(false, null, code, message != null ? message : ""));
					return;
				}
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; )
						reply.write(buffer, 0, n);
				}
				Map<String, Object> results = toMap(new JSONObject(reply.toString("UTF-8")));
				uiHandler.post(() -> listener.onResult(true, results, 0, ""));
			} catch (Exception e) {
				uiHandler.post(() -> listener.onResult(false, null, -1, e.toString()));
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}, "GSProtocolRequest");
		thread.setDaemon(true);
		thread.start();
	}

	private static Map<String, Object> toMap(JSONObject object) {
		Map<String, Object> map = new HashMap<>();
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object value = object.opt(key);
			map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : (value == JSONObject.NULL ? null : value));
		}
		return map;
	}
}
