package com.mellato.host;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the game under Robolectric and plays a script (-Dscript=file, -Dsize=WxH optional):
 * "wait MS", "tap X Y [MS]", "key NAME [MS]" (a KeyEvent name without KEYCODE_), "shot FILE.png".
 * Prints each intent the game starts and when the Activity finishes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void run() throws Exception {
		String size = System.getProperty("size");
		if (size != null) {
			String[] wh = size.split("x");
			RuntimeEnvironment.setQualifiers("w" + wh[0] + "dp-h" + wh[1] + "dp");
		}
		GameHost host = new GameHost();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("wait")) {
				host.waitFor(() -> false, Long.parseLong(w[1]));
			} else if (w[0].equals("tap")) {
				host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 ? Long.parseLong(w[3]) : 100);
			} else if (w[0].equals("key")) {
				host.key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]), w.length > 2 ? Long.parseLong(w[2]) : 100);
			} else if (w[0].equals("shot")) {
				host.shot(w[1]);
				System.out.println("screen written to " + w[1]);
			}
			for (Intent intent = host.nextIntent(); intent != null; intent = host.nextIntent()) {
				System.out.println("intent: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getExtras());
			}
			if (host.activity.isFinishing()) {
				System.out.println("the game finished");
				break;
			}
		}
	}
}
