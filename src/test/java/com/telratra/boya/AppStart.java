package com.telratra.boya;

import android.app.Activity;

import java.io.File;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (README: the start command). It starts the
 * replacement API server (data in target/server-data) and points the app at it, creates YibanApp
 * and the launcher, StartActivity, follows each screen the app starts, prints each screen's class and
 * visible texts, and saves a PNG of the last screen as target/start.png. Not a test: surefire runs it
 * only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		ApiServer server = AppDriver.startServer(new File("target/server-data"));
		System.out.println("API server: " + server.url());
		Activity screen = AppDriver.launchApp();
		Activity last = screen;
		for (int i = 0; screen != null && i < 10; i++) {
			System.out.println("== " + screen.getClass().getName());
			for (String text : AppDriver.texts(screen)) {
				System.out.println("   " + text);
			}
			last = screen;
			screen = AppDriver.follow();
		}
		File png = new File("target/start.png");
		AppDriver.savePng(last, png);
		System.out.println("screen saved: " + png.getAbsolutePath());
		server.stop();
	}
}
