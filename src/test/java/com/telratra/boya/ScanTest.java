/*
 * Robolectric tests for the scan tile on Home. AppDriver.scan hands a code to the capture screen,
 * and the tests follow the screens it leads to. They read the server's saved db.json to check
 * points and bindings. Every test starts as a guest, so the first scan opens login with a
 * loginType for the kind of code: 102 for a credit code, 103 for a place code and 101 for the
 * binding page. After login the same scan goes on without rescanning.
 */
package com.telratra.boya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.telratra.boya.mvc.controller.BandPassPortActivity;
import com.telratra.boya.mvc.controller.BandScanActivity;
import com.telratra.boya.mvc.controller.BandSuccessActivity;
import com.telratra.boya.mvc.controller.HomeActivity;
import com.telratra.boya.mvc.controller.MyScoreActivity;
import com.telratra.boya.mvc.controller.MyWinActivity;
import com.telratra.boya.mvc.controller.SignFailesActivity;
import com.telratra.boya.mvc.controller.SignPaviSuccessActivity;
import com.telratra.boya.mvc.controller.SignPaviTreasureActivity;
import com.telratra.boya.mvc.controller.SignSuccessActivity;
import com.telratra.boya.mvc.controller.TreasureActivity;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.mvc.view.ScoreFragment;
import com.telratra.little_zxing.activity.CaptureActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 23-26 and 28: scanning a QR code from the home tab's scan tile, and where each kind of code leads. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	/**
	 * Code content for the passport-binding page; a guest is sent to login first, while a
	 * logged-in user with a parent on record is bound at once.
	 */
	private static final String BIND_PAGE = "http://m.campus.example/dianping/app/phone2.html";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	private File data;

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder();
		server = AppDriver.startServer(data);
		User.setCurrentUser(new User()); // a guest, whoever an earlier test logged in
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The user's row in the server's saved data. */
	private JSONObject user(int uid) throws Exception {
		// Takes row uid - 1 of the users array, so it relies on users being stored in id order
		// from 1. The file is read again on each call, so it shows what the server wrote since the
		// last call.
		return new JSONObject(new String(Files.readAllBytes(new File(data, "db.json").toPath()), StandardCharsets.UTF_8))
				.getJSONArray("users").getJSONObject(uid - 1);
	}

	private static Activity home() {
		// The tab fragments are shared; an earlier test's home screen, never destroyed, still holds this one.
		ScoreFragment.getInstance().clear();
		return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
	}

	/** Logs in on the login screen the scanner opened for a guest; the scan then goes on. */
	private static void loginFromScan(int loginType, String uname, String pwd) {
		// The login screen here is the one the scan opened; its loginType confirms which kind of
		// code started it.
		Activity login = AppDriver.follow();
		assertEquals(loginType, login.getIntent().getIntExtra("loginType", 0));
		AppDriver.type(login, R.id.et_login_name, uname);
		AppDriver.type(login, R.id.et_login_pwd, pwd);
		AppDriver.tap(login, R.id.btn_login);
	}

	@Test
	public void creditCodeAddsItsPointsOnceAndRefusesASecondScan() throws Exception {
		Activity home = home();
		CaptureActivity capture = AppDriver.scan(home, "hbqd2015A02");
		loginFromScan(102, "xiaoming", "123456");
		// The capture screen finishes once the scan is handed on.
		assertTrue(capture.isFinishing());
		Activity success = AppDriver.follow();
		assertTrue(success instanceof SignSuccessActivity);
		assertTrue(AppDriver.texts(success).containsAll(Arrays.asList("10", "学分获取成功！")));
		// xiaoming's points go from 30 to 40 with this code's 10.
		assertEquals(40, user(1).getInt("scores"));
		AppDriver.tap(success, R.id.btnShow);
		assertEquals(MyScoreActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

		// A second scan of the same code is refused, and the total stays at 40.
		AppDriver.scan(home, "hbqd2015A02");
		Activity failed = AppDriver.follow();
		assertTrue(failed instanceof SignFailesActivity);
		assertTrue(AppDriver.texts(failed).contains("您已扫过此二维码，不能重复获取学分"));
		assertEquals(40, user(1).getInt("scores"));

		// A B code deducts points: 40 - 3 = 37.
		AppDriver.scan(home, "hbqd2015B01");
		assertTrue(AppDriver.texts(AppDriver.follow()).containsAll(Arrays.asList("3", "学分扣除成功！")));
		assertEquals(37, user(1).getInt("scores"));
	}

	@Test
	public void placeCodesCheckABoundPassportInAndEveryThirdOpensTheTreasure() throws Exception {
		// lihua logs in before Home opens, so no login screen interrupts the scans.
		AppDriver.login("lihua", "654321");
		Activity home = home();
		AppDriver.scan(home, BIND_PAGE); // her parent is on record, so the passport binds at once
		assertEquals("家庭护照绑定成功", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.follow() instanceof BandSuccessActivity);
		// The current user object itself now carries the binding.
		assertEquals(1, User.getCurrentUser().bindpassport);

		// The first check-in shows 2. A repeat on the same day gets the already-signed message and
		// an unknown code is rejected. A second distinct place shows 1, and the third opens the
		// treasure screen showing 3.
		AppDriver.scan(home, "BYPV0001");
		Activity more = AppDriver.follow();
		assertTrue(more instanceof SignPaviTreasureActivity);
		assertTrue(AppDriver.texts(more).contains("2"));
		AppDriver.scan(home, "BYPV0001");
		Activity again = AppDriver.follow();
		assertTrue(again instanceof SignPaviSuccessActivity);
		assertTrue(AppDriver.texts(again).contains("您今天已在首都博物馆签到过了，明天再来吧"));
		AppDriver.scan(home, "BYPV9999");
		assertTrue(AppDriver.texts(AppDriver.follow()).contains("无效的签到二维码"));
		AppDriver.scan(home, "BYPV0002");
		assertTrue(AppDriver.texts(AppDriver.follow()).contains("1"));

		AppDriver.scan(home, "BYPV0003");
		Activity treasure = AppDriver.follow();
		assertTrue(treasure instanceof TreasureActivity);
		assertTrue(AppDriver.texts(treasure).contains("3"));
		// The treasure screen pops a dialog naming the prize; its see button leads to the winnings
		// list.
		Dialog bonus = ShadowDialog.getLatestDialog();
		assertEquals("博物馆文创书签", ((TextView) bonus.findViewById(R.id.tvBonus)).getText().toString());
		bonus.findViewById(R.id.imgSee).performClick();
		assertEquals(MyWinActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void anUnboundUserIsSentToBindThePassport() throws Exception {
		Activity home = home();
		// xiaoming has no passport bound, so after login the check-in is refused with the unbound
		// message.
		AppDriver.scan(home, "BYPV0001");
		loginFromScan(103, "xiaoming", "123456");
		assertTrue(AppDriver.texts(AppDriver.follow()).contains("您还未绑定家庭护照，无法签到"));

		// A second scan, now logged in, reaches the failure screen, whose button opens the bind
		// screen.
		AppDriver.scan(home, "BYPV0001");
		Activity failed = AppDriver.follow();
		assertTrue(failed instanceof SignFailesActivity);
		assertTrue(AppDriver.texts(failed).contains("立即绑定"));
		AppDriver.tap(failed, R.id.btnScan);
		assertEquals(BandPassPortActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void theBindPageCodeAddsAParentAndLeadsToTheWechatAccount() throws Exception {
		AppDriver.scan(home(), BIND_PAGE);
		loginFromScan(101, "xiaoming", "123456");
		Activity form = AppDriver.follow();
		assertTrue(form instanceof BandScanActivity);
		// The parent details are filled in once; only the passport code changes between the two
		// submits.
		AppDriver.type(form, R.id.etParentName, "王建国");
		AppDriver.type(form, R.id.etParentPhone, "13900000001");
		AppDriver.type(form, R.id.etParentAddr, "复兴门外大街1号");
		AppDriver.type(form, R.id.etPassport, "BY19999");
		AppDriver.tap(form, R.id.btnSubmit);
		// An unknown passport code keeps the form open and shows an error toast.
		assertEquals("护照编码不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		AppDriver.type(form, R.id.etPassport, "BY10001");
		AppDriver.tap(form, R.id.btnSubmit);
		assertEquals("家庭护照绑定成功", ShadowToast.getTextOfLatestToast());
		// For the typed code BY10001 the current user's passportnum reads P10001, and the parent's
		// name is stored in user 1's passport record on the server.
		assertEquals("P10001", User.getCurrentUser().passportnum);
		assertEquals("王建国", user(1).getJSONObject("passport").getString("parent_name"));

		Activity bound = AppDriver.follow();
		assertTrue(bound instanceof BandSuccessActivity);
		// The chat button on the success screen opens the account screen; its copy button puts the
		// account name on the clipboard.
		AppDriver.tap(bound, R.id.imgChat);
		Activity wechat = AppDriver.follow();
		AppDriver.tap(wechat, R.id.imgCopy);
		ClipboardManager clipboard = (ClipboardManager) wechat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("sample_account", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		AppDriver.tap(wechat, R.id.imgWechat);
		// The outcome of the tap is awaited before the check; with no messaging app installed, the
		// screen only shows a toast.
		AppDriver.await(() -> "您还没有安装微信！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("您还没有安装微信！", ShadowToast.getTextOfLatestToast());

		// After a package with the messaging app's name is installed through the shadow package
		// manager, the same tap finishes the screen and starts that app's launcher activity.
		PackageInfo weixin = new PackageInfo();
		weixin.packageName = "com.tencent.mm";
		weixin.versionName = "8.0";
		shadowOf(wechat.getPackageManager()).installPackage(weixin);
		AppDriver.tap(wechat, R.id.imgWechat);
		AppDriver.await(() -> wechat.isFinishing());
		assertEquals("com.tencent.mm.ui.LauncherUI", AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void aWebLinkOpensInTheBrowserWithOrWithoutItsScheme() throws Exception {
		for (String link : new String[] {"http://www.example.com/museum", "www.example.com/museum"}) {
			AppDriver.scan(home(), link);
			Intent view = AppDriver.nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://www.example.com/museum", view.getDataString());
		}
	}
}
