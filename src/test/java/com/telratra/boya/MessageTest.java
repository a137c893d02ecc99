/*
 * Robolectric tests for the system inbox, private messages with their chat threads, and news with
 * its comments, all run against a local ApiServer in a fresh temporary folder. Every test starts
 * with an empty current user, and AppDriver.login switches users partway through to check what the
 * other side sees. The helpers read list rows as their visible texts, tap rows by data index, fire
 * the pull-to-refresh callbacks directly and confirm the latest dialog. Each one ends with
 * AppDriver.settle, so server replies are in the views before anything is asserted.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.boya.mvc.controller.ChatListActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.controller.MessageActivity;
import com.telratra.boya.mvc.controller.MessageDetailActivity;
import com.telratra.boya.mvc.controller.MyPushActivity;
import com.telratra.boya.mvc.controller.SendPrivateActivity;
import com.telratra.boya.mvc.controller.SystemDetailActivity;
import com.telratra.boya.mvc.model.User;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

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

/** Jobs 37-39: system messages, private messages and chat, news and its comments, through the server. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * A new folder per test gives each server its own data.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Resetting the current user stops a login from leaking in from an earlier test.
		User.setCurrentUser(new User());
		server = AppDriver.startServer(tmp.newFolder());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The data rows of a list (header and footer views left out), each as the texts it shows. */
	static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// The loop skips header rows at the start and footer rows at the end. getView with a null
		// convertView builds a fresh view, so each row's texts come from that row alone.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collect(list.getAdapter().getView(i, null, list), texts);
			rows.add(texts);
		}
		return rows;
	}

	static void collect(View view, List<String> texts) {
		// Visibility is checked only on the TextView itself, so a visible TextView inside a hidden
		// parent is still collected.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		// The instanceof test in the loop condition means non-groups run no iterations; the walk
		// is depth-first in child order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	static ListView list(Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** Taps a data row of a pull-to-refresh list. */
	static void click(Activity activity, int id, int row) {
		ListView list = list(activity, id);
		// row counts data rows only, so the header count is added to get the adapter position.
		int pos = row + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		AppDriver.settle();
	}

	/** Pulls a pull-to-refresh list down (refresh) or up (more), as the finger would. */
	@SuppressWarnings("unchecked")
	static void pull(Activity activity, int id, boolean up) throws Exception {
		PullToRefreshListView view = (PullToRefreshListView) activity.findViewById(id);
		// The pull gesture is skipped: the private listener field of PullToRefreshBase is read by
		// reflection and its callback is called directly.
		java.lang.reflect.Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		field.setAccessible(true);
		OnRefreshListener2<ListView> listener = (OnRefreshListener2<ListView>) field.get(view);
		if (up) {
			listener.onPullUpToRefresh(view);
		} else {
			listener.onPullDownToRefresh(view);
		}
		AppDriver.settle();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
	}

	Activity inbox() {
		return AppDriver.launch(new Intent(app, MyPushActivity.class));
	}

	static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A view that is not visible reads as "", so a hidden unread badge compares equal to "".
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}

	@Test
	public void readingASystemMessageLowersTheUnreadCountAndDeletingRemovesIt() {
		AppDriver.login("xiaoming", "123456");
		Activity inbox = inbox();
		// xiaoming has 2 unread of 3 system messages; opening the second row lowers the badge to
		// 1, so that row was unread.
		assertEquals("2", text(inbox, R.id.tvSystemNumSin));
		assertEquals(3, rows(list(inbox, R.id.lvSystemPush)).size());
		click(inbox, R.id.lvSystemPush, 1);
		assertEquals("1", text(inbox, R.id.tvSystemNumSin));

		// follow opens the screen that the tap started.
		Activity detail = AppDriver.follow();
		assertTrue(detail instanceof SystemDetailActivity);
		String read = "您报名的活动将于本周六上午九点开始，请准时到场签到。";
		assertTrue(AppDriver.texts(detail).contains(read));
		AppDriver.tap(detail, R.id.imgRightBtn);
		confirm();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());

		// A fresh inbox reloads from the server, and the deleted text must be gone from it.
		List<List<String>> left = rows(list(inbox(), R.id.lvSystemPush));
		assertEquals(2, left.size());
		assertFalse(left.toString().contains(read));
	}

	@Test
	public void clearingAllRemovesOnlyTheUsersOwnSystemMessages() {
		AppDriver.login("xiaoming", "123456");
		Activity inbox = inbox();
		// On the system list imgClear clears everything; after confirming, the empty view shows,
		// and a reopened inbox still has no rows.
		AppDriver.tap(inbox, R.id.imgClear);
		confirm();
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.linearNoData).getVisibility());
		assertEquals(0, rows(list(inbox(), R.id.lvSystemPush)).size());

		AppDriver.login("lihua", "654321");
		inbox = inbox();
		// lihua's one message survives xiaoming's clear.
		assertEquals("1", text(inbox, R.id.tvSystemNumSin));
		assertEquals(1, rows(list(inbox, R.id.lvSystemPush)).size());
	}

	@Test
	public void aMessageSentToAnotherUserReachesTheirThread() {
		AppDriver.login("xiaoming", "123456");
		Activity inbox = inbox();
		AppDriver.tap(inbox, R.id.linearPrivate);
		// On the private tab the same imgClear button opens the compose screen instead of
		// clearing.
		AppDriver.tap(inbox, R.id.imgClear);
		Activity send = AppDriver.follow();
		assertTrue(send instanceof SendPrivateActivity);
		AppDriver.type(send, R.id.et_sendto, "lihua");
		AppDriver.type(send, R.id.et_send_content, "明天的讲座别忘了带笔记本。");
		AppDriver.tap(send, R.id.imgRightBtn);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());

		AppDriver.login("lihua", "654321");
		inbox = inbox();
		assertEquals("1", text(inbox, R.id.tvPrivateNumSin));
		AppDriver.tap(inbox, R.id.linearPrivate);
		List<String> row = rows(list(inbox, R.id.lvPrivatePush)).get(0);
		assertTrue(row.contains("xiaoming"));
		assertTrue(row.contains("明天的讲座别忘了带笔记本。"));
		click(inbox, R.id.lvPrivatePush, 0);
		Activity chat = AppDriver.follow();
		assertTrue(chat instanceof ChatListActivity);
		List<List<String>> thread = rows(list(chat, R.id.lvChat));
		// The thread already holds 3 messages, so the new one is the fourth, at index 3; after it
		// is viewed, the private badge hides.
		assertEquals(4, thread.size());
		assertTrue(thread.get(3).contains("明天的讲座别忘了带笔记本。"));
		assertEquals("", text(inbox(), R.id.tvPrivateNumSin));
	}

	@Test
	public void anUnknownRecipientIsRefusedAndADeletedThreadGoesOnlyForTheDeleter() {
		AppDriver.login("lihua", "654321");
		Activity send = AppDriver.launch(new Intent(app, SendPrivateActivity.class));
		AppDriver.type(send, R.id.et_sendto, "nobody");
		AppDriver.type(send, R.id.et_send_content, "你好");
		AppDriver.tap(send, R.id.imgRightBtn);
		assertEquals("收件人不存在", ShadowToast.getTextOfLatestToast());
		// A refused send leaves the compose screen open.
		assertFalse(send.isFinishing());

		Activity inbox = inbox();
		AppDriver.tap(inbox, R.id.linearPrivate);
		click(inbox, R.id.lvPrivatePush, 0);
		Activity chat = AppDriver.follow();
		AppDriver.type(chat, R.id.etReply, "好的，门口见！");
		AppDriver.tap(chat, R.id.btnSend);
		// The reply is appended as the fourth row of the thread.
		assertTrue(rows(list(chat, R.id.lvChat)).get(3).contains("好的，门口见！"));
		AppDriver.tap(chat, R.id.imgRightBtn);
		confirm();
		assertTrue(chat.isFinishing());
		inbox = inbox();
		AppDriver.tap(inbox, R.id.linearPrivate);
		// After lihua deletes the thread, her private list is empty, while xiaoming below still
		// sees it with the reply.
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.linearNoData).getVisibility());

		AppDriver.login("xiaoming", "123456");
		inbox = inbox();
		AppDriver.tap(inbox, R.id.linearPrivate);
		assertTrue(rows(list(inbox, R.id.lvPrivatePush)).get(0).contains("好的，门口见！"));
	}

	@Test
	public void aNewsCommentShowsFirstUnderTheArticle() {
		Activity news = AppDriver.launch(new Intent(app, MessageActivity.class));
		assertEquals(10, rows(list(news, R.id.lvMessage)).size());
		click(news, R.id.lvMessage, 0);
		Activity detail = AppDriver.follow();
		assertTrue(detail instanceof MessageDetailActivity);
		assertTrue(AppDriver.texts(detail).contains("科技馆新展“太空探索”开幕"));
		ListView comments = (ListView) detail.findViewById(R.id.lvComment);
		assertEquals(2, rows(comments).size());

		// Without a login, imgRightBtn sends the user to LoginActivity; after login it starts the
		// comment screen, which the test launches itself from that intent.
		AppDriver.tap(detail, R.id.imgRightBtn);
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
		AppDriver.login("lihua", "654321");
		AppDriver.tap(detail, R.id.imgRightBtn);
		Intent write = AppDriver.nextStarted();
		Activity comment = AppDriver.launch(write);
		AppDriver.type(comment, R.id.et_comment_content, "很好看");
		AppDriver.tap(comment, R.id.imgRightBtn);
		// Three characters are refused against the 10 character minimum.
		assertEquals("评论内容不能少于10个字", ShadowToast.getTextOfLatestToast());
		String said = "讲解员讲得很生动，孩子看完还想再去一次。";
		AppDriver.type(comment, R.id.et_comment_content, said);
		AppDriver.tap(comment, R.id.imgRightBtn);
		assertTrue(comment.isFinishing());
		// The comment screen's result is handed back by hand with the intent that started it,
		// after which the new comment must be the first row.
		shadowOf(detail).receiveResult(write, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		assertTrue(rows(comments).get(0).contains(said));

		// Logging out and reopening msgId 1 shows the server's list: 3 comments, with lihua's new
		// one first.
		User.setCurrentUser(new User());
		detail = AppDriver.launch(new Intent(app, MessageDetailActivity.class).putExtra("msgId", 1));
		List<List<String>> listed = rows((ListView) detail.findViewById(R.id.lvComment));
		assertEquals(3, listed.size());
		assertTrue(listed.get(0).contains(said));
		assertTrue(listed.get(0).contains("lihua"));
		assertFalse(((TextView) detail.findViewById(R.id.tvDate)).getText().toString().isEmpty());
		AppDriver.tap(detail, R.id.imgRightBtn);
		assertEquals(LoginActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	@Test
	public void pullingUpPagesInOlderMessagesAndNewsAndPullingDownGoesBackToTheNewest() throws Exception {
		Activity news = AppDriver.launch(new Intent(app, MessageActivity.class));
		// The news has 12 items, so the first pull up reaches all 12 and a second pull up adds
		// none.
		pull(news, R.id.lvMessage, true);
		assertEquals(12, rows(list(news, R.id.lvMessage)).size());
		pull(news, R.id.lvMessage, true);
		assertEquals(12, rows(list(news, R.id.lvMessage)).size());

		AppDriver.login("xiaoming", "123456");
		Intent open = new Intent(app, ChatListActivity.class).putExtra("privateid", 1).putExtra("name", "lihua");
		Activity chat = AppDriver.launch(open);
		// The thread starts with 3 messages, so 9 more make 12.
		for (int i = 1; i <= 9; i++) {
			AppDriver.type(chat, R.id.etReply, "第" + i + "条");
			AppDriver.tap(chat, R.id.btnSend);
		}
		// Relaunching loads the thread fresh: the newest 10 of 12, oldest first and "第9条" last.
		// Pull up restores all 12, and pull down returns to the newest 10.
		chat = AppDriver.launch(open);
		List<List<String>> thread = rows(list(chat, R.id.lvChat));
		assertEquals(10, thread.size());
		assertTrue(thread.get(0).contains("上午九点在门口见。"));
		assertTrue(thread.get(9).contains("第9条"));
		pull(chat, R.id.lvChat, true);
		thread = rows(list(chat, R.id.lvChat));
		assertEquals(12, thread.size());
		assertTrue(thread.get(0).contains("小明，周末一起去科技馆吗？"));
		pull(chat, R.id.lvChat, false);
		thread = rows(list(chat, R.id.lvChat));
		assertEquals(10, thread.size());
		assertTrue(thread.get(9).contains("第9条"));
	}
}
