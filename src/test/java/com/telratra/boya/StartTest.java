/*
 * Robolectric test of the first and later launches: the first launch shows the guide, whose done
 * button stores the flagnew flag and opens Home, and a later launch goes straight to Home.
 */
package com.telratra.boya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.telratra.boya.mvc.controller.GuideActivity;
import com.telratra.boya.mvc.controller.HomeActivity;
import com.telratra.boya.mvc.controller.StartActivity;

import java.io.File;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the first start shows the guide, which leads home; a later start goes home directly. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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

	@Test
	public void freshInstallShowsGuideOnceThenHome() {
		Activity start = AppDriver.launchApp();
		assertTrue(start instanceof StartActivity);
		Activity guide = AppDriver.follow();
		assertTrue(guide instanceof GuideActivity);

		ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
		// The pager is moved to its last item before done is pressed, the way a user reaches it.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		AppDriver.settle();
		((Button) guide.findViewById(R.id.btnDone)).performClick();
		// Pressing done stores flagnew as true before Home opens.
		assertTrue(YibanApp.getInstance().getShareGuide().getBoolean("flagnew", false));
		assertTrue(AppDriver.follow() instanceof HomeActivity);

		// A second launch starts Home directly, with no guide.
		AppDriver.launchApp();
		assertEquals(HomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
	}
}
