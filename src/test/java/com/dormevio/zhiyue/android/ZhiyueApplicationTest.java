/*
 * Boots the application under Robolectric and checks what startup leaves behind: an order model
 * with its managers, no signed-in user, and an agent that has started. Before any test runs, the
 * agent's report address is pointed at a local CollectorServer. The test then waits for a type-4
 * post that carries the agent's own session id, which shows the agent reached the network during
 * boot.
 */
package com.dormevio.zhiyue.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.lorreren.android.FMAgent;
import cn.lorreren.android.server.CollectorServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ZhiyueApplication.class)
public class ZhiyueApplicationTest {
	private static CollectorServer collector;

	/**
	 * Runs before Robolectric creates the application for the test, so the agent started during
	 * boot already reports to this collector.
	 */
	@BeforeClass
	public static void startCollector() throws Exception {
		collector = new CollectorServer(0);
		cn.lorreren.android.support.Config.server = collector.getUrl();
	}

	@AfterClass
	public static void stopCollector() {
		collector.stop();
	}

	@Test
	public void bootBuildsModelAndStartsAgent() throws Exception {
		ZhiyueApplication application = (ZhiyueApplication) RuntimeEnvironment.getApplication();
		assertNotNull(application.getZhiyueModel().getOrderManagers().getOrderPlacedListManager());
		assertNull(application.getZhiyueModel().getUser());
		assertEquals(application.getPackageName(), FMAgent.bundle);
		// Waits up to 10000 ms for a post whose fields include type=4 and the current session id.
		assertNotNull(collector.waitForPost(10000, "type", "4", "session_id", FMAgent.getSession_ID()));
	}
}
