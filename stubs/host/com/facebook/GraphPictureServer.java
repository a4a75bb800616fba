/*
 * Serves picture lookups on a loopback HTTP port picked by the system, drawing each image from the
 * account id.
 */
package com.facebook;

import com.obritia.game.chocolate.FBParseWrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Graph API picture endpoint, on loopback. /<id>/picture?redirect=false&width=W&height=H
 * answers {"data":{"url":…}} for an account that has signed in to the Facebook stand-in, and that
 * url serves a W×H PNG in one colour of that account's; anyone else gets 404. startOnce() points
 * FBParseWrapper's Graph URL setting at it.
 */
public class GraphPictureServer implements HttpHandler {
	private static HttpServer sServer;

	private final String mBaseUrl;

	private GraphPictureServer(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	/** Starts the server and points the setting at it, once. */
	public static synchronized void startOnce() throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			String baseUrl = "http://localhost:" + sServer.getAddress().getPort();
			sServer.createContext("/", new GraphPictureServer(baseUrl));
			sServer.start();
			System.setProperty(FBParseWrapper.GRAPH_URL_PROPERTY, baseUrl);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		byte[] body = null;
		if (path.length == 3 && FacebookSdk.sProfiles.containsKey(path[1])) {
			int width = Integer.parseInt(query.getOrDefault("width", "50"));
			int height = Integer.parseInt(query.getOrDefault("height", "50"));
			// Unlike the Graph API, this returns JSON whatever redirect says, and it serves one
			// flat colour from the id's hash instead of the profile photo.
			if ("picture".equals(path[2])) {
				body = pictureJson(path[1], width, height).getBytes("UTF-8");
			} else if ("image".equals(path[2])) {
				body = png(path[1].hashCode(), width, height);
			}
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null) {
			out.write(body);
		}
		out.close();
	}

	private String pictureJson(String id, int width, int height) {
		try {
			String url = mBaseUrl + "/" + id + "/image?width=" + width + "&height=" + height;
			return new JSONObject().put("data", new JSONObject().put("url", url).put("width", width)
					.put("height", height).put("is_silhouette", false)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] png(int seed, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((seed & 0xff) / 255f, 0.6f, 0.9f);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
