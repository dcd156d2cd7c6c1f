// Stand-in for the game's outside servers: one local HTTP server carrying the score and ad stand-ins.
package com.mellato.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StubServers {
	private static String base;

	private StubServers() {}

	public static synchronized String start() {
		if (base != null) return base;
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			ScoreServer score = new ScoreServer();
			AdServer ads = new AdServer();
			server.createContext("/score/", score);
			server.createContext("/i.php", score);
			server.createContext("/ad", ads);
			server.createContext("/banner.png", ads);
			server.createContext("/click", ads);
			server.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
			Thread starter = new Thread(server::start); // the dispatcher thread inherits daemon status from its starter
			starter.setDaemon(true);
			starter.start();
			starter.join();
			base = "http://127.0.0.1:" + server.getAddress().getPort();
		} catch (IOException e) { throw new UncheckedIOException(e);
		} catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IllegalStateException(e); }
		System.setProperty("jumpmania.scoreUrl", base + "/score/");
		System.setProperty("jumpmania.adUrl", base + "/ad");
		System.setProperty("jumpmania.installUrl", base + "/i.php?p=36&g=7&b=Android&l=0");
		return base;
	}
}
