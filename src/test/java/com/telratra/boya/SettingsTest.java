/*
 * Robolectric tests for settings under Home's More tab. more clears the singleton tab fragments,
 * launches Home and taps the fourth tab indicator. db reads a row of the server's saved db.json,
 * so each test can check what reached the server. The current user is reset to a guest before the
 * server starts, so tests that need an account log in themselves. newsIcon checks the mobile-data
 * image setting by building the first news row and reading its picture's visibility.
 */
package com.telratra.boya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.boya.mvc.controller.FeedBackActivity;
import com.telratra.boya.mvc.controller.HomeActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.controller.MessageActivity;
import com.telratra.boya.mvc.controller.UserAgreementActivity;
import com.telratra.boya.mvc.controller.WifiControlActivity;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.mvc.view.RelevantFragment;
import com.telratra.boya.mvc.view.ScoreFragment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import apiserver.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 40, 42 and 43 from the More tab: my location, image loading on mobile data, cache, agreement, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	private File data;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder();
		User.setCurrentUser(new User());
		server = AppDriver.startServer(data);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Home, on its More tab (the tabs are singletons that only a destroyed Home lets go of). */
	Activity more() {
		ScoreFragment.getInstance().clear();
		RelevantFragment.getInstance().clear();
		Activity home = AppDriver.launch(new Intent(app, HomeActivity.class));
		((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(3).performClick();
		AppDriver.settle();
		return home;
	}

	/**
	 * Reads the file again on each call, so it shows what the server wrote since.
	 */
	JSONObject db(String table, int row) throws Exception {
		String text = new String(Files.readAllBytes(new File(data, "db.json").toPath()), StandardCharsets.UTF_8);
		return new JSONObject(text).getJSONArray(table).getJSONObject(row);
	}

	@Test
	public void aLocationFixReachesTheServerAsTheUsersPosition() throws Exception {
		AppDriver.login("xiaoming", "123456");
		Activity home = more();
		AppDriver.tap(home, R.id.relaLocation);
		// With no last known location the tap only shows a toast, and nothing reaches the server.
		assertEquals("未获取到有效的位置", ShadowToast.getTextOfLatestToast());
		assertFalse(db("users", 0).has("latitude"));

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.9163);
		fix.setLongitude(116.3972);
		fix.setTime(System.currentTimeMillis());
		// Setting a last known network fix lets the same tap send it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		AppDriver.tap(home, R.id.relaLocation);
		// The fix lands on row 0, the logged-in user, within 1e-9; row 1 stays without a position.
		assertEquals(39.9163, db("users", 0).getDouble("latitude"), 1e-9);
		assertEquals(116.3972, db("users", 0).getDouble("longitude"), 1e-9);
		assertFalse(db("users", 1).has("latitude"));
	}

	@Test
	public void theSwitchSettingSurvivesARestartAndDecidesImagesOnMobileData() {
		Activity home = more();
		AppDriver.tap(home, R.id.relaWifi);
		Activity wifi = AppDriver.follow();
		assertTrue(wifi instanceof WifiControlActivity);
		// After this first tap the news picture stays visible on mobile data.
		AppDriver.tap(wifi, R.id.wifiSlipswitch);
		assertEquals(View.VISIBLE, newsIcon());

		// A fresh switch screen starts from the stored value, so tapping again stores wifi as true
		// and hides the picture.
		wifi = AppDriver.launch(new Intent(app, WifiControlActivity.class));
		AppDriver.tap(wifi, R.id.wifiSlipswitch);
		assertTrue(YibanApp.getInstance().getShareWifi().getBoolean("wifi", false));
		assertEquals(View.GONE, newsIcon());
	}

	@Test
	public void theMobileDataDialogAtStartStoresWhatEachButtonSays() {
		int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL};
		String[] labels = {"是，仅WIFI", "仍然加载"};
		for (int i = 0; i < 2; i++) {
			more();
			AlertDialog dialog = null;
			// Shown dialogs collect across launches; the loop keeps the last one with the
			// mobile-data message, which comes from this iteration's Home.
			for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
				if (shown instanceof AlertDialog && "当前不是WIFI网络，加载图片会消耗流量，是否只在WIFI下加载图片？"
						.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) {
					dialog = (AlertDialog) shown;
				}
			}
			assertEquals(labels[i], dialog.getButton(buttons[i]).getText().toString());
			dialog.getButton(buttons[i]).performClick();
			AppDriver.settle();
			// The default passed is the opposite of the expected value, so the check fails if the
			// button stored nothing. Positive stores true and hides pictures; neutral stores false
			// and shows them.
			assertEquals(i == 0, YibanApp.getInstance().getShareWifi().getBoolean("wifi", i != 0));
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, newsIcon());
		}
	}

	/** The visibility of the first news row's picture (the test's network is mobile data). */
	int newsIcon() {
		ListView list = ((PullToRefreshListView) AppDriver.launch(new Intent(app, MessageActivity.class))
				.findViewById(R.id.lvMessage)).getRefreshableView();
		// Header views come first in the adapter, so the header count is the position of the first
		// news row.
		int row = list.getHeaderViewsCount();
		// Building the row with getView checks the image rule without drawing the list.
		return list.getAdapter().getView(row, null, list).findViewById(R.id.iv_image).getVisibility();
	}

	@Test
	public void theAgreementComesFromTheServerAndTheImageCacheClears() throws Exception {
		Activity home = more();
		AppDriver.tap(home, R.id.relaUserAgreement);
		Activity agreement = AppDriver.follow();
		assertTrue(agreement instanceof UserAgreementActivity);
		String url = shadowOf((WebView) agreement.findViewById(R.id.webViewUseragreement)).getLastLoadedUrl();
		// The loaded URL is fetched directly to check that the page behind it carries the
		// agreement heading.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>用户协议</h1>"));
		}

		AppDriver.tap(home, R.id.relaClearCache);
		// Here the clear is confirmed with the button in the negative slot.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.settle();
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackIsKeptByTheServer() throws Exception {
		Activity home = more();
		AppDriver.tap(home, R.id.relaFeedback);
		// A guest is sent to login instead of the feedback form.
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		AppDriver.login("lihua", "654321");
		AppDriver.tap(home, R.id.relaFeedback);
		Activity feedback = AppDriver.follow();
		assertTrue(feedback instanceof FeedBackActivity);
		AppDriver.tap(feedback, R.id.btnSubmit);
		// An empty submit is refused with a toast.
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		AppDriver.type(feedback, R.id.et_comment_content, "希望能增加活动提醒的功能。");
		AppDriver.tap(feedback, R.id.btnSubmit);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
		assertEquals("希望能增加活动提醒的功能。", db("feedback", 0).getString("content"));
		// uid 2 is the account that sent the feedback, lihua.
		assertEquals(2, db("feedback", 0).getInt("uid"));
	}
}
