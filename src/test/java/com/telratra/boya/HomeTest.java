/*
 * Robolectric tests that drive HomeActivity and its tabs against a local ApiServer, and that also
 * query that server directly through the app's own transport. Each test starts a fresh server on a
 * new temporary data folder, with AppDriver.clearHome run around it. The helpers tab, pick and
 * AppDriver.tap move the UI, and opened consumes the next started intent and checks which screen
 * it targets. edit rewrites db.json and restarts the server, so it must run before the screen that
 * should see the change is launched. ask and ids reduce replies to bracketed lists of ids or
 * counts that are compared as strings.
 */
package com.telratra.boya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.controller.HomeActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.controller.MyPavilionActivity;
import com.telratra.boya.mvc.controller.PavilionDetailActivity;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.mvc.model.User;
import com.telratra.boya.tcpip.Connection_Params;
import com.telratra.boya.tcpip.Jresp;
import com.telratra.boya.tcpip.Response;
import com.telratra.boya.util.Static;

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
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4, 8, 10, 18 and 41: the home tab, places and events tabs with their filters, log out, the update check. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The folder is new for each test and removed afterwards, so every server starts only from
	 * what AppDriver.startServer puts in it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * edit replaces this instance, so tearDown always stops whichever server is current.
	 */
	private ApiServer server;
	/**
	 * Holds db.json, which edit rewrites, and the files/apk folder that the update test reads
	 * back.
	 */
	private File data;

	@Before
	public void setUp() throws Exception {
		// Runs both before the server starts and after it stops, so no test inherits home state
		// from another.
		AppDriver.clearHome();
		data = tmp.newFolder();
		server = AppDriver.startServer(data);
	}

	@After
	public void tearDown() {
		server.stop();
		AppDriver.clearHome();
	}

	@Test
	public void homeShowsTheMostSignedUpEventsAdsAndTheNearestPlaces() throws Exception {
		// Event 5 gets two signups and event 8 one, so 5 should rank first, and the tap on
		// relaEventOne below must open eventId 5. The edit runs before home() so the restarted
		// server serves these rows.
		edit("signups", "{uid:1,eid:5,ac_id:0}", "{uid:2,eid:5,ac_id:0}", "{uid:2,eid:8,ac_id:0}");
		// The fix is simulated before the activity launches, and the same point is the centre of
		// the radius query in the place list test.
		locate(39.937, 116.336);
		Activity home = home();
		assertEquals("亲子绘画大赛", text(home, R.id.tvEventOne));
		assertEquals("星空观测夜", text(home, R.id.tvEventTwo));
		ViewGroup places = (ViewGroup) home.findViewById(R.id.linearPaviRecom);
		// Only the first and third place rows are checked.
		assertEquals("天文馆", ((TextView) places.getChildAt(0).findViewById(R.id.tv_pavilion_name)).getText().toString());
		assertEquals("地质博物馆", ((TextView) places.getChildAt(2).findViewById(R.id.tv_pavilion_name)).getText().toString());

		AppDriver.tap(home, R.id.relaEventOne);
		assertEquals(5, opened(EventDetailActivity.class).getIntExtra("eventId", 0));
		// The first ad opens event 1, which is a different target from the first ranked event.
		AppDriver.tap(home, R.id.imgAdvOne);
		assertEquals(1, opened(EventDetailActivity.class).getIntExtra("eventId", 0));
	}

	@Test
	public void placesTabPagesOnPullUpAndFiltersByCategory() {
		Activity home = tab(home(), 1);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.pavilion_pull_to_refresh_listview);
		// The first page has 10 rows, and pulling up adds the last 2 of 12, which matches the
		// server paging checked below: last 10 returns places 11 and 12.
		assertEquals(10, rows(list, Pavilion.class).size());
		AppDriver.pullUp(list);
		assertEquals(12, rows(list, Pavilion.class).size());

		AppDriver.tap(home, R.id.linearCategory);
		// Spinner position 1 is the museum category, and the four names match the four ids that
		// type 1 returns from place_placeList.
		pick(home, R.id.category_spinner, 1);
		assertEquals("博物馆", text(home, R.id.tv_category));
		List<String> names = new ArrayList<String>();
		for (Pavilion p : rows(list, Pavilion.class)) {
			names.add(p.getPname());
		}
		assertEquals("[首都博物馆, 自然博物馆, 地质博物馆, 园林博物馆]", names.toString());

		ListView rows = list.getRefreshableView();
		// The position includes the header views, so +2 hits the third data row.
		rows.performItemClick(null, rows.getHeaderViewsCount() + 2, 0);
		assertEquals("地质博物馆", ((Pavilion) opened(PavilionDetailActivity.class).getSerializableExtra("pavilion")).getPname());

		// Going back to tab 0 and tapping imgMore ends on the places list with the coupon
		// category; its 3 rows match type -2 returning [1, 2, 3].
		AppDriver.tap(tab(home, 0), R.id.imgMore);
		assertEquals("优惠券", text(home, R.id.tv_category));
		// The view is looked up again after the tab switch instead of reusing the earlier
		// reference.
		list = (PullToRefreshListView) home.findViewById(R.id.pavilion_pull_to_refresh_listview);
		assertEquals(3, rows(list, Pavilion.class).size());
	}

	@Test
	public void eventsTabFiltersByDate() {
		Activity home = tab(home(), 2);
		PullToRefreshListView list = (PullToRefreshListView) home.findViewById(R.id.event_pull_to_refresh_listview);
		assertEquals(10, rows(list, Event.class).size());
		AppDriver.tap(home, R.id.linearDate);
		// Date spinner position 2 is tomorrow, which leaves one event, eid 2.
		pick(home, R.id.date_spinner, 2);
		assertEquals("明天", text(home, R.id.tv_date));
		List<Event> events = rows(list, Event.class);
		assertEquals(1, events.size());
		assertEquals("恐龙化石探秘", events.get(0).getTitle());

		ListView rows = list.getRefreshableView();
		// The header count alone points at the first data row.
		rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
		assertEquals(2, ((Event) opened(EventDetailActivity.class).getSerializableExtra("event")).getEid());
	}

	@Test
	public void logOutClearsTheUserAndTurnsAutoLoginOn() {
		AppDriver.login("xiaoming", "123456");
		// Auto login is switched off first, so the check after log out proves that log out turned
		// it back on.
		YibanApp.getInstance().getShareAutoLogin().edit().putBoolean(YibanApp.getInstance().AUTO_LOGIN, false).commit();
		Activity home = tab(home(), 3);
		assertEquals("xiaoming", text(home, R.id.tvUserName));
		// While a user is logged in, relaVenus opens MyPavilionActivity with type pavilion; after
		// log out the same tap must open LoginActivity.
		AppDriver.tap(home, R.id.relaVenus);
		assertEquals("pavilion", opened(MyPavilionActivity.class).getStringExtra("type"));

		AppDriver.tap(home, R.id.btnQuit);
		// The positive button confirms log out, and settle lets its work finish before the user
		// state is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertEquals("", User.getCurrentUser().uname);
		assertEquals("", YibanApp.getInstance().getShareUser().getString("uname", ""));
		assertTrue(YibanApp.getInstance().getShareAutoLogin().getBoolean(YibanApp.getInstance().AUTO_LOGIN, false));
		assertEquals(View.GONE, home.findViewById(R.id.btnQuit).getVisibility());
		AppDriver.tap(home, R.id.relaVenus);
		opened(LoginActivity.class);
	}

	@Test
	public void homeOffersTheNewerVersionAndDownloadsIt() throws Exception {
		Activity home = home();
		// Launching home alone must put the update offer up as the latest dialog.
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新 1.1", shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		// After the download, the next started intent is ACTION_VIEW on the saved file, and its
		// bytes must equal the server's apk.
		Intent install = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertArrayEquals(Files.readAllBytes(new File(data, "files/apk/boya-1.1.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// The upgrade check reports constraint 0 for 1.0.9 and 1 for 0.8. It reports new 0 both
		// for 1.1 and for a version written 1.10.
		assertEquals(0, ask("common_upgrade", "version", "1.0.9").getInt("constraint"));
		assertEquals(1, ask("common_upgrade", "version", "0.8").getInt("constraint"));
		assertEquals(0, ask("common_upgrade", "version", "1.1").getInt("new"));
		assertEquals(0, ask("common_upgrade", "version", "1.10").getInt("new"));

		// upgrade holds an object, so edit replaces it instead of appending; with version 1.0 the
		// manual check on tab 3 must report no update.
		edit("upgrade", "{version:'1.0',minVersion:'0.9',file:'apk/boya-1.0.apk',intro:''}");
		AppDriver.tap(tab(home, 3), R.id.relaVersion);
		assertEquals(home.getString(R.string.page_setting_check_version_no_update),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void placeListFiltersByCategoryCouponAreaKeywordAndRadiusAndPagesByOffset() throws Exception {
		// These calls check the server's place filters directly, without the UI.
		assertEquals("[1, 2, 9, 11]", ids(ask("place_placeList", "type", "1", "last", 0, "size", 10), "placeList", "pid"));
		// the coupon of place 5 has expired
		assertEquals("[1, 2, 3]", ids(ask("place_placeList", "type", "-2", "last", 0, "size", 10), "placeList", "pid"));
		assertEquals("[1, 9]", ids(ask("place_placeList", "type", "1", "area", "2", "last", 0, "size", 10), "placeList", "pid"));
		assertEquals("[6, 9]", ids(ask("place_placeList", "keywords", "西四", "last", 0, "size", 10), "placeList", "pid"));
		// The ids are not in ascending order, so this assertion also fixes the order the server
		// returns within the 5 radius around the located point.
		assertEquals("[10, 9, 8, 1, 6]", ids(ask("place_placeList", "area", "0", "distance", "5", "longitude", 116.336,
				"latitude", 39.937, "last", 0, "size", 10), "placeList", "pid"));

		// Paging here is by offset: with 12 places, last 0 gives haveNext 1, and last 10 gives the
		// remaining two with haveNext 0.
		assertEquals(1, ask("place_placeList", "last", 0, "size", 10).getInt("haveNext"));
		JSONObject end = ask("place_placeList", "last", 10, "size", 10);
		assertEquals(0, end.getInt("haveNext"));
		assertEquals("[11, 12]", ids(end, "placeList", "pid"));

		// typeList counts places per type inside area 2, and its fifth entry is the coupon filter,
		// id -2.
		JSONObject filters = ask("place_filterList", "area", "2");
		assertEquals("[2, 1, 1, 1, 1]", ids(filters, "typeList", "count"));
		assertEquals(-2, filters.getJSONArray("typeList").getJSONObject(4).getInt("id"));
		// For type 1 the area counts add up to 1 + 2 + 1 = 4, the same four places that type 1
		// lists.
		assertEquals("[1, 2, 1]", ids(ask("place_filterList", "type", "1"), "areaList", "count"));
	}

	@Test
	public void eventListFiltersByDateAndPagesByCursorWithTheUsersState() throws Exception {
		assertEquals("[2, 8]", ids(ask("active_activeList", "type", "2", "area", "2", "time", "3", "last", 0, "size", 10),
				"activeList", "eid"));
		assertEquals("[1]", ids(ask("active_activeList", "keywords", "博物馆", "last", 0, "size", 10), "activeList", "eid"));
		assertEquals("[9, 6]", ids(ask("active_activeList", "keywords", "西四", "last", 0, "size", 10), "activeList", "eid"));
		assertEquals("[1, 1, 6, 10]", ids(ask("active_filterList"), "timeList", "count"));

		// Events page by cursor: last is the orderid of the previous page's final row, not an
		// offset. Pages of 5 over 12 events give 5, 5 and 2 rows, with haveNext 1, 1 and 0, and
		// assertFalse checks that no eid repeats across pages.
		List<Integer> seen = new ArrayList<Integer>();
		int last = 0;
		for (int page = 0; page < 3; page++) {
			JSONObject reply = ask("active_activeList", "last", last, "size", 5);
			JSONArray rows = reply.getJSONArray("activeList");
			for (int i = 0; i < rows.length(); i++) {
				assertFalse(seen.contains(rows.getJSONObject(i).getInt("eid")));
				seen.add(rows.getJSONObject(i).getInt("eid"));
			}
			last = rows.getJSONObject(rows.length() - 1).getInt("orderid");
			assertEquals(page < 2 ? 1 : 0, reply.getInt("haveNext"));
		}
		assertEquals(12, seen.size());

		// The same event reads state 2 when no user is logged in and 1 after logging in, so state
		// depends on who asks.
		edit("signups", "{uid:1,eid:5,ac_id:0}");
		assertEquals(2, ask("active_activeList", "keywords", "绘画", "last", 0, "size", 10)
				.getJSONArray("activeList").getJSONObject(0).getInt("state"));
		AppDriver.login("xiaoming", "123456");
		assertEquals(1, ask("active_activeList", "keywords", "绘画", "last", 0, "size", 10)
				.getJSONArray("activeList").getJSONObject(0).getInt("state"));
	}

	/** HomeActivity, launched as StartActivity starts it. */
	private static Activity home() {
		// A bare intent with no extras.
		return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
	}

	/**
	 * Tabs are children of R.id.indicator by index. Index 0 is home, 1 places, 2 events, and 3
	 * holds the user name, log out and version check. The same activity is returned so calls can
	 * be chained.
	 */
	private static Activity tab(Activity home, int which) {
		((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(which).performClick();
		AppDriver.settle();
		return home;
	}

	private static void pick(Activity activity, int listId, int position) {
		((ListView) activity.findViewById(listId)).performItemClick(null, position, position);
		AppDriver.settle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Only adapter items of the given type are kept, so header and footer items and null items
	 * (isInstance is false for null) drop out.
	 */
	private static <T> List<T> rows(PullToRefreshListView list, Class<T> type) {
		List<T> rows = new ArrayList<T>();
		ListAdapter adapter = list.getRefreshableView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (type.isInstance(adapter.getItem(i))) {
				rows.add(type.cast(adapter.getItem(i)));
			}
		}
		return rows;
	}

	/**
	 * Each call consumes the next started intent, so screens must be checked in the order they
	 * were started.
	 */
	private static Intent opened(Class<?> screen) {
		Intent intent = AppDriver.nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void locate(double lat, double lng) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
	}

	/** Calls the server through the app's own transport, as the logged-in user if any; the reply must succeed. */
	private static JSONObject ask(String method, Object... params) throws Exception {
		// params alternate key and value, and values keep their own types (Integer, Double,
		// String). An odd count fails at params[i + 1].
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		// The request goes through the app's own Connection_Params, and a response of 1 means
		// success; otherwise the reply's message becomes the assertion text.
		Jresp reply = Connection_Params.post(Static.SERVER_URL, Response.createURL(method, map));
		assertEquals(reply.message, 1, reply.response);
		return reply.jsonData;
	}

	/**
	 * Collects one int field from each object of the named array. For example, pid values 1 and 9
	 * give "[1, 9]".
	 */
	private static String ids(JSONObject data, String list, String key) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < data.getJSONArray(list).length(); i++) {
			ids.add(data.getJSONArray(list).getJSONObject(i).getInt(key));
		}
		return ids.toString();
	}

	/** Adds rows to a table of the server's data (or, for an object, replaces it) and restarts the server on it. */
	private void edit(String key, String... rows) throws Exception {
		// The server is stopped before db.json is rewritten and started again afterwards, so the
		// new instance loads the edited file.
		server.stop();
		File file = new File(data, "db.json");
		JSONObject db = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		for (String row : rows) {
			// For an object key, each row replaces the value and the last one wins. Otherwise rows
			// are appended, and a missing key or a key holding a non-array gets a new empty array
			// first.
			if (db.opt(key) instanceof JSONObject) {
				db.put(key, new JSONObject(row));
			} else {
				db.put(key, db.optJSONArray(key) == null ? new JSONArray() : db.getJSONArray(key));
				db.getJSONArray(key).put(new JSONObject(row));
			}
		}
		Files.write(file.toPath(), db.toString().getBytes(StandardCharsets.UTF_8));
		// Reassigning the field lets tearDown stop this new instance.
		server = AppDriver.startServer(data);
	}
}
