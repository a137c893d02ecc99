/*
 * Robolectric tests for two kinds of alerts: notifications that a location service posts when a
 * fix comes near a seeded place, and screens that push payloads open through the push receiver.
 * Each test runs against an ApiServer started in a fresh temporary folder and stopped afterwards.
 * The location test builds PaviService by hand from the intent HomeActivity records. It then feeds
 * fixes through moveTo and follows the notification's intent into the list and detail screens.
 * screenFor turns one payload into the class of the screen it opened, so each routing case is a
 * single assertion.
 */
package com.telratra.boya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.telratra.boya.mvc.controller.EventDetailActivity;
import com.telratra.boya.mvc.controller.HomeActivity;
import com.telratra.boya.mvc.controller.MyPushActivity;
import com.telratra.boya.mvc.controller.PavilionDetailActivity;
import com.telratra.boya.mvc.controller.PushPaviAcitivity;
import com.telratra.boya.mvc.controller.StartActivity;
import com.telratra.boya.mvc.controller.SystemDetailActivity;
import com.telratra.boya.mvc.model.Pavilion;
import com.telratra.boya.receiver.GexinSdkMsgReceiver;
import com.telratra.boya.service.PaviService;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 45 and 46: nearby-place alerts from PaviService, and push payloads through GexinSdkMsgReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// A new folder for each test keeps server data from carrying over between tests.
		server = AppDriver.startServer(tmp.newFolder());
		// Granted before any activity starts, so the location service may receive fixes.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A fix half a minute after the last one: PaviService asks for one every 30 s. */
	private void moveTo(double lat, double lng) {
		// The main looper is advanced 31 seconds before each fix, one second past the request
		// interval, so every fix falls in a new interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Both time stamps come from the shadowed clock that was just advanced, so the fix is
		// current and not stale.
		fix.setTime(SystemClock.elapsedRealtime());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppDriver.settle();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nearAPlaceOneNotificationOpensItsList() {
		AppDriver.launch(new Intent(app, HomeActivity.class));
		// Robolectric records started services without running them, so the test takes the
		// recorded intent and checks that it names the service by action.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.lql.service.ServiceDemo", started.getAction());
		// The service is built from that same intent, with flags 0 and start id 1 as for a first
		// start.
		Robolectric.buildService(PaviService.class, started).create().startCommand(0, 1);
		AppDriver.settle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		moveTo(39.8, 116.0);
		// A fix away from every seeded place posts nothing under the notification id
		// R.string.app_name.
		assertNull(shadowOf(nm).getNotification(R.string.app_name));

		// This fix lies at one seeded place, so the notification carries a list of exactly one
		// place.
		moveTo(39.9061, 116.3421);
		Notification notification = shadowOf(nm).getNotification(R.string.app_name);
		assertNotNull(notification);
		// getSavedIntent exposes the intent inside the PendingIntent, so the destination can be
		// checked without tapping.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PushPaviAcitivity.class.getName(), open.getComponent().getClassName());
		List<Pavilion> pavis = (List<Pavilion>) open.getSerializableExtra("pavis");
		assertEquals(1, pavis.size());
		assertEquals("首都博物馆", pavis.get(0).getPname());

		// After the notification is cleared, a fix a ten-thousandth of a degree further on, still
		// at the same place, must not post again.
		nm.cancelAll();
		moveTo(39.9062, 116.3422);
		assertNull(shadowOf(nm).getNotification(R.string.app_name));

		// The list is opened with the notification's own intent, so it reads the same pavis extra.
		Activity list = AppDriver.launch(open);
		ListView rows = (ListView) list.findViewById(R.id.lvTopTen);
		shadowOf(rows).performItemClick(0);
		Intent detail = AppDriver.nextStarted();
		assertEquals(PavilionDetailActivity.class.getName(), detail.getComponent().getClassName());
		// flagpush marks a detail screen reached from the alert list.
		assertTrue(detail.getBooleanExtra("flagpush", false));

		// The ordinary launch and its onward screen are consumed first, so the next started intent
		// belongs to the StartActivity launched with places.
		AppDriver.launchApp();
		AppDriver.nextStarted();
		// The cast selects the Serializable overload of putExtra, because a List alone matches
		// none of them.
		Intent start = new Intent(app, StartActivity.class).putExtra("pavis", (Serializable) pavis);
		AppDriver.launch(start);
		// When given places, the start screen forwards to the alert list.
		assertEquals(PushPaviAcitivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}

	private Class<?> screenFor(String payload) {
		Intent push = new Intent(app, GexinSdkMsgReceiver.class);
		// The action extra 10001 and the payload, as UTF-8 bytes, make up the broadcast the
		// receiver reads.
		push.putExtra("action", 10001);
		push.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
		app.sendBroadcast(push);
		AppDriver.settle();
		Intent next = AppDriver.nextStarted();
		try {
			// Returns a class rather than a name, so the cases compare classes with assertEquals;
			// null means the payload opened nothing.
			return next == null ? null : Class.forName(next.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// Wrapped so that callers need not declare the checked exception.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void eachPayloadOpensItsScreen() {
		// Routing by type: notice opens the system detail; system opens it only with a msg_id and
		// otherwise opens the push list; active_remind with a msg_id opens the event detail;
		// private opens the push list; an unknown type or an empty payload opens the start screen;
		// JSON without a type opens nothing.
		assertEquals(SystemDetailActivity.class, screenFor("{\"type\":\"notice\",\"content\":\"闭馆通知\"}"));
		assertEquals(SystemDetailActivity.class, screenFor("{\"type\":\"system\",\"msg_id\":3}"));
		assertEquals(MyPushActivity.class, screenFor("{\"type\":\"system\"}"));
		assertEquals(EventDetailActivity.class, screenFor("{\"type\":\"active_remind\",\"msg_id\":2}"));
		assertEquals(MyPushActivity.class, screenFor("{\"type\":\"private\"}"));
		assertEquals(StartActivity.class, screenFor("{\"type\":\"other\"}"));
		assertEquals(StartActivity.class, screenFor(""));
		assertNull(screenFor("{\"title\":\"no type\"}"));
	}

	@Test
	public void theClientIdFromThePushSdkStartsTheGetuiService() {
		AppDriver.launch(new Intent(app, HomeActivity.class));
		AppDriver.settle();
		// The client id must be filled once Home has started.
		assertTrue(YibanApp.getInstance().getClientId().length() > 0);
		Intent service = null;
		// The loop drains every recorded service start and keeps the last one with the getui
		// action.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			service = "com.boya.service.getui".equals(i.getAction()) ? i : service;
		}
		assertNotNull(service);
		// Resolving through the package manager checks that the manifest maps that action to
		// PaviService.
		assertEquals(PaviService.class.getName(),
				app.getPackageManager().resolveService(service, 0).serviceInfo.name);
	}
}
