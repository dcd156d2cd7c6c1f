/*
 * Keeps one client id across requests: each parsed answer may replace it and getRequestURL sends
 * the current value, so an id the server returns goes out with the next request.
 */
package com.mellato.core.ThirdParty;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Sponsor-banner client: builds the ad request and reads the server's key=value answer. */
public class AdManager {
	private final String appId;
	private final int zoneId, screenWidth, screenHeight;
	private String cid = "0";
	private String clickURL;

	public AdManager(String appId, int zoneId, int screenWidth, int screenHeight) {
		this.appId = appId; this.zoneId = zoneId; this.screenWidth = screenWidth; this.screenHeight = screenHeight;
	}

	/**
	 * Null or empty falls back to "0", the starting value.
	 */
	public void setCID(String cid) { this.cid = cid == null || cid.isEmpty() ? "0" : cid; }

	public String getCID() { return cid; }

	public String getRequestURL() {
		// The jumpmania.adUrl system property, when set, replaces the built-in base address.
		String base = System.getProperty("jumpmania.adUrl", "http://ads.gamestudio.example/ad");
		return base + "?app=" + URLEncoder.encode(appId == null ? "" : appId, StandardCharsets.UTF_8) + "&zone=" + zoneId
			+ "&w=" + screenWidth + "&h=" + screenHeight + "&cid=" + cid;
	}

	public String getBannerImageURL(String response) {
		String image = null, click = null;
		if (response != null) for (String line : response.split("\r?\n")) {
			int eq = line.indexOf('=');
			// Lines without '=' or beginning with it are skipped; a repeated key keeps its last
			// value.
			if (eq <= 0) continue;
			String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
			if (key.equals("image")) image = value;
			else if (key.equals("click")) click = value;
			else if (key.equals("cid") && !value.isEmpty()) cid = value;
		}
		// Replaced on every parse, so an answer without a click line clears the previous URL to
		// null.
		clickURL = click;
		return image;
	}

	public String getClickURL() { return clickURL; }
}
