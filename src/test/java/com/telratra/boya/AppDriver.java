package com.telratra.boya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.telratra.boya.mvc.controller.HomeActivity;
import com.telratra.boya.mvc.controller.LoginActivity;
import com.telratra.boya.mvc.view.EventFragment;
import com.telratra.boya.mvc.view.FoundFragment;
import com.telratra.boya.mvc.view.PavilionFragment;
import com.telratra.boya.mvc.view.RelevantFragment;
import com.telratra.boya.mvc.view.ScoreFragment;
import com.telratra.boya.util.Static;

import apiserver.ApiServer;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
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
	 * Opens HomeActivity as StartActivity does. Its tab fragments are shared instances that the
	 * previous home clears when it is destroyed; a test's home is never destroyed, so they are
	 * cleared here first.
	 */
	public static Activity home() {
		ScoreFragment.getInstance().clear();
		PavilionFragment.getInstance().clear();
		EventFragment.getInstance().clear();
		RelevantFragment.getInstance().clear();
		FoundFragment.getInstance().clear();
		return launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
	}

	/** The rows of a list's own adapter, without the headers and footers the list adds. */
	public static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getItemAtPosition(i));
		}
		return rows;
	}

	/** The server's data, to add what other users did (through methods of other issues). */
	public static JSONObject data(ApiServer server) throws Exception {
		java.lang.reflect.Field db = apiserver.Store.class.getDeclaredField("db");
		db.setAccessible(true);
		return (JSONObject) db.get(server.store());
	}
}
