/*
 * Robolectric tests of the FMAgent collector. Each test points Config.server at a fresh
 * CollectorServer and initialises FMAgent. The tests then check the base-info and app-info profile
 * posts, a crash report sent from an uncaught-exception handler, and battery state saved from a
 * battery broadcast. The fields helper waits for one post type in the current session, decodes it
 * and splits it into fields.
 */
package cn.lorreren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.lorreren.android.info.ClientInfo;
import cn.lorreren.android.server.CollectorServer;
import cn.lorreren.android.support.Config;
import cn.lorreren.android.support.CrashHandler;
import cn.lorreren.android.useragent.DeviceUtil;

@RunWith(RobolectricTestRunner.class)
public class FMAgentTest {
	private CollectorServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port. Its URL is set before init so that FMAgent
		// posts to it.
		server = new CollectorServer(0);
		Config.server = server.getUrl();
		context = RuntimeEnvironment.getApplication();
		FMAgent.init(context);
	}

	@After
	public void tearDown() {
		// Stopped after every test, so each test gets its own server.
		server.stop();
	}

	// the '^^' fields of a profile post, decoded with its session id
	private String[] fields(String type) throws InterruptedException {
		// Only a post of this type that carries the agent's current session id counts; a null
		// after the wait fails the test.
		Map<String, String> post = server.waitForPost(10000, "type", type, "session_id", FMAgent.getSession_ID());
		assertNotNull(post);
		String data = CollectorServer.decode(post.get("data"), post.get("session_id"));
		// The decoded data begins with the session id and date, and that combined length is cut
		// off. A split limit of -1 keeps trailing empty fields, so the field counts checked below
		// are exact.
		return data.substring((post.get("session_id") + post.get("date")).length()).split("\\^\\^", -1);
	}

	@Test
	public void postsBaseInfo() throws Exception {
		String[] fields = fields("4");
		// Field 0 must equal the Android id passed through DeviceUtil.nullIfEmpty, field 9 the OS
		// release, and field 10 the brand and model joined by a space.
		assertEquals(13, fields.length);
		assertEquals(DeviceUtil.nullIfEmpty(Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID)), fields[0]);
		assertEquals(Build.VERSION.RELEASE, fields[9]);
		assertEquals(Build.BRAND + " " + Build.MODEL, fields[10]);
	}

	@Test
	public void postsAppInfo() throws Exception {
		String[] fields = fields("5");
		assertEquals(7, fields.length);
		// The package name must appear in field 2 and as a JSON packageName entry in field 6.
		assertTrue(fields[2].contains(context.getPackageName()));
		assertTrue(fields[6].contains("\"packageName\":\"" + context.getPackageName() + "\""));
	}

	@Test
	public void postsCrashTrace() throws Exception {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("checkout failed");
			}
		});
		// the default handler ends the process: the report must be sent by the time it is called
		final AtomicBoolean sentBeforeExit = new AtomicBoolean();
		// The replacement handler takes the place of the process-ending default. Its wait of 0
		// checks that the crash post has already arrived by the time the handler runs.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				try {
					sentBeforeExit.set(server.waitForPost(0, "path", "/ErAndroid") != null);
				} catch (InterruptedException ignored) {
				}
			}
		});
		try {
			CrashHandler.getInstance().install(thread);
			thread.start();
			thread.join();
		} finally {
			// The previous default handler is restored even if the test fails, so later tests
			// still have it.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertTrue(sentBeforeExit.get());
		Map<String, String> post = server.waitForPost(10000, "path", "/ErAndroid", "session_id", FMAgent.getSession_ID());
		assertNotNull(post);
		// The report starts with the exception's type and message, and its device info ends with
		// the SDK version after a ^^ separator.
		assertTrue(post.get("data").startsWith("java.lang.IllegalStateException: checkout failed"));
		assertTrue(post.get("deviceinfo").endsWith("^^" + ClientInfo.sdkVersion));
	}

	@Test
	public void batteryBroadcastUpdatesPreferences() throws Exception {
		context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80));
		// Running the main looper delivers the broadcast to the agent's receiver before the
		// preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = context.getSharedPreferences("fm_shared", Context.MODE_PRIVATE);
		assertEquals("charging", prefs.getString("BatteyStatus", ""));
		assertEquals(80, prefs.getInt("BatteyLevel", 0));
		// isBatteryUsage may be written after status and level, so the loop polls for it up to 100
		// times at 50 ms, five seconds in all.
		for (int i = 0; i < 100 && !prefs.contains("isBatteryUsage"); i++) {
			Thread.sleep(50);
		}
		// The default of true makes a missing key fail the check.
		assertFalse(prefs.getBoolean("isBatteryUsage", true));
	}
}
