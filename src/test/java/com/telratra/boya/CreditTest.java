/*
 * Covers the credits lottery, the prize list, the credits ledger and the coupons, each test
 * against a new API server. Several tests edit the server's live rows through server.store() or
 * AppDriver.data, and the app shows those values on its next call. home() keeps the
 * ActivityController of the home screen so tearDown can destroy it. Spin costs are read off the
 * server's balance by cost, which adds back any prize the result dialog shows.
 */
package com.telratra.boya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.boya.mvc.controller.HomeActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.controller.LotteryActivity;
import com.telratra.boya.mvc.controller.MyCouponActivity;
import com.telratra.boya.mvc.controller.MyCouponDetailActivity;
import com.telratra.boya.mvc.controller.MyScoreActivity;
import com.telratra.boya.mvc.controller.MyWinActivity;
import com.telratra.boya.mvc.controller.PavilionDetailActivity;
import com.telratra.boya.mvc.model.Coupon;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 29-32: the credits lottery, my prizes, my credits ledger, my coupons and their codes. */
@RunWith(RobolectricTestRunner.class)
public class CreditTest {
	/**
	 * A new folder per test, so each server starts from the same seed data.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	/**
	 * Kept only so tearDown can destroy the home screen; it stays null when a test never calls
	 * home.
	 */
	private ActivityController<HomeActivity> homeScreen;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer(tmp.newFolder());
	}

	@After
	public void tearDown() {
		// Tests that open home only through AppDriver.login never set homeScreen.
		if (homeScreen != null) {
			homeScreen.destroy();
		}
		server.stop();
	}

	private void home(String uname, String pwd) {
		homeScreen = AppDriver.home(uname, pwd);
		// Logs in as the given user and keeps the home activity for taps and view lookups.
		home = homeScreen.get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the wheel and lets it turn to a stop; returns the dialog it shows. */
	private static Dialog spin(Activity lottery) {
		// Tapping the pointer starts the spin.
		AppDriver.tap(lottery, R.id.imgPoint);
		AppDriver.settle();
		// Settled twice: the test relies on this being enough for the wheel to stop and its result
		// dialog to be shown before the latest dialog is read.
		AppDriver.settle();
		return ShadowDialog.getLatestDialog();
	}

	/** Spins the wheel; returns what the spin cost by the server's balance (the prize the dialog shows put back). */
	private static int cost(Activity lottery, JSONObject user) {
		int before = user.optInt("scores");
		Dialog result = spin(lottery);
		TextView won = (TextView) result.findViewById(R.id.tvWin);
		result.dismiss();
		// Example: a balance of 30 that drops to 20 with no tvWin in the dialog costs 30 - 20 + 0
		// = 10; a paid spin that wins 10 ends at 30 and also costs 30 - 30 + 10 = 10. parseInt
		// throws if tvWin is not a plain number.
		return before - user.optInt("scores") + (won == null ? 0 : Integer.parseInt(won.getText().toString()));
	}

	/** The user's row in the server's store. */
	private JSONObject user(String uname) throws Exception {
		// find returns the live row, so a put on it changes what the server returns next.
		return server.store().find("users", "uname", uname);
	}

	@Test
	public void newUsersSpinIsFreeThenTenCreditsAShareSpinFreeAsTheServerAndLedgerCount() throws Exception {
		// The login screen is launched directly, and registration starts from its register button.
		Activity login = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		AppDriver.tap(login, R.id.btn_register);
		Activity register = AppDriver.follow();
		AppDriver.type(register, R.id.regist_account, "newpupil");
		AppDriver.type(register, R.id.regist_pwd, "secret1");
		AppDriver.type(register, R.id.regist_phone_num, "13912345678");
		AppDriver.type(register, R.id.regist_email, "new@example.com");
		AppDriver.tap(register, R.id.btn_register_right_now);
		// put returns the same object, so user is the live row now holding 30 credits.
		JSONObject user = user("newpupil").put("scores", 30); // as check-ins would have given
		home("newpupil", "secret1");
		AppDriver.tap(home, R.id.imgLottery);
		Activity lottery = AppDriver.follow();
		assertTrue(lottery instanceof LotteryActivity);
		// A new user starts with one free spin.
		assertEquals("1", text(lottery, R.id.tvLotteryNum));
		assertEquals("30", text(lottery, R.id.tvLotteryScore));

		// The free spin costs nothing and uses up the spin count.
		assertEquals(0, cost(lottery, user));
		assertEquals("0", text(lottery, R.id.tvLotteryNum));
		// With no spin left the first tap only shows an alert; the tap inside cost then makes the
		// paid spin.
		AppDriver.tap(lottery, R.id.imgPoint);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The balance before the paid spin, used below to find that spin's ledger row.
		int paidFrom = user.getInt("scores");
		assertEquals(10, cost(lottery, user));
		// The screen's balance matches the server's after the paid spin.
		assertEquals(String.valueOf(user.getInt("scores")), text(lottery, R.id.tvLotteryScore));

		// a share's spin is one the server knows of
		AppDriver.tap(lottery, R.id.imgShare);
		// The share adds one spin on screen and sets the server's cnt to 1.
		assertEquals("1", text(lottery, R.id.tvLotteryNum));
		assertEquals(1, user.getInt("cnt"));
		assertEquals(0, cost(lottery, user));
		assertEquals("0", text(lottery, R.id.tvLotteryNum));

		AppDriver.tap(lottery, R.id.imgRules);
		View rule = ShadowDialog.getLatestDialog().findViewById(R.id.imgRule);
		// Tapping the rule image closes the rules dialog.
		rule.performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Activity ledger = AppDriver.more(home, R.id.relaScore);
		assertTrue(ledger instanceof MyScoreActivity);
		// The ledger list sits inside a pull-to-refresh view; the rows come from its inner
		// ListView.
		ListView list = ((PullToRefreshListView) ledger.findViewById(R.id.lvScore)).getRefreshableView();
		Adapter rows = AppDriver.rows(list);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			List<String> row = AppDriver.texts(rows.getView(i, null, list));
			// In each ledger row, text 1 is the note and text 3 the score.
			shown.add(row.get(1) + " " + row.get(3));
		}
		List<String> kept = new ArrayList<String>();
		JSONArray logs = AppDriver.data(server).getJSONArray("scoreLogs");
		// Walks the log from the end, keeping only this user's rows, so the expected list runs
		// newest first like the screen.
		for (int i = logs.length() - 1; i >= 0; i--) {
			JSONObject log = logs.getJSONObject(i);
			if (log.getInt("uid") == user.getInt("uid")) {
				kept.add(log.getString("note") + " " + log.getString("score"));
			}
		}
		assertEquals(kept, shown);
		// The paid spin's row carries paidFrom - 10, for example 30 - 10 = 20 when the free spin
		// won nothing.
		assertTrue(shown.contains("积分抽奖 " + (paidFrom - 10)));
	}

	@Test
	public void onlyTheDaysFirstLoginGivesAFreeSpinAndUnderTenCreditsASpinIsRefused() throws Exception {
		AppDriver.login("lihua", "654321");
		// The day's first login gives one spin.
		assertEquals(1, user("lihua").getInt("cnt"));
		user("lihua").put("cnt", 0); // spent on another phone
		// A second login on the same day does not give another spin, so the count shows 0.
		home("lihua", "654321");
		AppDriver.tap(home, R.id.imgLottery);
		Activity lottery = AppDriver.follow();
		assertEquals("0", text(lottery, R.id.tvLotteryNum));
		// This user holds 5 credits, below the 10 a paid spin needs.
		assertEquals("5", text(lottery, R.id.tvLotteryScore));
		AppDriver.tap(lottery, R.id.imgPoint);
		// As in the first test, the first tap without a spin only shows an alert; the second tap
		// is refused.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AppDriver.tap(lottery, R.id.imgPoint);
		assertEquals("学分不足10分，无法抽奖", ShadowToast.getTextOfLatestToast());
		// The refused spin leaves the server's balance at 5.
		assertEquals(5, user("lihua").getInt("scores"));
	}

	@Test
	public void prizeListPagesByTwenty() {
		home("xiaoming", "123456");
		Activity win = AppDriver.more(home, R.id.relaWin);
		assertTrue(win instanceof MyWinActivity);
		PullToRefreshListView list = (PullToRefreshListView) win.findViewById(R.id.lvWin);
		Adapter rows = AppDriver.rows(list.getRefreshableView());
		// The first page holds 20 prizes.
		assertEquals(20, rows.getCount());
		assertEquals("10学分", AppDriver.texts(rows.getView(0, null, list.getRefreshableView())).get(0));
		AppDriver.pullUp(list);
		// Pulling up loads a second page with one more prize.
		assertEquals(21, rows.getCount());
		assertEquals("文创笔记本", AppDriver.texts(rows.getView(20, null, list.getRefreshableView())).get(0));
		AppDriver.pullUp(list);
		// A further pull finds nothing: the count stays at 21 and a no-more-data toast shows.
		assertEquals(21, rows.getCount());
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "h2400dp") // the place page's coupon row on screen
	public void claimedCouponIsUsableWithAStableCodeAndTheExpiredOnesAreListedSo() throws Exception {
		home("lihua", "654321");
		// Opens the more tab so the card mark is laid out; it must show before any coupon is
		// claimed.
		AppDriver.moreTab(home);
		assertEquals(View.VISIBLE, home.findViewById(R.id.imgHasCard).getVisibility());
		Activity place = AppDriver.launch(new Intent(home, PavilionDetailActivity.class).putExtra("advId", 2));
		// Unregistered from the bus so events posted later in the test do not reach this page.
		EventBus.getDefault().unregister(place);
		AppDriver.tap(place, R.id.llCouponAll);
		// Taps the download button on the coupon screen opened from the place page, which leads to
		// the user's coupons.
		AppDriver.tap(AppDriver.follow(), R.id.img_coupon_download);
		Activity coupons = AppDriver.follow();
		assertTrue(coupons instanceof MyCouponActivity);
		ListView usable = (ListView) coupons.findViewById(R.id.lvMyUse);
		// Two usable coupons, the first in state 1 and titled with the claimed coupon's name.
		assertEquals(2, usable.getAdapter().getCount());
		assertEquals(1, ((Coupon) usable.getAdapter().getItem(0)).getState());
		assertEquals("自然博物馆纪念品券", AppDriver.texts(usable.getAdapter().getView(0, null, usable)).get(0));

		// the claimed coupon gets its code on the first opening, the same on the next
		usable.performItemClick(null, 0, 0);
		// The tap's started intent is launched twice below, standing for two openings of the same
		// coupon.
		Intent open = AppDriver.nextStarted();
		Activity detail = AppDriver.launch(open);
		assertTrue(detail instanceof MyCouponDetailActivity);
		String code = text(detail, R.id.tvCode);
		// The code is ten digits, and the second opening shows the same one.
		assertTrue(code, code.matches("\\d{10}"));
		assertEquals(code, text(AppDriver.launch(open), R.id.tvCode));
		JSONArray held = AppDriver.data(server).getJSONArray("userCoupons");
		// The code is stored on the user's newest held-coupon row.
		assertEquals(code, held.getJSONObject(held.length() - 1).getString("code"));

		// The expired tab shows a second list: a state 2 coupon first, then a state 0 one.
		AppDriver.tap(coupons, R.id.imgExpile);
		ListView expired = (ListView) coupons.findViewById(R.id.lvMyExpile);
		assertEquals(View.VISIBLE, expired.getVisibility());
		assertEquals(2, ((Coupon) expired.getAdapter().getItem(0)).getState());
		assertEquals(0, ((Coupon) expired.getAdapter().getItem(1)).getState());
		assertEquals("美术馆咖啡兑换券", ((Coupon) expired.getAdapter().getItem(1)).getTitle());

		AppDriver.moreTab(home);
		// After the coupon list has been shown, the more tab's card mark is hidden.
		assertEquals(View.GONE, home.findViewById(R.id.imgHasCard).getVisibility());
	}
}
