/*
 * Robolectric tests of a place's detail screen and the screens it leads to (comments, check-in,
 * route, quiz, coupon), run against an ApiServer started per test on a temporary data folder.
 * Screens are opened through open(), which records them. tearDown unregisters any recorded object
 * still on the default EventBus, then stops the server. call() posts straight to the server
 * through the app's own request code, to seed data and to check server rules the UI does not
 * reach. db() reads the server's db.json; restart() writes an edited copy back and starts a new
 * server on the same folder. locate() feeds fixes to the shadow LocationManager.
 */
package com.telratra.boya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.boya.mvc.controller.*;
import com.telratra.boya.mvc.model.Action;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.Connection_Params;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.Response;
import com.telratra.boya.util.Static;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12-17: a place's detail, reviews, check-in, route, quiz and coupon, through the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp") // every row of the detail page on screen
public class PlaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	/**
	 * The folder whose db.json db() reads and restart() rewrites.
	 */
	private File data;
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Activities and subscribers this test opened. The default EventBus is a process-wide
	 * instance, so registrations left behind would carry into later tests.
	 */
	private final List<Object> opened = new ArrayList<Object>();

	/** The place list's side of a check-in: the row index the detail page reports. */
	public static class Row {
		int signed = -1;

		public void onEventMainThread(Action action) {
			signed = action.getIndex();
		}
	}

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder();
		server = AppDriver.startServer(data);
		// Each test starts as a guest, a new empty User.
		User.setCurrentUser(new User());
	}

	@After
	public void tearDown() {
		// Only objects still registered are unregistered; screens that were never registered, or
		// that already unregistered, are skipped.
		for (Object o : opened) {
			if (EventBus.getDefault().isRegistered(o)) {
				EventBus.getDefault().unregister(o);
			}
		}
		server.stop();
	}

	private Activity open(Intent intent) {
		Activity a = AppDriver.launch(intent);
		opened.add(a);
		return a;
	}

	private Activity detail(int advId) {
		return open(new Intent(app, PavilionDetailActivity.class).putExtra("advId", advId));
	}

	/** The detail page as a place row of the places tab opens it. */
	private Activity detailFromRow(int pid, int index) {
		// Builds the Pavilion from the server's place_placeGet answer, as the list row would hold
		// it, and passes the row index that check-in later reports back.
		Pavilion p = Pavilion.getPavilionFromJsonObj(call("place_placeGet", "place_id", pid).jsonData.optJSONObject("place"));
		return open(new Intent(app, PavilionDetailActivity.class).putExtra("pavilion", p).putExtra("index", index)
				.putExtra("flagpush", false));
	}

	/** Calls the server as the app does, in the session of the logged-in user. */
	private static Jresp call(String method, Object... kv) {
		Map<String, Object> params = new HashMap<String, Object>();
		// kv alternates key and value. For example, call("place_placeGet", "place_id", 1) gives
		// {place_id=1}. An odd count makes kv[i + 1] throw.
		for (int i = 0; i < kv.length; i += 2) {
			params.put((String) kv[i], kv[i + 1]);
		}
		return Connection_Params.post(Static.SERVER_URL, Response.createURL(method, params));
	}

	private static void locate(double lat, double lng) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The fix is stamped with the current time so it counts as a fresh reading.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
	}

	private JSONObject db() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(data, "db.json").toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * The server is stopped before the file is written, and a new one is started on the same
	 * folder, so it starts from the edited data.
	 */
	private void restart(JSONObject db) throws Exception {
		server.stop();
		Files.write(new File(data, "db.json").toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
		server = AppDriver.startServer(data);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int art(Activity a, int id) {
		// Reports the drawable resource the ImageView was set from, for comparison with R.drawable
		// ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The route screen is started from a thread that lists the installed apps. */
	private static Intent waitForStart() throws InterruptedException {
		// At most 100 rounds of settle, check and a 20 ms sleep, so about two seconds, before
		// failing.
		for (int i = 0; i < 100; i++) {
			AppDriver.settle();
			Intent next = AppDriver.nextStarted();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("nothing started");
	}

	/** A finger pulling the list up from its end. */
	private static void pullUp(android.view.View list) {
		long t = android.os.SystemClock.uptimeMillis();
		// Starts at the horizontal centre, 20 px above the bottom. Ten moves go 60 px up each, and
		// the release comes 600 px up at t + 120 ms.
		float x = list.getWidth() / 2f, y = list.getHeight() - 20;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 60 * i, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 600, 0));
		AppDriver.settle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // for line counts
	public void detailByIdShowsThePlaceAndOpensPhoneAndEvent() throws Exception {
		JSONObject db = db();
		JSONObject place = db.getJSONArray("places").getJSONObject(0);
		// new char[40] is forty NUL characters, each replaced by the content, so the text is
		// repeated 40 times, enough to run past five lines.
		place.put("content", new String(new char[40]).replace("\0", place.getString("content")));
		restart(db);
		Activity detail = detail(1);
		assertTrue(AppDriver.texts(detail).containsAll(java.util.Arrays.asList("首都博物馆", "复兴门外大街16号", "博物馆奇妙夜", "首都博物馆文创9折券")));
		TextView desc = (TextView) detail.findViewById(R.id.tv_pavilion_detail_des_content);
		// The description first shows collapsed to five lines; imgMore expands it.
		assertEquals(5, desc.getLineCount());
		AppDriver.tap(detail, R.id.imgMore);
		assertTrue(desc.getLineCount() > 5);
		AppDriver.tap(detail, R.id.linearPhone);
		Intent dial = AppDriver.nextStarted();
		// Action and data are joined into one string so a single assertion checks both.
		assertEquals(Intent.ACTION_DIAL + " tel:010-60001001", dial.getAction() + " " + dial.getDataString());
		AppDriver.tap(detail, R.id.llActivesAll);
		Intent event = AppDriver.nextStarted();
		assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
		assertEquals(1, event.getIntExtra("eventId", 0));

		// An id with no place must end with the toast that the place does not exist.
		detail(99);
		assertEquals("场馆不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reviewAppearsFirstInTheCommentList() {
		AppDriver.login("lihua", "654321");
		// lihua's review is written straight through the server and must answer 1, before the
		// guest opens the page.
		assertEquals(1, call("place_addComment", "placeid", 1, "content", "第一条评论，场馆很大很漂亮", "v", 3).response);
		User.setCurrentUser(new User()); // a guest who logs in to write
		Activity detail = detailFromRow(1, 0);
		AppDriver.tap(detail, R.id.imgRightBtn);
		Activity login = open(AppDriver.nextStarted());
		assertEquals(108, login.getIntent().getIntExtra("loginType", 0));
		AppDriver.type(login, R.id.et_login_name, "xiaoming");
		AppDriver.type(login, R.id.et_login_pwd, "123456");
		AppDriver.tap(login, R.id.btn_login);
		// After logging in from the detail page, the page shows the newest review, which is
		// lihua's.
		assertEquals("第一条评论，场馆很大很漂亮", text(detail, R.id.tv_pavilion_detail_comment_content));
		AppDriver.tap(detail, R.id.imgRightBtn);
		Intent write = AppDriver.nextStarted();
		Activity comment = open(write);
		AppDriver.type(comment, R.id.et_comment_content, "太 短 了");
		AppDriver.tap(comment, R.id.imgRightBtn);
		assertEquals(app.getString(R.string.comment_tooshort), ShadowToast.getTextOfLatestToast());
		AppDriver.type(comment, R.id.et_comment_content, "展品丰富讲解细致，孩子很喜欢");
		((RatingBar) comment.findViewById(R.id.ratingBar)).setRating(4);
		AppDriver.tap(comment, R.id.imgRightBtn);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertTrue(comment.isFinishing());
		// The two screens were launched apart, so the comment screen's result code and intent are
		// handed to the detail screen by hand.
		shadowOf(detail).receiveResult(write, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		AppDriver.settle();
		assertEquals("展品丰富讲解细致，孩子很喜欢", text(detail, R.id.tv_pavilion_detail_comment_content));
		assertEquals("Android", text(detail, R.id.tvClientFrom));

		// the fresh load brings a whole page, the older review too, so pulling at the end finds no more
		PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.pavilion_detail_listview);
		pullUp(list);
		assertEquals(app.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
		List<String> texts = AppDriver.texts(detail);
		assertTrue(texts.indexOf("展品丰富讲解细致，孩子很喜欢") < texts.indexOf("第一条评论，场馆很大很漂亮"));

		// the server's rules: 10 characters without spaces, at most 140, 0-5 stars
		assertEquals(101, call("place_addComment", "placeid", 1, "content", "一 二 三 四 五 六 七 八 九", "v", 3).response);
		assertEquals(101, call("place_addComment", "placeid", 1, "content", new String(new char[141]).replace('\0', '好'), "v", 3).response);
		assertEquals(101, call("place_addComment", "placeid", 1, "content", "星级不对的一条评论内容", "v", 6).response);
	}

	@Test
	public void checkInFarFromThePlaceIsRefusedAndAtThePlaceMarksItSigned() throws Exception {
		AppDriver.login("xiaoming", "123456");
		locate(39.906, 116.342);
		// The first fix, near the place, is taken as the home tab would before the detail page
		// opens.
		YibanApp.getInstance().getLocation(1); // a fix, as the home tab takes one
		AppDriver.settle();
		Row row = new Row();
		EventBus.getDefault().register(row);
		opened.add(row);
		// Row index 2 is what Row must receive once the page is left after signing.
		Activity detail = detailFromRow(1, 2);
		AppDriver.tap(detail, R.id.imgSignPavi);
		Activity sign = open(AppDriver.nextStarted());
		AppDriver.type(sign, R.id.et_comment_content, "到此一游，打卡首都博物馆");
		// This fix, some kilometres from the place, is refused. The next one, a few metres away,
		// is accepted.
		locate(39.95, 116.40);
		AppDriver.tap(sign, R.id.imgRightBtn);
		assertEquals("您不在场馆附近，请到场馆内签到", ShadowToast.getTextOfLatestToast());
		assertFalse(sign.isFinishing());

		locate(39.9062, 116.3425);
		AppDriver.tap(sign, R.id.imgRightBtn);
		assertEquals("签到成功，获得5学分", ShadowToast.getTextOfLatestToast());
		assertTrue(sign.isFinishing());
		assertEquals(R.drawable.signed_right, art(detail, R.id.imgSignPavi));
		// Leaving the page sends the row index over EventBus to the registered Row.
		detail.onBackPressed();
		assertEquals(2, row.signed);

		assertEquals(1, call("place_placeGet", "place_id", 1).jsonData.optJSONObject("place").optInt("flagSign"));
		assertEquals("您已在该场馆签到过了", call("Place_newSignWithLocation", "placeid", 1, "latitude", 39.906,
				"longitude", 116.342, "content", "再签一次到看看行不行", "v", "5").message);
		// The first seed user's scores must read 35 after the single accepted check-in.
		assertEquals(35, db().getJSONArray("users").getJSONObject(0).getInt("scores"));
	}

	@Test
	public void routeScreenGetsItsModeAndBothPoints() throws Exception {
		Activity detail = detail(1);
		// The device fix is set only after the page opens, before the bus button is tapped.
		locate(39.90, 116.40);
		AppDriver.tap(detail, R.id.tvBus);
		Intent route = waitForStart();
		assertEquals(RoutePlanActivity.class.getName(), route.getComponent().getClassName());
		// searchType 1 for bus, then the device fix as start and the place's coordinates as end.
		// Doubles print without trailing zeros, so 39.90 shows as 39.9.
		assertEquals("1 39.9,116.4 39.906,116.342", route.getIntExtra("searchType", -1) + " "
				+ route.getDoubleExtra("startla", 0) + "," + route.getDoubleExtra("startlo", 0) + " "
				+ route.getDoubleExtra("endla", 0) + "," + route.getDoubleExtra("endlo", 0));
		assertTrue(text(open(route), R.id.tvDesc).startsWith("公交 约"));

		// with a map app installed the place is shown there instead
		PackageInfo map = new PackageInfo();
		map.packageName = "com.baidu.BaiduMap";
		map.versionName = "1.0";
		map.applicationInfo = new ApplicationInfo();
		map.applicationInfo.packageName = map.packageName;
		shadowOf(app.getPackageManager()).installPackage(map);
		AppDriver.tap(detail, R.id.tvWalk);
		assertEquals("geo:39.906,116.342?q=39.906,116.342", waitForStart().getDataString());
	}

	@Test
	public void quizScoresRightAndWrongAnswers() throws Exception {
		AppDriver.login("xiaoming", "123456");
		Activity detail = detail(1);
		AppDriver.tap(detail, R.id.imageQuest);
		// The latest dialog is the code prompt; the same dialog object is filled again for the
		// second try.
		Dialog code = ShadowDialog.getLatestDialog();
		((TextView) code.findViewById(R.id.et_question)).setText("WRONG");
		code.findViewById(R.id.tv_question).performClick();
		AppDriver.settle();
		assertEquals("答题验证码错误", ShadowToast.getTextOfLatestToast());
		// After the wrong code, the server itself still refuses the paper.
		assertEquals("请先输入答题验证码", call("Knowledge_testPaper", "place_id", 1).message);
		AppDriver.tap(detail, R.id.imageQuest);
		((TextView) code.findViewById(R.id.et_question)).setText("sdbwg");
		code.findViewById(R.id.tv_question).performClick();
		AppDriver.settle();
		Activity quiz = open(AppDriver.nextStarted());

		// Next with nothing chosen only shows the must-answer toast and stays on the question.
		AppDriver.tap(quiz, R.id.btnNext);
		assertEquals(app.getString(R.string.question_valid_answer), ShadowToast.getTextOfLatestToast());
		quiz.getWindow().getDecorView().findViewWithTag("fourlinear1").performClick(); // right: B
		AppDriver.tap(quiz, R.id.btnNext);
		quiz.getWindow().getDecorView().findViewWithTag("twolinear1").performClick(); // wrong: A is right
		AppDriver.tap(quiz, R.id.btnNext);
		AppDriver.type(quiz, R.id.et_question_blanks, " 北京市 "); // one of the accepted answers
		AppDriver.tap(quiz, R.id.btnNext);
		// Two right out of three is 66.7 percent, shown as 67, together with the counts and the
		// high-score image.
		assertEquals("67 正确2题，错误1题", text(quiz, R.id.tv_score) + " " + text(quiz, R.id.tvDetailQuest));
		assertEquals(R.drawable.score_high, art(quiz, R.id.imgScore));

		// the paper carries no answers; a paper is graded only for its place
		assertFalse(call("Knowledge_testPaper", "place_id", 1).jsonData.toString().contains("answer"));
		assertEquals("试卷不存在", call("Knowledge_sub", "place_id", 3, "sjid", "101", "answer", new JSONObject()).message);
	}

	@Test
	public void claimedCouponIsTheUsers() throws Exception {
		// Copied through toString so the list stays fixed even if the server's live data changes
		// later.
		JSONArray before = new JSONArray(AppDriver.data(server).getJSONArray("userCoupons").toString()); // seeded
		AppDriver.tap(detailFromRow(1, 0), R.id.llCouponAll);
		Intent couponOfRow = AppDriver.nextStarted();
		Activity coupon = open(couponOfRow);
		assertTrue(AppDriver.texts(coupon).contains("凭券购买文创产品享9折"));
		AppDriver.tap(coupon, R.id.img_coupon_download);
		Intent toLogin = AppDriver.nextStarted();
		assertEquals(104, toLogin.getIntExtra("loginType", 0));
		Activity login = open(toLogin);
		AppDriver.type(login, R.id.et_login_name, "xiaoming");
		AppDriver.type(login, R.id.et_login_pwd, "123456");
		AppDriver.tap(login, R.id.btn_login);
		assertEquals("领取成功，已放入我的优惠券", ShadowToast.getTextOfLatestToast());
		assertEquals(MyCouponActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		JSONArray after = db().getJSONArray("userCoupons");
		assertEquals(before.length() + 1, after.length());
		// The new record is appended at index before.length, and its markId must differ from every
		// earlier one.
		String markId = after.getJSONObject(before.length()).getString("markId");
		for (int i = 0; i < before.length(); i++) {
			assertFalse(markId.equals(before.getJSONObject(i).getString("markId")));
		}
		// Key order follows the order in which the record was read from db.json. seen false,
		// usedAt 0 and an empty code mark a coupon that has just been claimed.
		assertEquals("{\"markId\":\"" + markId + "\",\"uid\":1,\"couponId\":1,\"seen\":false,\"usedAt\":0,\"code\":\"\"}",
				after.getJSONObject(before.length()).toString());

		// Reopening the same coupon intent as the same user must now be refused.
		AppDriver.tap(open(couponOfRow), R.id.img_coupon_download);
		assertEquals("您已领取过该优惠券", ShadowToast.getTextOfLatestToast());

		// an event's coupon only after signing up for it; expired coupons; stock
		assertEquals("报名该活动后才能领取优惠券", call("coupon_addCoupon", "activeId", 4).message);
		assertEquals("该活动没有优惠券", call("coupon_addCoupon", "activeId", 2).message);
		assertEquals("优惠券不在领取期内", call("coupon_addCoupon", "couponId", 3).message);
		JSONObject db = db();
		// Signs the user with uid 1 up for event 4, so its coupon can be claimed after the
		// restart.
		db.put("signups", new JSONArray("[{uid:1,eid:4,ac_id:0}]"));
		int issued = 0;
		// Counts the coupon 1 records already issued, so that setting stock to this count leaves
		// none.
		for (int i = 0; i < after.length(); i++) {
			issued += after.getJSONObject(i).getInt("couponId") == 1 ? 1 : 0;
		}
		db.getJSONArray("placeCoupons").getJSONObject(0).put("stock", issued); // all of coupon 1 handed out
		restart(db);
		// With the sign-up in place, claiming through event 4 now returns that event's coupon.
		JSONObject claimed = call("coupon_addCoupon", "activeId", 4).jsonData.getJSONObject("data");
		assertEquals("自然博物馆纪念品券", claimed.getString("title"));
		call("user_register", "uname", "newpupil", "pwd", "secret1", "mail", "n@example.com"); // lihua holds one already
		AppDriver.login("newpupil", "secret1");
		assertEquals("优惠券已领完", call("coupon_addCoupon", "couponId", 1).message);
	}
}
