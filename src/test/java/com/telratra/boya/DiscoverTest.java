/*
 * Tests the discover tab, which is home's fifth tab, along with the people-nearby list and a
 * themed route screen, each against a new API server. found() opens home and switches to that tab,
 * and started() taps a tile and reports which screen it would start without launching it. The
 * people test moves users by writing coordinates into the server's rows and adds actions both
 * directly and through the app's own transport. It then compares the list's order and its distance
 * texts with what those positions give.
 */
package com.telratra.boya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.boya.adapter.SocietyAdapter;
import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.controller.PeopleActivity;
import com.telratra.boya.mvc.controller.SendPrivateActivity;
import com.telratra.boya.mvc.controller.SpecialActivity;
import com.telratra.boya.mvc.controller.TopTenPaviActivity;
import com.telratra.boya.mvc.model.Society;
import com.telratra.boya.mvc.view.EventFragment;
import com.telratra.boya.mvc.view.FoundFragment;
import com.telratra.boya.mvc.view.FragmentIndicatior;
import com.telratra.boya.tcpip.Connection_Params;
import com.telratra.boya.tcpip.Response;
import com.telratra.boya.util.Static;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.annotation.GraphicsMode;

/** Job 44: the discover tab of home, people nearby and the themed routes. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
	/**
	 * A new folder per test, so each server starts from the same seed.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server; the people test changes its rows freely.
		server = AppDriver.startServer(tmp.newFolder());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Home, switched to its fifth tab. */
	private static Activity found() {
		Activity home = AppDriver.home();
		((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(4).performClick();
		// Lets the tab switch's fragment work run before the tab's views are looked up.
		AppDriver.settle();
		return home;
	}

	private static String started(Activity home, int tile) {
		AppDriver.tap(home, tile);
		// Reads only the class of the started intent; getComponent is null for an intent with no
		// explicit target, and this line would then throw.
		return AppDriver.nextStarted().getComponent().getClassName();
	}

	@Test
	public void discoverTabOfHomeOpensItsScreensAndItsMoreLeadsToTheEventsTab() {
		Activity home = found();
		// Home keeps each tab's fragment under a tag; the fifth tab's is INDEX_FOUND.
		assertTrue(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("INDEX_FOUND")
				instanceof FoundFragment);
		assertTrue(AppDriver.texts(home).containsAll(Arrays.asList("发现", "身边的人", "场馆排行", "家庭之旅")));
		assertEquals(PeopleActivity.class.getName(), started(home, R.id.linearPeople));
		assertEquals(TopTenPaviActivity.class.getName(), started(home, R.id.linearTopTen));
		AppDriver.tap(home, R.id.linearTeam);
		Intent team = AppDriver.nextStarted();
		assertEquals(SpecialActivity.class.getName(), team.getComponent().getClassName());
		// The family-trip tile opens the route screen with eventType 3; a missing extra would read
		// as 0.
		assertEquals(3, team.getIntExtra("eventType", 0));

		// The more link switches to the events tab: its fragment becomes current, the static
		// indicator index becomes 2 and the discover tab's text turns back to the unselected
		// colour.
		AppDriver.tap(home, R.id.tvEventMsgMore);
		assertTrue(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("INDEX_EVENT")
				instanceof EventFragment);
		assertEquals(2, FragmentIndicatior.mCurIndicator);
		TextView foundTab = (TextView) home.findViewById(R.id.indicator).findViewWithTag("text_tag_4");
		assertEquals(home.getResources().getColor(R.color.navige_unselect), foundTab.getCurrentTextColor());
	}

	private static JSONObject user(ApiServer server, int uid) throws Exception {
		// The live row, so puts on it move the user for the server's next answer.
		return server.store().find("users", "uid", uid);
	}

	private static ListView list(Activity people) {
		// The list rows live in the ListView inside the pull-to-refresh view.
		return ((PullToRefreshListView) people.findViewById(R.id.lvPeople)).getRefreshableView();
	}

	private static List<String> people(Activity screen, int column) {
		List<String> rows = new ArrayList<String>();
		for (Object row : AppDriver.rowItems(list(screen))) {
			// Column 0 gives names; any other value gives the action descriptions.
			rows.add(column == 0 ? ((Society) row).getName() : ((Society) row).getDesc());
		}
		return rows;
	}

	@Test
	public void peopleAreListedNearestToMyLastPositionFirst() throws Exception {
		// a guest has no position: the latest actions come first, without distances
		AppDriver.tap(found(), R.id.linearPeople);
		Activity people = AppDriver.follow();
		// Without a position the list runs by recency, so only the first four names are checked.
		assertEquals(Arrays.asList("zhangwei", "zhaolei", "liuyang", "chenjing"), people(people, 0).subList(0, 4));
		assertEquals("在「自然博物馆」签到", people(people, 1).get(0));

		// xiaoming's last position (as user_location keeps it) is beside chenjing's
		AppDriver.login("xiaoming", "123456");
		// uid 1's coordinates are set straight into the store; the login above is what the next
		// list request is made as.
		user(server, 1).put("longitude", 116.44).put("latitude", 39.87);
		AppDriver.tap(found(), R.id.linearPeople);
		people = AppDriver.follow();
		// With a position, people are ordered nearest first, and each person's actions stay
		// together.
		assertEquals(Arrays.asList("chenjing", "chenjing", "zhangwei", "zhangwei", "zhangwei", "liuyang", "liuyang",
				"zhaolei", "zhaolei", "zhaolei"), people(people, 0));
		// Distances are shown in kilometres with one decimal.
		assertEquals(Arrays.asList("在「首都图书馆」签到 · 距你0.2公里", "在「自然博物馆」签到 · 距你0.2公里"),
				people(people, 1).subList(0, 2));
		assertEquals("报名了活动「剪纸艺术课堂」 · 距你5.7公里", people(people, 1).get(4));

		// lihua and xiaoming move beside zhaolei; xiaoming checks in, lihua signs up in the app: the list
		// follows the positions, lihua's actions (her new one first), without xiaoming's own check-in
		user(server, 2).put("longitude", 116.2).put("latitude", 39.87);
		user(server, 1).put("longitude", 116.19).put("latitude", 39.868);
		// A check-in row for uid 1 is added straight to the store with the current time; it must
		// not appear in uid 1's own list.
		AppDriver.data(server).getJSONArray("signs").put(new JSONObject().put("uid", 1).put("pid", 8)
				.put("time", System.currentTimeMillis()));
		AppDriver.login("lihua", "654321");
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("activeid", 7);
		form.put("name", "李华");
		form.put("phone", "13800000002");
		// The sign-up goes through the app's transport as the logged-in uid 2; 1 means it was
		// accepted.
		assertEquals(1, Connection_Params.post(Static.SERVER_URL, Response.createURL("active_signUp", form)).response);
		// Logs back in as uid 1, whose view of the list is checked.
		AppDriver.login("xiaoming", "123456");
		List<String> expected = new ArrayList<String>(Arrays.asList("zhaolei", "zhaolei", "zhaolei"));
		// One expected row per uid 2 row in signs and signups, seeded ones included, so the
		// expected count follows the seed.
		for (String table : new String[] { "signs", "signups" }) { // lihua's, seeded too
			JSONArray rows = AppDriver.data(server).getJSONArray(table);
			for (int i = 0; i < rows.length(); i++) {
				if (rows.getJSONObject(i).getInt("uid") == 2) {
					expected.add("lihua");
				}
			}
		}
		// The next person after uid 2's rows.
		expected.add("zhangwei");
		AppDriver.tap(found(), R.id.linearPeople);
		people = AppDriver.follow();
		assertEquals(expected, people(people, 0).subList(0, expected.size()));
		// Index 3 is the first of uid 2's rows, her new sign-up, 0.9 km away.
		assertEquals("报名了活动「绘本故事会」 · 距你0.9公里", people(people, 1).get(3));
		assertFalse(people(people, 0).contains("xiaoming"));

		// a row's message goes to its person, its link to the event or place
		ListView list = list(people);
		// The pull-to-refresh list wraps its adapter with headers, so it is unwrapped to reach the
		// SocietyAdapter.
		SocietyAdapter adapter = (SocietyAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// A row built with no convertView still carries the click listeners that start screens.
		adapter.getView(0, null, list).findViewById(R.id.linearMsg).performClick();
		Intent message = AppDriver.nextStarted();
		assertEquals(SendPrivateActivity.class.getName(), message.getComponent().getClassName());
		assertEquals("zhaolei", message.getStringExtra("replyname"));
		// indexOf gives -1 if the text is missing, and getView below would then fail.
		int signup = people(people, 1).indexOf("报名了活动「当代艺术导览」 · 距你18.5公里");
		adapter.getView(signup, null, list).findViewById(R.id.linearActivity).performClick();
		Intent event = AppDriver.nextStarted();
		assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
		// The sign-up row's link opens the event it refers to, here event 12.
		assertEquals(12, event.getIntExtra("eventId", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // for line counts
	public void aThemedRouteShowsItsDaysAndTheStepsOfTheDayPicked() {
		AppDriver.tap(found(), R.id.linearAround);
		Activity route = AppDriver.follow();
		assertTrue(route instanceof SpecialActivity);
		assertTrue(AppDriver.texts(route).contains("校园之旅"));
		TextView desc = (TextView) route.findViewById(R.id.tvDesc);
		// The description starts folded to three lines with the more icon showing; a tap unfolds
		// it.
		assertEquals(3, desc.getLineCount());
		assertEquals(View.VISIBLE, route.findViewById(R.id.imgMore).getVisibility());
		AppDriver.tap(route, R.id.imgMore);
		assertTrue(desc.getLineCount() > 3);
		ViewGroup days = (ViewGroup) route.findViewById(R.id.linearDay);
		// Six day tabs tagged 0 to 5, with tag 5 labelled as day 6.
		assertEquals(6, days.getChildCount());
		assertEquals("第6天", ((TextView) days.findViewWithTag(5)).getText().toString());
		ViewGroup steps = (ViewGroup) route.findViewById(R.id.linearContent);
		// Before any day is tapped the step list holds one child.
		assertEquals(1, steps.getChildCount());

		days.findViewWithTag(2).performClick();
		// The day tagged 2 lists three steps.
		assertEquals(3, steps.getChildCount());
		View second = steps.getChildAt(1);
		assertEquals("2", ((TextView) second.findViewById(R.id.tvStat)).getText().toString());
		assertEquals("第2站", ((TextView) second.findViewById(R.id.tvStepTitle)).getText().toString());
		// A step's web content stays hidden until its open icon is tapped.
		assertEquals(View.GONE, second.findViewById(R.id.webStep).getVisibility());
		second.findViewById(R.id.imgOpen).performClick();
		assertEquals(View.VISIBLE, second.findViewById(R.id.webStep).getVisibility());
	}
}
