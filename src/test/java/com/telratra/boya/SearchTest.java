/*
 * Robolectric tests for the search screen reached from Home's search box and the top-ten list
 * reached from its banner. search types a word and sends an Enter key down and up. It then hands
 * back a cancelled result for any screen it opened, as if the user came back. The history test
 * traces one list through moves to the top, the cap of fifteen, survival across a new search
 * screen, and clearing. The other tests check what a keyword matches, and how the top ten is
 * ranked after the test rewrites the server's check-ins and comments.
 */
package com.telratra.boya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.boya.mvc.controller.EventSearchListActivity;
import com.telratra.boya.mvc.controller.PavilionSearchListActivity;
import com.telratra.boya.mvc.controller.SearchPavilionEventActivity;
import com.telratra.boya.mvc.controller.TopTenPaviActivity;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.Pavilion;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 9 and 11: keyword search with its history, from the home search box; the top ten from the home banner. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer(tmp.newFolder());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Types the word and presses Enter; returns the intent of the result screen it opened, or null. */
	private static Intent search(Activity screen, String word) {
		AppDriver.type(screen, R.id.searchcontent, word);
		TextView box = (TextView) screen.findViewById(R.id.searchcontent);
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Intent opened = AppDriver.nextStarted();
		// Delivers the result the search screen gets when a user backs out of the result list.
		if (opened != null) { // back from the result screen
			shadowOf(screen).receiveResult(opened, Activity.RESULT_CANCELED, null);
		}
		return opened;
	}

	private static List<Object> history(Activity screen) {
		return AppDriver.rowItems((ListView) screen.findViewById(R.id.searchhistory));
	}

	private static Activity searchScreen(Activity home) {
		AppDriver.tap(home, R.id.frameSearch);
		return AppDriver.follow();
	}

	private static void pickType(Activity screen, int id) {
		AppDriver.tap(screen, R.id.searchtype_layout);
		// The type picker is a popup window, so its rows are found through the latest popup and
		// not through the activity.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id)
				.performClick();
	}

	@Test
	public void searchOpensTheChosenListAndHistoryKeepsLatestFirstUpToFifteenAndClears() {
		Activity home = AppDriver.home();
		Activity screen = searchScreen(home);
		assertTrue(screen instanceof SearchPavilionEventActivity);
		// Events is the search type chosen at first.
		assertEquals("活动", ((TextView) screen.findViewById(R.id.searchtype)).getText().toString());
		// Spaces around and inside the word are removed, so " 博物 馆 " is searched as 博物馆.
		Intent events = search(screen, " 博物 馆 ");
		assertEquals(EventSearchListActivity.class.getName(), events.getComponent().getClassName());
		assertEquals("博物馆", events.getStringExtra("searchWord"));
		// A blank word opens nothing.
		assertEquals(null, search(screen, "   "));

		pickType(screen, R.id.window_pavilion_layout);
		assertEquals("场馆", ((TextView) screen.findViewById(R.id.searchtype)).getText().toString());
		Intent places = search(screen, "科技");
		assertEquals(PavilionSearchListActivity.class.getName(), places.getComponent().getClassName());
		assertEquals("科技", places.getStringExtra("searchWord"));
		search(screen, "图书");
		assertEquals(Arrays.asList("图书", "科技", "博物馆"), history(screen));

		// a word of the history is searched again and moves to the top
		ListView list = (ListView) screen.findViewById(R.id.searchhistory);
		// Position 3 yields the third word, 博物馆, so list positions sit one above word indexes.
		list.performItemClick(null, 3, 3);
		Intent again = AppDriver.nextStarted();
		assertEquals("博物馆", again.getStringExtra("searchWord"));
		shadowOf(screen).receiveResult(again, Activity.RESULT_CANCELED, null);
		// After 博物馆 moved to the top, the list read 博物馆, 图书, 科技; searching 科技 moves it up again.
		search(screen, "科技");
		assertEquals(Arrays.asList("科技", "博物馆", "图书"), history(screen));

		// Thirteen new words on top of three make sixteen, one over the cap. The oldest, 图书, falls
		// off, leaving 科技 and 博物馆 at indexes 13 and 14.
		for (int i = 1; i <= 13; i++) {
			search(screen, "词" + i);
		}
		List<Object> kept = history(screen);
		assertEquals(15, kept.size());
		assertEquals(Arrays.asList("词13", "科技", "博物馆"), Arrays.asList(kept.get(0), kept.get(13), kept.get(14)));
		// picking a word of a full history keeps the other fourteen (the oldest, 图书, is gone)
		list.performItemClick(null, 14, 14);
		// Position 14 is index 13, which is 科技; the expected list is rebuilt by moving it to the
		// front.
		shadowOf(screen).receiveResult(AppDriver.nextStarted(), Activity.RESULT_CANCELED, null);
		kept.remove("科技");
		kept.add(0, "科技");
		assertEquals(kept, history(screen));

		// the history survives the screen and is cleared after confirming
		screen = searchScreen(home);
		// A new search screen reads the same list, so the history is stored beyond the activity.
		assertEquals(kept, history(screen));
		AppDriver.tap(screen, R.id.clearsearchhistory);
		// Clearing happens only after the dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertEquals(0, history(screen).size());
		assertEquals(0, history(searchScreen(home)).size());
	}

	/**
	 * Rows of either list are Pavilion or Event; any other row type fails the cast.
	 */
	private static List<String> names(Activity screen, int listId) {
		List<String> names = new ArrayList<String>();
		for (Object row : AppDriver.rowItems(((PullToRefreshListView) screen.findViewById(listId)).getRefreshableView())) {
			names.add(row instanceof Pavilion ? ((Pavilion) row).getPname() : ((Event) row).getTitle());
		}
		return names;
	}

	@Test
	public void aKeywordFindsOnlyTheMatchingPlacesAndEvents() {
		Activity screen = searchScreen(AppDriver.home());
		pickType(screen, R.id.window_pavilion_layout);
		Activity places = AppDriver.launch(search(screen, "科技"));
		// Only the two places with 科技 in the name come back, in this order.
		assertEquals(Arrays.asList("中国科技馆", "航空科技馆"), names(places, R.id.pavilion_pull_to_refresh_listview));

		pickType(screen, R.id.window_event_layout);
		Activity events = AppDriver.launch(search(screen, "绘"));
		List<String> found = names(events, R.id.event_pull_to_refresh_listview);
		assertEquals(2, found.size());
		// The order of events is left unchecked; only the two matches are required.
		assertTrue(found.containsAll(Arrays.asList("亲子绘画大赛", "绘本故事会")));

		Activity none = AppDriver.launch(search(screen, "没有这个词"));
		assertEquals(0, names(none, R.id.event_pull_to_refresh_listview).size());
		// With no match the list is empty and the no-data text shows.
		assertTrue(AppDriver.texts(none).contains("暂无数据"));
	}

	private static List<String> topTen() {
		// Each call launches a fresh Home, so the list reflects the server data as changed so far.
		AppDriver.tap(AppDriver.home(), R.id.linerAdvRecommend);
		Activity top = AppDriver.follow();
		assertTrue(top instanceof TopTenPaviActivity);
		List<String> names = new ArrayList<String>();
		for (Object row : AppDriver.rowItems((ListView) top.findViewById(R.id.lvTopTen))) {
			names.add(((Pavilion) row).getPname());
		}
		return names;
	}

	@Test
	public void topTenRanksByCheckInsThenComments() throws Exception {
		// check-ins (in place of the seeded ones of other users): 自然博物馆 3, 中国科技馆 2, 现代美术馆,
		// 首都图书馆 and 园林博物馆 1 each
		JSONArray signs = new JSONArray();
		// Pids 2 three times, 3 twice, and 5, 7 and 11 once each; putting the array replaces the
		// seeded check-ins.
		for (int pid : new int[] { 2, 2, 2, 3, 3, 5, 7, 11 }) {
			signs.put(new JSONObject().put("uid", 101).put("pid", pid).put("time", 0));
		}
		AppDriver.data(server).put("signs", signs);
		// Places without check-ins fill the rest of the ten after the checked-in ones.
		assertEquals(Arrays.asList("自然博物馆", "中国科技馆", "现代美术馆", "首都图书馆", "园林博物馆", "首都博物馆",
				"航空科技馆", "民俗美术馆", "少儿图书馆", "地质博物馆"), topTen());

		// four more check-ins at 当代艺术中心, one comment at 园林博物馆 (as other users would add)
		JSONObject data = AppDriver.data(server);
		// pid 12 gets four check-ins, more than any other place, and goes first.
		for (int i = 0; i < 4; i++) {
			data.getJSONArray("signs").put(new JSONObject().put("uid", 2).put("pid", 12).put("time", 0));
		}
		// The comments table is created when the seed has none.
		if (!data.has("comments")) {
			data.put("comments", new JSONArray());
		}
		data.getJSONArray("comments").put(new JSONObject().put("pid", 11).put("uid", 2).put("star", 4)
				.put("name", "lihua").put("content", "很好").put("time", "").put("orderid", 1));
		// 园林博物馆 has one check-in, like 现代美术馆 and 首都图书馆, and its one comment lifts it above both,
		// so comments break ties. 地质博物馆 is pushed out of the ten.
		assertEquals(Arrays.asList("当代艺术中心", "自然博物馆", "中国科技馆", "园林博物馆", "现代美术馆", "首都图书馆",
				"首都博物馆", "航空科技馆", "民俗美术馆", "少儿图书馆"), topTen());
	}
}
