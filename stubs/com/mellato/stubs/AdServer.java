// Stand-in for the ad server: hands out client ids, banner addresses, banner images and click answers.
package com.mellato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class AdServer implements HttpHandler {
	private int nextId = 1000;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (path.startsWith("/ad")) {
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort());
			int id = number(q.get("cid"), 0);
			if (id <= 0) synchronized (this) { id = nextId++; }
			send(ex, "text/plain", ("image=" + base + "/banner.png?w=" + number(q.get("w"), 0) + "\nclick=" + base + "/click?cid=" + id
				+ "\ncid=" + id + "\n").getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/banner.png")) {
			int w = Math.max(120, number(q.get("w"), 0) * 3 / 4), h = w / 4;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0, 128, 128));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.WHITE);
			FontMetrics fm = g.getFontMetrics();
			g.drawString("Sponsor", (w - fm.stringWidth("Sponsor")) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			send(ex, "image/png", out.toByteArray());
		} else send(ex, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) m.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		return m;
	}

	private static int number(String s, int dflt) {
		try { return Integer.parseInt(s); } catch (RuntimeException e) { return dflt; }
	}

	private static void send(HttpExchange ex, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}
}
