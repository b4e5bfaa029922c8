/*
 * Stand-in for the push SDK's request sender (the SDK is not served): posts a request's parameters
 * as JSON to the push server and hands the answer back to the request. The system property
 * push.server (e.g. http://127.0.0.1:8080) points every push server URL at that server, path kept.
 */
package com.arellomobile.android.push.request;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class RequestManager {
	private static final String API_URL = "https://cp.pushwoosh.com/json/1.3/";

	public static void sendRequestSync(Context context, Map<String, Object> params,
			GetPageRequest request) throws Exception {
		HttpURLConnection connection = open(API_URL + request.getMethod());
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			String body = new JSONObject().put("request", new JSONObject(params)).toString();
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(request.getMethod() + " failed: " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			request.parseResponse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		}
	}

	/** Opens url, or its path on the server that push.server names. */
	public static HttpURLConnection open(String url) throws IOException {
		String server = System.getProperty("push.server");
		return (HttpURLConnection) new URL(server == null ? url : server + new URL(url).getPath())
				.openConnection();
	}
}
