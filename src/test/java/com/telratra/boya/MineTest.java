/*
 * Robolectric tests that drive the app's "mine" screens against a local ApiServer, which setUp
 * starts on a fresh temporary folder for each test. The first two tests log in through home(),
 * which keeps the home screen's controller so tearDown can destroy it before stopping the server;
 * the third logs in directly and launches the upload screen itself. The photo test first edits the
 * server's data so the user has no photos for the event. It then answers the gallery pick with a
 * generated JPEG through a faked content cursor, uploads it and checks that the served thumbnail
 * equals the stored file. Finally it deletes the photo and expects a 404.
 */
package com.telratra.boya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.controller.HomeActivity;
import com.telratra.boya.mvc.controller.MyPavilionActivity;
import com.telratra.boya.mvc.controller.MyPhotoActivity;
import com.telratra.boya.mvc.controller.PavilionDetailActivity;
import com.telratra.boya.mvc.controller.UploadPhotoActivity;
import com.telratra.boya.mvc.model.Event;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.mvc.model.UserPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 33 and 34: my places and events; my photos of an event, uploaded from the gallery and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest {
	/**
	 * A new folder per test holds the server's data, so edits made by one test never reach
	 * another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	/**
	 * Only home() sets this; a test that logs in some other way leaves it null, which is why
	 * tearDown checks it.
	 */
	private ActivityController<HomeActivity> homeScreen;
	private Activity home;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer(tmp.newFolder());
	}

	@After
	public void tearDown() {
		if (homeScreen != null) {
			homeScreen.destroy();
		}
		server.stop();
	}

	/**
	 * Keeps the controller for tearDown and the started activity as the starting point for
	 * navigation.
	 */
	private void home(String uname, String pwd) {
		homeScreen = AppDriver.home(uname, pwd);
		home = homeScreen.get();
	}

	/** Waits for what the screen's own threads do. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times with a 50 ms sleep, so about five seconds, calling
		// AppDriver.settle after each sleep. The last settle and the assertion make the test fail
		// if the condition still does not hold.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			AppDriver.settle();
		}
		AppDriver.settle();
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Returns only the HTTP status code and never reads the body; the photo test uses it to expect
	 * 404 once the photo is deleted.
	 */
	private static int status(String url) throws Exception {
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void placesICheckedInAtAndMyEventsAreListedWithTheCounts() {
		home("lihua", "654321");
		Activity mine = AppDriver.more(home, R.id.relaVenus);
		assertTrue(mine instanceof MyPavilionActivity);
		assertEquals("3", ((TextView) mine.findViewById(R.id.tvMypavNum)).getText().toString());
		assertEquals("2", ((TextView) mine.findViewById(R.id.tvMyeventNum)).getText().toString());
		PullToRefreshListView places = (PullToRefreshListView) mine.findViewById(R.id.pavilion_pull_to_refresh_listview);
		Adapter rows = AppDriver.rows(places.getRefreshableView());
		assertEquals(3, rows.getCount());
		assertEquals("航空科技馆", ((Pavilion) rows.getItem(0)).getPname());
		assertEquals(1, ((Pavilion) rows.getItem(0)).getFlagSign());
		assertEquals("自然博物馆", ((Pavilion) rows.getItem(2)).getPname());
		// All three places are already listed, so a pull-up at the end of the list must report
		// that there is no more data.
		AppDriver.pullUp(places);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		ListView list = places.getRefreshableView();
		// ListView positions count header views, so the first place row sits at
		// getHeaderViewsCount(), not 0.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent detail = AppDriver.nextStarted();
		assertEquals(PavilionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("航空科技馆", ((Pavilion) detail.getSerializableExtra("pavilion")).getPname());

		AppDriver.tap(mine, R.id.linearMyEvent);
		list = ((PullToRefreshListView) mine.findViewById(R.id.event_pull_to_refresh_listview)).getRefreshableView();
		assertEquals(2, AppDriver.rows(list).getCount());
		assertEquals("剪纸艺术课堂", ((Event) AppDriver.rows(list).getItem(0)).getTitle());
		// One past the headers is the second event row, whose intent must carry event 12.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
		detail = AppDriver.nextStarted();
		assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(12, ((Event) detail.getSerializableExtra("event")).getEid());
	}

	@Test
	public void photoPickedFromTheGalleryUploadsIsServedAndDeletes() throws Exception {
		JSONArray photos = AppDriver.data(server).getJSONArray("photos");
		// The loop walks backwards so that remove(i) only shifts entries already visited. For
		// example, removing index 3 moves the old index 4 to 3, and index 4 has already been
		// checked.
		for (int i = photos.length() - 1; i >= 0; i--) { // lihua has none of 剪纸艺术课堂 (event 6) yet
			if (photos.getJSONObject(i).getInt("uid") == 2 && photos.getJSONObject(i).getInt("eid") == 6) {
				photos.remove(i);
			}
		}
		home("lihua", "654321");
		Activity events = AppDriver.more(home, R.id.relaPhoto);
		assertTrue(events instanceof MyPhotoActivity);
		ListView list = ((PullToRefreshListView) events.findViewById(R.id.lvPhoto)).getRefreshableView();
		// The adapter builds row 0 directly so its child views can be read and clicked without
		// laying out the list.
		View row = AppDriver.rows(list).getView(0, null, list);
		assertEquals("剪纸艺术课堂", AppDriver.texts(row).get(0));
		row.findViewById(R.id.linearEvent).performClick();
		Activity upload = AppDriver.follow();
		assertTrue(upload instanceof UploadPhotoActivity);
		// Because of the removal above, the event starts with no photos and the empty panel shows.
		assertEquals(View.VISIBLE, upload.findViewById(R.id.linearNoData).getVisibility());

		AppDriver.tap(upload, R.id.linearUpload);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker dialog's local-gallery button starts an ACTION_PICK for a result, which the
		// next lines answer.
		picker.findViewById(R.id.btnLocal).performClick();
		Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 400x300 ARGB bitmap compressed as JPEG at quality 90 plays the gallery picture.
		File picture = tmp.newFile("gallery.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The URI is arbitrary. The cursor registered for it returns the file's path in the DATA
		// column, so when the screen queries the picked URI it finds the temp file.
		Uri uri = Uri.parse("content://gallery.example/images/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { picture.getPath() } });
		shadowOf(upload.getContentResolver()).setCursor(uri, cursor);
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// The latest dialog must stop showing before the picker's positive button is pressed to
		// send the upload.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

		GridView grid = (GridView) upload.findViewById(R.id.gvPhoto);
		await(() -> grid.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// mList is private to the screen, so reflection reads the uploaded photo and its thumbnail
		// URL.
		UserPhoto photo = ReflectionHelpers.<List<UserPhoto>>getField(upload, "mList").get(0);
		// Takes the first file in the app's boya folder on external storage as the bytes that were
		// uploaded.
		byte[] sent = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "boya").listFiles()[0].toPath());
		byte[] served;
		try (InputStream in = new URL(photo.getThumbUrl()).openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(sent, served);
		// The source bitmap was 400 wide, yet the stored and served file decodes 100 wide, so the
		// image was scaled down before sending.
		assertEquals(100, BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());

		// Clicking the grid cell selects the photo; the delete action and its confirm button then
		// remove it.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		AppDriver.tap(upload, R.id.linearDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> grid.getAdapter().getCount() == 0);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, upload.findViewById(R.id.linearNoData).getVisibility());
		assertEquals(404, status(photo.getThumbUrl()));
	}

	@Test
	public void uploadToAnEventNotSignedUpForIsRefused() throws Exception {
		AppDriver.login("xiaoming", "123456");
		// A minimal event, with only id 6 and state 6, built by the model's own JSON parser and
		// passed as the "myevent" extra.
		Event ended = Event.getEventListFromJsonObj(new JSONArray("[{\"eid\":6,\"state\":6}]")).get(0);
		Bundle extras = new Bundle();
		extras.putSerializable("myevent", ended);
		Activity upload = AppDriver.launch(
				new Intent(RuntimeEnvironment.getApplication(), UploadPhotoActivity.class).putExtras(extras));
		AppDriver.tap(upload, R.id.linearUpload);
		assertEquals("您没有报名该活动，不能上传照片", ShadowToast.getTextOfLatestToast());
	}
}
