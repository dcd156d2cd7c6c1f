// Stand-in for Google Play Games: remembers submitted scores and unlocked achievements, shows them in intents.
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Games {
	public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
	public static final AchievementsApi Achievements = new AchievementsApi();

	private Games() {}

	public static class LeaderboardsApi {
		private final Map<String, Long> best = new HashMap<>();

		public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			if (client != null && client.isConnected()) best.merge(leaderboardId, score, Math::max);
		}

		public synchronized long best(String id) { return best.getOrDefault(id, 0L); }

		/**
		 * Unlike Play Games, whose intent opens the leaderboard screen for a connected client,
		 * this stub ignores the client and only returns an intent carrying the id and stored best
		 * score.
		 */
		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId)
				.putExtra("score", best(leaderboardId));
		}
	}

	public static class AchievementsApi {
		private final List<String> unlocked = new ArrayList<>();

		public synchronized void unlock(GoogleApiClient client, String id) {
			if (client != null && client.isConnected() && !unlocked.contains(id)) unlocked.add(id);
		}

		public synchronized List<String> unlocked() { return new ArrayList<>(unlocked); }

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS").putExtra("unlocked", unlocked().toArray(new String[0]));
		}
	}
}
