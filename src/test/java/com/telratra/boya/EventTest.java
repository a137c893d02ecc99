/*
 * Tests an event's detail page, the sign-up form, cancelling, checking in and the photo gallery,
 * each against a new API server. Every test starts on a new default EventBus with a Rows
 * subscriber that records the type-2 ActionEvents the detail page posts when closed. call() goes
 * through the app's own transport as whichever user logged in last, so tests can act for other
 * users while a screen stays open. shiftDays stops the server, moves db.json's seedDay and
 * restarts it, so the seeded events move closer in time. check-in positions come from the shadowed
 * LocationManager.
 */
package com.telratra.boya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telratra.boya.mvc.controller.AppliedActivity;
import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.controller.EventPhotoActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.model.ActionEvent;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.mvc.view.EcoGallery;
import com.telratra.boya.tcpip.Connection_Params;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.Response;
import com.telratra.boya.util.Static;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19-22: an event's page with its applicants, photos and share; sign-up, cancel, check-in. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {
	/**
	 * A new folder per test; shiftDays rewrites db.json in it between server runs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Replaced by shiftDays, so tearDown stops whichever server is current.
	 */
	private ApiServer server;
	private File data;
	/**
	 * Registered on each new bus in setUp and read after a detail page is closed.
	 */
	private final Rows rows = new Rows();

	/** What the events tab hears: ActionEvent 2 updates its row. */
	public static class Rows {
		final List<ActionEvent> changed = new ArrayList<ActionEvent>();

		public void onEventMainThread(ActionEvent action) {
			// Only type 2, the row update the events tab acts on, is kept.
			if (action.getType() == 2) {
				changed.add(action);
			}
		}
	}

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder();
		server = AppDriver.startServer(data);
		// The bus is replaced before registering, so rows sits on the bus the screens of this test
		// will use.
		freshBus();
		EventBus.getDefault().register(rows);
	}

	@After
	public void tearDown() throws Exception {
		freshBus();
		server.stop();
	}

	/** Screens of earlier tests stay subscribed to the static bus; a new bus leaves them behind. */
	private static void freshBus() throws Exception {
		// Clearing the static defaultInstance makes the next EventBus.getDefault() build a new
		// bus.
		java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
	}

	/** A call through the app's own transport, as the logged-in user. */
	private static Jresp call(String method, Object... kv) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Takes alternating keys and values; keys must be Strings, and an odd count throws on kv[i
		// + 1].
		for (int i = 0; i < kv.length; i += 2) {
			params.put((String) kv[i], kv[i + 1]);
		}
		return Connection_Params.post(Static.SERVER_URL, Response.createURL(method, params));
	}

	private static Jresp signUp(int eid) {
		// A fixed applicant for the given event, signed up for session 101.
		return call("active_signUp", "activeid", eid, "name", "同学", "phone", "13800000009", "class", "1", "ac_id", 101);
	}

	private JSONObject db() throws Exception {
		// Reads what the server has written to disk, not its live rows.
		return new JSONObject(new String(Files.readAllBytes(new File(data, "db.json").toPath()), StandardCharsets.UTF_8));
	}

	/** Moves the server's calendar: every date of the seed comes the given days closer. */
	private void shiftDays(int days) throws Exception {
		// Stopped first so the restarted server reads the edited file.
		server.stop();
		JSONObject db = db();
		// Example: 3 days move seedDay back 3 * 86,400,000 = 259,200,000 ms; the 24L keeps this in
		// long arithmetic, as in int 25 days would already overflow.
		db.put("seedDay", db.getLong("seedDay") - days * 24L * 3600 * 1000);
		Files.write(new File(data, "db.json").toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
		server = AppDriver.startServer(data);
	}

	private static Activity openById(int eid) {
		// Opens the detail page by id only, as it opens outside the events list.
		return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
				.putExtra("eventId", eid));
	}

	/** The detail page as the events tab opens it: the row's event and its index. */
	private static Activity openFromList(int eid, int index) {
		// Passes the event built from the server's JSON together with its list index, which comes
		// back in the ActionEvent the page posts.
		return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event",
				Event.getEventFromJsonObj(call("active_activeGet", "id", eid).jsonData.optJSONObject("active")))
				.putExtra("index", index));
	}

	private int credits() throws Exception {
		// Balance of the first users row in db.json.
		return db().getJSONArray("users").getJSONObject(0).getInt("scores");
	}

	/** Join, decline binding a passport, and the sign-up form opens. */
	private static Activity openForm(Activity detail) {
		AppDriver.tap(detail, R.id.img_icon_join);
		// The negative button declines binding a passport, after which the sign-up form starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.settle();
		return AppDriver.follow();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int joinButton(Activity a) {
		// Shows which drawable the join button was made from, which tells its state: join, cancel,
		// full or ended.
		return shadowOf(((ImageView) a.findViewById(R.id.img_icon_join)).getDrawable()).getCreatedFromResId();
	}

	private static void fix(double lat, double lng) {
		// A network fix at the given latitude and longitude, stamped now, becomes the last known
		// location.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	@Test
	public void signingUpChangesStateCountAndTheListRow() throws Exception {
		AppDriver.login("xiaoming", "123456");
		// Opened as if from row 3 of the events list.
		Activity detail = openFromList(1, 3);
		assertEquals(R.drawable.btn_act_join, joinButton(detail));
		Activity applied = openForm(detail);
		assertTrue(applied instanceof AppliedActivity);
		// The form is filled in from the logged-in user's profile.
		assertEquals("王小明 2 13800000001",
				text(applied, R.id.et_name) + " " + text(applied, R.id.et_class) + " " + text(applied, R.id.et_phone));
		AppDriver.tap(applied, R.id.imgRightBtn);
		// Submitting before a session is chosen is refused.
		assertEquals("请选择活动场次", ShadowToast.getTextOfLatestToast());
		AppDriver.tap(applied, R.id.multipleact_txt);
		ListView sessions = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvMultiact);
		// Picks the second session, stored below as ac_id 102.
		shadowOf(sessions).performItemClick(1);
		AppDriver.tap(applied, R.id.imgRightBtn);
		assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
		assertTrue(applied.isFinishing());
		// The detail page shows the new count and the cancel button once the form closes.
		assertEquals("1", text(detail, R.id.tv_join_num));
		assertEquals(R.drawable.btn_act_cancel, joinButton(detail));
		// Closing the detail page posts the row update caught by rows.
		detail.onBackPressed();
		ActionEvent row = rows.changed.get(0);
		assertEquals(3, row.getIndex());
		assertEquals(1, row.getSign());
		assertEquals(1, row.getState());
		JSONArray signups = db().getJSONArray("signups");
		JSONObject added = signups.getJSONObject(signups.length() - 1);
		assertEquals("1 1 102", added.getInt("uid") + " " + added.getInt("eid") + " " + added.getInt("ac_id"));
	}

	@Test
	public void aSignUpWithTheClassLeftEmptyIsSent() throws Exception {
		// A new user with no class on record.
		call("user_register", "uname", "newpupil", "pwd", "secret1", "mail", "n@example.com");
		AppDriver.login("newpupil", "secret1");
		Activity applied = openForm(openById(7));
		AppDriver.type(applied, R.id.et_name, "新同学");
		AppDriver.type(applied, R.id.et_phone, "13800000009");
		AppDriver.type(applied, R.id.et_class, "");
		AppDriver.tap(applied, R.id.imgRightBtn);
		assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
		assertTrue(applied.isFinishing());
		// No dialog is left showing after the sign-up with an empty class.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aFullEventRefuses() throws Exception {
		// 绘本故事会 (event 7) takes two; xiaoming opens its form while both places are free
		AppDriver.login("xiaoming", "123456");
		int before = AppDriver.data(server).getJSONArray("signups").length(); // others' sign-ups, seeded
		// The form is opened while places are still free.
		Activity applied = openForm(openById(7));
		AppDriver.login("lihua", "654321");
		// Two other users fill both places while the form stays open.
		assertEquals(1, signUp(7).response);
		call("user_register", "uname", "newpupil", "pwd", "secret1", "mail", "n@example.com");
		AppDriver.login("newpupil", "secret1");
		assertEquals(1, signUp(7).response);
		AppDriver.login("xiaoming", "123456");
		AppDriver.tap(applied, R.id.imgRightBtn);
		assertEquals("报名人数已满", ShadowToast.getTextOfLatestToast());
		assertFalse(applied.isFinishing());
		// Only the two other users' sign-ups were stored.
		assertEquals(before + 2, db().getJSONArray("signups").length());
		Activity detail = openById(7);
		assertEquals(R.drawable.btn_act_full, joinButton(detail));
		// A full event's join button shows the full image and takes no taps.
		assertFalse(detail.findViewById(R.id.img_icon_join).isClickable());
	}

	@Test
	public void aGiftCouponIsOfferedOnceAfterSigningUp() throws Exception {
		shiftDays(3); // 航模制作工作坊 (event 4, with a coupon) now takes sign-ups
		AppDriver.login("xiaoming", "123456");
		AppDriver.tap(openForm(openById(4)), R.id.imgRightBtn);
		// Submitting shows the gift offer dialog with its get-coupon image.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertNotNull(offer.findViewById(R.id.imgGetCard));
		// The server then reports the user's coupons as not empty.
		assertFalse(call("Coupon_isEmpty").jsonData.optJSONObject("data").optBoolean("result"));
	}

	@Test
	public void cancelRestoresTheCountTheButtonAndTheCredits() throws Exception {
		shiftDays(3); // 地球科学讲座 (event 9, 5 credits) now takes sign-ups
		AppDriver.login("xiaoming", "123456");
		// Signing up costs 5 credits, leaving 25 of the 30.
		assertEquals("报名成功，已扣除5学分", signUp(9).message);
		assertEquals(25, credits());
		Activity detail = openFromList(9, 0);
		assertEquals(R.drawable.btn_act_cancel, joinButton(detail));
		AppDriver.tap(detail, R.id.img_icon_join);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog names the refund.
		assertTrue(shadowOf(confirm).getMessage().toString().contains("退还5学分"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the cancel request and the page update run before checking.
		AppDriver.settle();
		assertEquals("已取消报名，退还5学分", ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(detail, R.id.tv_join_num));
		assertEquals(R.drawable.btn_act_join, joinButton(detail));
		// The refund brings the balance back to 30.
		assertEquals(30, credits());
		detail.onBackPressed();
		ActionEvent row = rows.changed.get(0);
		// The row update marks a cancel, with the sign flag cleared and state 2.
		assertTrue(row.isFlagCancel());
		assertEquals(0, row.getSign());
		assertEquals(2, row.getState());
	}

	@Test
	public void checkInAwayFromTheEventIsRefused() throws Exception {
		AppDriver.login("xiaoming", "123456");
		signUp(1);
		Activity detail = openById(1);
		// A fix far from the event is refused with a distance message.
		fix(39.80, 116.20);
		AppDriver.tap(detail, R.id.imgSign);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您距离活动地点"));
		// Near the event, check-in is refused while the event has not begun.
		fix(39.906, 116.342);
		AppDriver.tap(detail, R.id.imgSign);
		assertEquals("活动尚未开始，请在活动开始后签到", ShadowToast.getTextOfLatestToast());
		// 博物馆奇妙夜 runs from 9:00 on day 3 to 17:00 on day 4: move the calendar into it
		shiftDays(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 17 ? 4 : 3);
		AppDriver.tap(detail, R.id.imgSign);
		// The second check-in on the same event is refused as a repeat.
		assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
		AppDriver.tap(detail, R.id.imgSign);
		assertEquals("您已签到过了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theDetailShowsApplicantsAndSharesAfterALogin() throws Exception {
		AppDriver.login("lihua", "654321");
		signUp(1);
		// An empty User stands for no one logged in.
		User.setCurrentUser(new User());
		Activity detail = openById(1);
		assertEquals("博物馆奇妙夜", text(detail, R.id.tv_event_title));
		// The date text runs to two lines.
		assertEquals(2, text(detail, R.id.tv_event_date).trim().split("\n").length);
		AppDriver.tap(detail, R.id.imgPerson);
		// The applicant list shows the user who signed up above.
		assertTrue(AppDriver.texts(detail).contains("李华"));
		AppDriver.tap(detail, R.id.imgRightBtn);
		Activity login = AppDriver.follow();
		assertTrue(login instanceof LoginActivity);
		AppDriver.type(login, R.id.et_login_name, "xiaoming");
		AppDriver.type(login, R.id.et_login_pwd, "123456");
		AppDriver.tap(login, R.id.btn_login);
		// After logging in through the login screen, the same share button now shares.
		AppDriver.tap(detail, R.id.imgRightBtn);
		// The started intent is a chooser, and EXTRA_INTENT holds the share intent itself.
		Intent share = AppDriver.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/share/event/1"));
		assertEquals("博物馆奇妙夜", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void theGalleryOpensThePhotoViewerAtTheTappedPhoto() {
		Activity detail = openById(12); // 当代艺术导览 has ended; twelve photos were taken
		assertEquals(R.drawable.btn_act_end, joinButton(detail));
		EcoGallery gallery = (EcoGallery) detail.findViewById(R.id.gallery);
		// The first page shows ten of the twelve photos.
		assertEquals(10, gallery.getCount());
		// the gallery centres the sixth photo; tap the one on its left
		View centre = null;
		for (int i = 0; i < gallery.getChildCount(); i++) {
			View child = gallery.getChildAt(i);
			// Keeps the child spanning the gallery's horizontal middle; if more than one does, the
			// last one wins.
			if (child.getLeft() <= gallery.getWidth() / 2 && child.getRight() >= gallery.getWidth() / 2) {
				centre = child;
			}
		}
		// A point 30 px left of the centred photo, at its mid height, which lands on its left
		// neighbour.
		float x = centre.getLeft() - 30, y = centre.getTop() + centre.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a tap.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Activity viewer = AppDriver.follow();
		assertTrue(viewer instanceof EventPhotoActivity);
		// The viewer opens on the fifth of ten photos, pager item 4 counting from 0.
		assertEquals("5/10", text(viewer, R.id.tvMainTitle));
		assertEquals(4, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
		// reaching the last photo loads the next page
		gallery.setSelection(9);
		AppDriver.settle();
		assertEquals(12, gallery.getCount());
	}
}
