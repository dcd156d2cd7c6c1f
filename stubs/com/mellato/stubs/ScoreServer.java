// Stand-in for the game's online score server: login, register and score upload, answers base64-encoded.
package com.mellato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class ScoreServer implements HttpHandler {
	private final Map<String, String> accounts = new HashMap<>();
	private final List<List<Long>> tables = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	private int nextRecordId = 1;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/i.php")) { send(ex, "OK"); return; }
		int i = path.indexOf("/score/");
		String answer = i < 0 ? "E5" : answer(path.substring(i + 7));
		send(ex, Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
	}

	private static void send(HttpExchange ex, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	synchronized String answer(String payload) {
		Map<String, String> p = new HashMap<>();
		try {
			String req = new String(Base64.getDecoder().decode(payload.replaceAll("\\s", "")), StandardCharsets.UTF_8);
			for (String kv : req.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) p.put(kv.substring(0, eq), kv.substring(eq + 1));
			}
		} catch (IllegalArgumentException e) { return "E5"; }
		String a = p.get("a"), uid = p.get("uid"), pwd = p.get("pwd");
		if (a == null || uid == null || uid.isEmpty() || pwd == null) return "E5";
		switch (a) {
			case "0": return login(uid, pwd);
			case "1": return register(uid, pwd);
			case "3": {
				String score = p.get("score");
				if (score == null) return "E5";
				List<long[]> recs = new ArrayList<>();
				for (String r : score.split("#")) {
					if (r.isEmpty()) continue;
					String[] f = r.split(":");
					try {
						int t = Integer.parseInt(f[0]);
						if (f.length != 2 || t < 0 || t >= tables.size()) return "E5";
						recs.add(new long[] { t, Long.parseLong(f[1]) });
					} catch (NumberFormatException e) { return "E5"; }
				}
				String auth = "1".equals(p.get("aa")) ? register(uid, pwd) : login(uid, pwd);
				if (!auth.equals("OK")) return auth;
				StringBuilder sb = new StringBuilder("OK");
				for (long[] r : recs) {
					List<Long> table = tables.get((int) r[0]);
					table.add(r[1]);
					long greater = table.stream().filter(s -> s > r[1]).count();
					long best = Collections.max(table);
					sb.append(r[0]).append(':').append(nextRecordId++).append(':').append(1 + greater)
						.append(':').append(table.size()).append(':').append(best).append('#');
				}
				return sb.toString();
			}
			default: return "E5";
		}
	}

	private String login(String uid, String pwd) {
		String known = accounts.get(uid);
		return known == null ? "E1" : known.equals(pwd) ? "OK" : "E2";
	}

	private String register(String uid, String pwd) {
		if (accounts.containsKey(uid)) return "E4";
		accounts.put(uid, pwd);
		return "OK";
	}
}
