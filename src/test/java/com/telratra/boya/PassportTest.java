/*
 * Robolectric tests for binding a family passport from the More tab's profile row, run against an
 * ApiServer started per test in a temporary folder. send() fills the passport number plus address,
 * postcode and parent fields, then taps the title bar's right button. The first test binds,
 * reopens the same row (which now leads to the edit form), edits the address and logs in again to
 * see the edit kept. The second test picks school category and grade from a list. It then shows
 * that a number already held by another user, or an unknown one, is refused, the form stays open
 * and the user stays unbound.
 */
package com.telratra.boya;

import static com.telratra.boya.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telratra.boya.mvc.controller.BandEditActivity;
import com.telratra.boya.mvc.controller.BandPassPortActivity;
import com.telratra.boya.mvc.model.User;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 27: bind the family passport with the student profile from the More tab, then edit it. */
@RunWith(RobolectricTestRunner.class)
public class PassportTest {
	/**
	 * Each test gets its own data folder, so one test's binding does not carry into the other.
	 */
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

	/** Fills the passport number and the fields the seed users lack, and sends the form. */
	private static void send(Activity bind, String number) {
		// Each call overwrites every field, so send can be called again on the same form with only
		// a new number.
		type(bind, R.id.et_passport_num, number);
		type(bind, R.id.et_student_address, "北京市海淀区学院路1号");
		type(bind, R.id.et_student_postcode, "100080");
		type(bind, R.id.et_parent_name, "王大明");
		type(bind, R.id.et_parent_phone, "13900000001");
		AppDriver.tap(bind, R.id.imgRightBtn);
	}

	@Test
	public void bindingOpensTheEditFormWhoseEditIsKeptForTheNextLogin() {
		AppDriver.login("xiaoming", "123456");
		// The home screen is kept so the same profile row can be tapped again after binding.
		Activity home = AppDriver.moreTab();
		AppDriver.tap(home, R.id.relaPeople);
		Activity bind = AppDriver.follow();
		assertTrue(bind instanceof BandPassPortActivity);
		// The form shows the grade the seed user already has, before anything is typed.
		assertTrue(AppDriver.texts(bind).contains("年级:三年级"));
		send(bind, "BY10001");
		assertEquals("护照绑定成功", ShadowToast.getTextOfLatestToast());
		assertTrue(bind.isFinishing());
		// The test asserts P10001 as the stored passport number, although BY10001 was typed.
		assertEquals("P10001", User.getCurrentUser().passportnum);

		// Now that the user is bound, the same row opens the edit form instead of the binding
		// form.
		AppDriver.tap(home, R.id.relaPeople);
		Activity edit = AppDriver.follow();
		assertTrue(edit instanceof BandEditActivity);
		assertTrue(AppDriver.texts(edit).contains("BY10001"));
		AppDriver.tap(edit, R.id.btnEditStudent);
		type(edit, R.id.et_student_address, "上海市长宁区2号");
		AppDriver.tap(edit, R.id.imgRightBtn);
		assertEquals("个人信息修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.texts(edit).contains("上海市长宁区2号"));

		// A fresh login followed by the same row must show the edited address and the parent name
		// sent at binding, not only the screen's local state.
		AppDriver.login("xiaoming", "123456");
		AppDriver.tap(AppDriver.moreTab(), R.id.relaPeople);
		edit = AppDriver.follow();
		assertTrue(edit instanceof BandEditActivity);
		assertTrue(AppDriver.texts(edit).contains("上海市长宁区2号"));
		assertTrue(AppDriver.texts(edit).contains("王大明"));
	}

	@Test
	public void schoolIsPickedAndANumberHeldByAnotherOrUnknownIsRefused() {
		AppDriver.login("lihua", "654321");
		AppDriver.tap(AppDriver.moreTab(), R.id.relaPeople);
		Activity bind = AppDriver.follow();
		type(bind, R.id.et_student_class, "4");
		type(bind, R.id.et_student_qq, "20002");
		AppDriver.tap(bind, R.id.tvCategory);
		// Both the category and the grade choices are picked from a list with id lvCategory.
		AppDriver.pick(R.id.lvCategory, "初中");
		AppDriver.tap(bind, R.id.tvGrade);
		AppDriver.pick(R.id.lvCategory, "初二");
		send(bind, "P10002");
		assertEquals("护照绑定成功", ShadowToast.getTextOfLatestToast());
		// The picks arrive at the user as the codes "b" and "8".
		assertEquals("b", User.getCurrentUser().schoolType);
		assertEquals("8", User.getCurrentUser().grade);

		AppDriver.login("xiaoming", "123456");
		AppDriver.tap(AppDriver.moreTab(), R.id.relaPeople);
		bind = AppDriver.follow();
		// Both refusals show a toast, keep the form open and leave bindpassport at 0.
		send(bind, "P10002");
		assertEquals("该护照已被其他用户绑定", ShadowToast.getTextOfLatestToast());
		send(bind, "P99999");
		assertEquals("护照编号不存在，请核对后重新输入", ShadowToast.getTextOfLatestToast());
		assertFalse(bind.isFinishing());
		assertEquals(0, User.getCurrentUser().bindpassport);
	}
}
