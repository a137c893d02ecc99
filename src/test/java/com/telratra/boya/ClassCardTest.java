/*
 * Drives the class-card screens against a new API server for each test, then reads back the files
 * that server writes to its data folder. db.json gives the latest captcha code and the stored
 * users, and outbox.txt gives the SMS messages sent. Each test logs in, opens the card entry from
 * the more tab and fills the bind form through fill, which types the captcha before asking for the
 * SMS code. The first test checks that nothing is sent or bound on bad codes. The second reads the
 * real code from the outbox, binds, changes the class and decodes the QR image with ZXing to check
 * what it holds.
 */
package com.telratra.boya;

import static com.telratra.boya.AppDriver.tap;
import static com.telratra.boya.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telratra.boya.mvc.controller.MyQrcodeActivity;
import com.telratra.boya.mvc.controller.MyStudycardActivity;
import com.telratra.boya.mvc.controller.MycardEditActivity;
import com.telratra.boya.mvc.model.User;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowToast;

/** Jobs 35 and 36: bind a class card with the image captcha and an SMS code, then view it, change its class and show its QR code. */
@RunWith(RobolectricTestRunner.class)
public class ClassCardTest {
	/**
	 * A new empty folder per test, so each server starts from its own data and no test sees
	 * another's captchas or outbox.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	/**
	 * The server's data folder, set in setUp and read back through read.
	 */
	private File data;

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder();
		// Started before any screen is opened, because the login in each test already calls it.
		server = AppDriver.startServer(data);
	}

	@After
	public void tearDown() {
		// Stopped after each test so the next test's server can start on its own folder.
		server.stop();
	}

	private String read(String file) throws Exception {
		File f = new File(data, file);
		// A file the server has not written yet reads as "", which is why the outbox compares
		// equal to "" before any SMS has been sent.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** The code drawn in the captcha image shown last, as the server keeps it. */
	private String captcha() throws Exception {
		// The last row of captchas is the one issued most recently; if db.json is missing, read
		// gives "" and this JSONObject constructor throws.
		JSONArray rows = new JSONObject(read("db.json")).getJSONArray("captchas");
		return rows.getJSONObject(rows.length() - 1).getString("code");
	}

	/** Fills the card form with the SMS code for the phone, having asked for one with the captcha typed. */
	private void fill(Activity form, String captcha, String sms) {
		type(form, R.id.etName, "王小明");
		type(form, R.id.etPass, "110101200801010011");
		type(form, R.id.etStudy, "20150301");
		// The class is not typed: tapping the row opens a list and pick chooses the item with the
		// given text.
		tap(form, R.id.relaClass);
		AppDriver.pick(R.id.lvClass, "5");
		type(form, R.id.etphonenum, "13800000001");
		// The captcha must be in its field before the send tap below, since that tap is what
		// checks it and, if it matches, sends the SMS.
		type(form, R.id.imgverifycode, captcha);
		tap(form, R.id.get_verifycode_tv);
		// Typed last, so passing "" leaves the SMS field empty for a later step.
		type(form, R.id.etValidate, sms);
	}

	private Activity openCard(String uname, String pwd) {
		// Logs in first so the card entry opens for this user.
		AppDriver.login(uname, pwd);
		tap(AppDriver.moreTab(), R.id.relaQrcard);
		// follow returns the screen the tap started.
		return AppDriver.follow();
	}

	@Test
	public void wrongCaptchaSendsNoSmsAndAWrongSmsCodeBindsNoCard() throws Exception {
		Activity form = openCard("lihua", "654321");
		fill(form, "0000", "");
		// A wrong captcha gives this toast, and the outbox file stays unwritten, so read gives "".
		assertEquals("图形验证码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", read("outbox.txt"));

		fill(form, captcha(), "000000");
		// With the right captcha one message goes out, logged as the phone number, a tab, then the
		// text.
		assertTrue(read("outbox.txt").startsWith("13800000001\t"));
		// Submits with a made-up SMS code.
		tap(form, R.id.imgRightBtn);
		assertTrue(ShadowToast.showedToast("手机验证码错误或已过期"));
		// On a refused code the form stays open and the user's school card stays empty.
		assertFalse(form.isFinishing());
		assertEquals("", User.getCurrentUser().schoolCard);
	}

	@Test
	public void smsCodeFromTheOutboxBindsTheCardWhoseClassChangesAndWhoseQrCodeHoldsIt() throws Exception {
		Activity form = openCard("xiaoming", "123456");
		// This user has no card yet, so the entry opens the bind form rather than the card.
		assertTrue(form instanceof MyStudycardActivity);
		assertNotNull(((BitmapDrawable) ((ImageView) form.findViewById(R.id.imgValidate)).getDrawable()).getBitmap());
		// The captcha is typed in lower case and still accepted, so the check here does not depend
		// on case.
		fill(form, captcha().toLowerCase(), "");
		assertEquals("验证码已发送，请注意查收短信", ShadowToast.getTextOfLatestToast());
		// The send button is disabled once a code has been sent.
		assertFalse(form.findViewById(R.id.get_verifycode_tv).isEnabled());
		String outbox = read("outbox.txt");
		// (?s) lets .* span line breaks, and the group keeps the six digits after the message's
		// code marker; the rest of the outbox is dropped.
		type(form, R.id.etValidate, outbox.replaceAll("(?s).*验证码是 (\\d{6}).*", "$1"));
		tap(form, R.id.imgRightBtn);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());

		Activity home = AppDriver.moreTab();
		tap(home, R.id.relaQrcard);
		Activity card = AppDriver.follow();
		// Once bound, the same entry opens the card's edit screen instead of the form.
		assertTrue(card instanceof MycardEditActivity);
		List<String> texts = AppDriver.texts(card);
		// The class picked as "5" is shown wrapped as "（5）班".
		assertTrue(texts.contains("王小明") && texts.contains("20150301") && texts.contains("（5）班"));
		assertTrue(texts.contains("110101200801010011"));

		tap(card, R.id.imgRightBtn);
		// The first tap on the right button shows the class editor; the second, below, saves.
		assertEquals(android.view.View.VISIBLE, card.findViewById(R.id.linearClassEdit).getVisibility());
		tap(card, R.id.rela_student_class);
		AppDriver.pick(R.id.lvClass, "7");
		tap(card, R.id.imgRightBtn);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("（7）班", ((android.widget.TextView) card.findViewById(R.id.tv_student_class)).getText().toString());
		assertTrue(card.findViewById(R.id.linearClass).isShown());
		// After the save, some value in the server's users rows ends in "#7".
		assertTrue(new JSONObject(read("db.json")).getJSONArray("users").toString().contains("#7\""));

		tap(card, R.id.relaPic);
		Activity qr = AppDriver.follow();
		assertTrue(qr instanceof MyQrcodeActivity);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imgQrcode)).getDrawable()).getBitmap();
		// Copies the bitmap row by row into ARGB ints with a stride of one width, which is the
		// layout RGBLuminanceSource takes.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// The QR code holds a colon-separated label, the student number and the name.
		assertEquals("学籍卡:20150301:王小明",
				new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}
}
