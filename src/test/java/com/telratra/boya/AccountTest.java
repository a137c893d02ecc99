/*
 * Drives the account screens against a local ApiServer whose data lives in a fresh temporary
 * folder for each test. Results are checked through User.getCurrentUser() and the latest toast.
 * setUp starts the server before each test and tearDown stops it, so every test begins from the
 * server's initial accounts. The tests expect xiaoming (password 123456) and lihua to exist there.
 */
package com.telratra.boya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.telratra.boya.mvc.controller.BigDataActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.controller.RegisterActivity;
import com.telratra.boya.mvc.controller.ResetMyPWDActivity;
import com.telratra.boya.mvc.controller.StartActivity;
import com.telratra.boya.mvc.model.User;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 3, 5, 6 and 7: auto-login at start, login, register, reset password, through the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	private File data;

	@Before
	public void setUp() throws Exception {
		// A new empty folder each time keeps one test's registrations and resets out of the next.
		data = tmp.newFolder();
		server = AppDriver.startServer(data);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void registerLogsInAndTheAccountThenLogsIn() {
		Activity login = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		AppDriver.tap(login, R.id.btn_register);
		Activity register = AppDriver.follow();
		assertTrue(register instanceof RegisterActivity);
		AppDriver.type(register, R.id.regist_account, "abc");
		AppDriver.type(register, R.id.regist_pwd, "secret1");
		AppDriver.type(register, R.id.regist_phone_num, "13912345678");
		AppDriver.type(register, R.id.regist_email, "new@example.com");
		// With the account name abc the server is expected to refuse registration, so nobody is
		// logged in.
		AppDriver.tap(register, R.id.btn_register_right_now);
		assertEquals("", User.getCurrentUser().uname);

		// Only the account name changes; the password, phone and email typed before are kept.
		AppDriver.type(register, R.id.regist_account, "newpupil");
		AppDriver.tap(register, R.id.btn_register_right_now);
		assertEquals("newpupil", User.getCurrentUser().uname);
		assertTrue(register.isFinishing());

		// Logs out by hand, so the login below must succeed with the new account alone.
		User.setCurrentUser(new User());
		AppDriver.login("newpupil", "secret1");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("newpupil", User.getCurrentUser().uname);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() {
		AppDriver.login("xiaoming", "wrong-pwd");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", User.getCurrentUser().uname);
	}

	@Test
	public void storedUserIsLoggedInAtStartAndSeesTheBigDataPage() {
		// Logging in first stores the user, and the start screen then logs that user in again
		// without typing.
		AppDriver.login("xiaoming", "123456");
		assertEquals("xiaoming", User.getCurrentUser().uname);

		assertTrue(AppDriver.launchApp() instanceof StartActivity);
		assertTrue(AppDriver.follow() instanceof BigDataActivity);
		assertEquals("xiaoming", User.getCurrentUser().uname);
	}

	@Test
	public void resetPasswordMailsANewOneThatLogsIn() throws Exception {
		Activity reset = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), ResetMyPWDActivity.class));
		AppDriver.type(reset, R.id.et_user_account, "lihua");
		AppDriver.type(reset, R.id.et_user_email, "lihua@example.com");
		AppDriver.tap(reset, R.id.btnSubmit);
		// The new password is mailed to outbox.txt in the server's folder, and the text after its
		// last space is taken, so an outbox ending in "pw 9xQ2\n" gives 9xQ2.
		String outbox = new String(Files.readAllBytes(new File(data, "outbox.txt").toPath()), StandardCharsets.UTF_8);
		String password = outbox.substring(outbox.lastIndexOf(' ') + 1).trim();

		// The old password is refused once the reset has replaced it.
		AppDriver.login("lihua", "654321");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		AppDriver.login("lihua", password);
		assertEquals("lihua", User.getCurrentUser().uname);
	}
}
