/*
 * Starts the backend and collector servers once per JVM and publishes their URLs as system
 * properties. It signs a user in by setting a VoUserMe on the application's model, then creates
 * products, orders and payment notices through that model as the named user. The remaining helpers
 * drive Robolectric screens: they run the main looper while background work lands, build
 * activities from intents, and find, type into and click views by id or by visible text.
 */
package com.dormevio.zhiyue.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormevio.zhiyue.android.api.ZhiyueApi;
import com.dormevio.zhiyue.android.api.model.meta.VoUserMe;
import com.dormevio.zhiyue.android.model.manager.OrderPlacedListManager;
import com.dormevio.zhiyue.android.model.manager.OrderProductManager;
import com.dormevio.zhiyue.android.stub.BackendServer;
import com.dormevio.zhiyue.android.utils.json.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.lorreren.android.server.CollectorServer;

/** Starts the backend and collector stand-ins once, signs users in on the app's model, and drives screens. */
public final class Servers {
	/**
	 * Buyer name, phone, address and memo, sent with every order as one JSON string.
	 */
	static final String BUYER_DATA = "{\"name\":\"Li\",\"tel\":\"13800000000\",\"addr\":\"Road 1\",\"memo\":\"ring\"}";
	/**
	 * URL of the started backend; null until start has run once.
	 */
	static String backend;

	public static synchronized void start() throws Exception {
		// The method is synchronized, so the servers start only once even when several threads
		// call it. Port 0 lets each server take a free port.
		if (backend == null) {
			backend = BackendServer.start(0, null);
			System.setProperty("zhiyue.server", backend);
			System.setProperty("lorreren.server", CollectorServer.start(0));
		}
		// Set on every call, not just the first, so a collector URL left by another test, such as
		// FMAgentTest's own server, is replaced.
		cn.lorreren.android.support.Config.server = System.getProperty("lorreren.server");
	}

	public static ZhiyueApplication signIn(String userId) throws Exception {
		start();
		ZhiyueApplication application = (ZhiyueApplication) RuntimeEnvironment.getApplication();
		// The id doubles as the name: signIn("alice") sets a user whose userId and name are both
		// alice.
		VoUserMe me = JsonParser.getValueEx("{\"userId\":\"" + userId + "\",\"name\":\"" + userId + "\"}",
				VoUserMe.class);
		// Replaces whoever was signed in before. Each helper below signs its user in first, so its
		// model calls run as that user.
		application.getZhiyueModel().getUserManager().setUser(me);
		return application;
	}

	public static ZhiyueApi api(String user) throws Exception {
		return signIn(user).getZhiyueModel().getZhiyueApi();
	}

	public static OrderProductManager products(String user) throws Exception {
		return signIn(user).getZhiyueModel().getOrderManagers().getOrderProductManager();
	}

	public static OrderPlacedListManager orders(String user) throws Exception {
		return signIn(user).getZhiyueModel().getOrderManagers().getOrderPlacedListManager();
	}

	public static String product(String seller, String shop, String name) throws Exception {
		// Signs the seller in, creates the product in the given shop through the model's product
		// manager, and returns the new product's id.
		return products(seller).createProduct("", shop, "", name, "fresh", "10", "12", 99, 0, "", 0, 0, 0, "", "", "", 2,
				"town", 0).getId();
	}

	/** a group-buy product (type 2, open-ended) of the member's shop */
	public static String groupProduct(String owner, String shop, String name) throws Exception {
		return products(owner).createProduct("", shop, "", name, "", "10", "12", 0, 2, "8", 0, 0, 0, "", "", "", 2, "", 0)
				.getId();
	}

	public static String order(String buyer, String shop, String productId, String payMethod) throws Exception {
		// Signs the buyer in and places an order for the product with BUYER_DATA as the buyer's
		// details, returning the order id.
		return orders(buyer).placeOrder(shop, "", BUYER_DATA, productId, "2", "0", "", payMethod).getOrderId();
	}

	/** the pay channel tells the backend that the order was paid online */
	public static void paid(String orderId) throws Exception {
		// A bare POST with the order id in the query and no body; any status other than 200 fails
		// the test.
		HttpURLConnection notice = (HttpURLConnection) new URL(System.getProperty("zhiyue.server")
				+ "/api/order/pay/notify?orderId=" + orderId).openConnection();
		notice.setRequestMethod("POST");
		assertEquals(HttpURLConnection.HTTP_OK, notice.getResponseCode());
	}

	public static File png(int width, int height) throws Exception {
		File file = File.createTempFile("pick", ".png");
		// An all-black image of the given size, written to a temporary file.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** runs the main looper, moving its clock on a little, while background loads land */
	public static void settle() {
		// Fifteen rounds move the looper clock 300 ms in total. Each round is followed by 20 ms of
		// real sleep so background threads can post their results.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** runs the main looper for about a second, its clock standing, while uploads and loads land */
	public static void settleLong() throws InterruptedException {
		// Forty rounds of 25 ms real sleep, about one second in all. idle runs only tasks that are
		// already due, so delayed posts stay queued.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	public static Activity host() {
		// A plain Activity taken through create, start and resume, used to host dialogs or to
		// start screens from.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static <T extends Activity> T build(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** the screen the intent names, once its loads have landed */
	public static Activity open(Intent intent) throws Exception {
		Activity activity = build(intent);
		settleLong();
		return activity;
	}

	/** the screen the host started last, once its first load has landed */
	public static <T extends Activity> T next(Activity host) throws Exception {
		// If the host started nothing, the intent is null and build throws a NullPointerException.
		T activity = build(shadowOf(host).getNextStartedActivity());
		settle();
		return activity;
	}

	public static String text(View root, int id) {
		// The view must exist and be a TextView, or this throws.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * Sets the text directly on the view; no key events or focus changes happen.
	 */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void type(Activity activity, String hint, String text) {
		find(activity.getWindow().getDecorView(), hint).setText(text);
	}

	/** the view showing the text or hint, as a person finds it */
	public static TextView find(View view, String textOrHint) {
		// Text must match exactly, and a hint matches through its string form. The search is
		// depth-first in child order, so the first match wins; it returns null when nothing
		// matches.
		if (view instanceof TextView && (textOrHint.contentEquals(((TextView) view).getText())
				|| textOrHint.equals(String.valueOf(((TextView) view).getHint()))))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), textOrHint);
				if (found != null)
					return found;
			}
		return null;
	}

	/** presses the nearest clickable view around the text */
	public static void click(View root, String text) throws InterruptedException {
		View view = find(root, text);
		// Climbs from the matched view to its first clickable ancestor; the text must be on
		// screen, or find returns null and this throws.
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
		settleLong();
	}

	/** presses the confirming button of the dialog shown last */
	public static void confirmDialog() {
		// Relies on the confirming button having the id R.id.delete; settle then lets the work it
		// starts land.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		settle();
	}
}
