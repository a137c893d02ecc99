package com.telratra.boya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telratra.boya.mvc.controller.HomeActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.view.RelevantFragment;
import com.telratra.boya.mvc.view.ScoreFragment;
import com.telratra.boya.util.Static;
import com.telratra.little_zxing.activity.CaptureActivity;

import apiserver.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's screens under Robolectric as the host would: an activity is created from the
 * intent that started it, its server calls run to the end, and the screen it starts is followed.
 */
public final class AppDriver {
	private AppDriver() {
	}

	/** Starts the replacement API server on a free port with its data in dir, and points the app at it. */
	public static ApiServer startServer(File dir) throws Exception {
		ApiServer server = new ApiServer(dir, 0).start();
		Static.SERVER_URL = server.url();
		Static.USER_AGREEMENT_URL = server.store().base;
		Static.LOTTERY_SHARE_URL = server.store().base;
		return server;
	}

	/** Creates, starts and resumes the activity that the intent names, then lets it settle. */
	public static Activity launch(Intent intent) {
		// Server calls run in order on the calling thread, so each screen is complete when settled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		settle();
		return activity;
	}

	/** The launcher's start: the manifest's MAIN activity. */
	public static Activity launchApp() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return launch(intent);
	}

	/** Runs what is due on the main thread, including delayed posts of up to three seconds. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** The next activity that the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the screen that the app started last, or returns null if it started none. */
	public static Activity follow() {
		Intent intent = nextStarted();
		return intent == null ? null : launch(intent);
	}

	/** The texts of the visible text views of the screen, in layout order. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Types into the text field with the given id. */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Taps the view with the given id and lets the screen settle. */
	public static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/** Logs in through LoginActivity as a person would, and returns the login screen. */
	public static Activity login(String uname, String pwd) {
		Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		type(login, R.id.et_login_name, uname);
		type(login, R.id.et_login_pwd, pwd);
		tap(login, R.id.btn_login);
		return login;
	}

	/** Draws the screen into a PNG file. */
	public static void savePng(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the scanner from the scan tile of the home screen and shows it a QR code of text: zxing's
	 * QRCodeWriter draws it into the luminance plane of an NV21 frame at the preview size, which the
	 * shadow camera delivers. Returns the scanner once the decoded text has been handled.
	 */
	public static CaptureActivity scan(Activity home, String text) throws Exception {
		// Silent, so that the scanner plays no beep (the host has no media player).
		((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		tap(home, R.id.imgScanning);
		CaptureActivity capture = (CaptureActivity) follow();
		// The host never creates the preview's surface.
		capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
		Camera camera = ReflectionHelpers.getField(capture.getCameraManager(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height * 3 / 4, size.height * 3 / 4);
		int left = (size.width - qr.getWidth()) / 2;
		int top = (size.height - qr.getHeight()) / 2;
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				boolean dark = x >= left && y >= top && x < left + qr.getWidth() && y < top + qr.getHeight()
						&& qr.get(x - left, y - top);
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// The frame is decoded on the handler's decode thread, which then hands the result to the main thread.
		Handler decoder = ReflectionHelpers.getField(capture.getHandler(), "decodeHandler");
		shadowOf(decoder.getLooper()).idle();
		settle();
		return capture;
	}

	/** Lets the main thread run until done holds, for work that a background thread hands back (at most 10 s). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens home on its More tab (the 4th). */
	public static Activity moreTab() {
		Activity home = home();
		while (nextStarted() != null) {
			// drop what earlier screens started
		}
		home.findViewById(R.id.indicator).findViewWithTag(3).performClick();
		settle();
		return home;
	}

	/** Taps the row showing the text in the list with the given id of the dialog shown last. */
	public static void pick(int listId, String text) {
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(listId);
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
				shadowOf(list).performItemClick(i);
				settle();
				return;
			}
		}
		throw new AssertionError(text + " is not in the list");
	}

	/** Pulls a pull-to-refresh list up from its last row, as a finger would, and lets the screen settle. */
	public static void pullUp(com.handmark.pulltorefresh.library.PullToRefreshListView list) {
		android.widget.ListView rows = list.getRefreshableView();
		rows.setSelection(rows.getCount() - 1 - rows.getFooterViewsCount());
		settle();
		long t = android.os.SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y = list.getHeight() - 1;
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x,
					y - i * list.getHeight() / 10f, 0));
		}
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x, 0, 0));
		settle();
	}

	/** Drops the home tabs' shared fragments and the current user, as HomeActivity's end and a new process would. */
	public static void clearHome() {
		clearTabs();
		com.telratra.boya.mvc.model.User.setCurrentUser(new com.telratra.boya.mvc.model.User());
	}

	/** The adapter that makes a list's own rows (a pull-to-refresh list wraps it to add its headers). */
	public static android.widget.Adapter rows(android.widget.AdapterView<?> list) {
		android.widget.Adapter adapter = list.getAdapter();
		return adapter instanceof android.widget.HeaderViewListAdapter
				? ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The visible texts of a view, such as a row that rows(list).getView(...) made. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	/** Opens the More tab of the home screen afresh (by way of the first tab, so its queries run again). */
	public static void moreTab(Activity home) {
		((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(0).performClick();
		settle();
		((ViewGroup) home.findViewById(R.id.indicator)).getChildAt(3).performClick();
		settle();
	}

	/** Taps a row of the home screen's More tab and launches the screen it starts. */
	public static Activity more(Activity home, int row) {
		moreTab(home);
		tap(home, row);
		return follow();
	}

	/** Logs in and opens a fresh home screen. Destroy it at the end: its tab fragments are shared singletons. */
	public static org.robolectric.android.controller.ActivityController<com.telratra.boya.mvc.controller.HomeActivity> home(
			String uname, String pwd) {
		login(uname, pwd);
		clearTabs();
		org.robolectric.android.controller.ActivityController<com.telratra.boya.mvc.controller.HomeActivity> home = Robolectric
				.buildActivity(com.telratra.boya.mvc.controller.HomeActivity.class).setup();
		settle();
		return home;
	}

	/**
	 * Opens HomeActivity as StartActivity does. Its tab fragments are shared instances that the
	 * previous home clears when it is destroyed; a test's home is never destroyed, so they are
	 * cleared here first.
	 */
	public static Activity home() {
		clearTabs();
		return launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
	}

	/** Clears the tab fragments, shared instances that a home opened before (and never destroyed) still holds. */
	private static void clearTabs() {
		ScoreFragment.getInstance().clear();
		com.telratra.boya.mvc.view.PavilionFragment.getInstance().clear();
		com.telratra.boya.mvc.view.EventFragment.getInstance().clear();
		RelevantFragment.getInstance().clear();
		com.telratra.boya.mvc.view.FoundFragment.getInstance().clear();
	}

	/** The rows of a list's own adapter, without the headers and footers the list adds. */
	public static List<Object> rowItems(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getItemAtPosition(i));
		}
		return rows;
	}

	/** The server's data, to add what other users did. */
	public static org.json.JSONObject data(ApiServer server) throws Exception {
		java.lang.reflect.Field db = apiserver.Store.class.getDeclaredField("db");
		db.setAccessible(true);
		return (org.json.JSONObject) db.get(server.store());
	}
}
