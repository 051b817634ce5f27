/*
 * Host stand-in: starts the app from the command line under Robolectric (the Android host here), with the backend
 * and collector stand-ins on this machine, opens an Activity, and prints the visible text of its window so that a
 * person can read the screen and press buttons by id or text.
 *
 * usage: Start [ActivityClass] [-e key value | --ei key n | --el key n | --ez key bool]... [action]...
 * actions: click <id/name|text>   type <id/name|hint|text> <text, or - for a line read here>   row <n> [id/name|text]
 *          back   wait   pick <image file>...
 */
package com.dormevio.zhiyue.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.QueuedWork;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorreren.android.server.CollectorServer;

import com.dormevio.zhiyue.android.ZhiyueApplication;
import com.dormevio.zhiyue.android.stub.BackendServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Start {

	public static void main(String[] args) throws Exception {
		String state = System.getProperty("zhiyue.state", "target/backend-state.json");
		System.setProperty("zhiyue.server", BackendServer.start(0, state));
		System.setProperty("lorreren.server", CollectorServer.start(0));
		System.setProperty("start.args", String.join("\u0000", args));
		Result result = new JUnitCore().run(Request.method(Screen.class, "run"));
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The phone's own storage (preferences, files), kept between runs in the folder that zhiyue.device names. */
	public static class Device extends ZhiyueApplication {
		@Override
		public void onCreate() {
			copy(new File(System.getProperty("zhiyue.device", "target/device")), getDataDir());
			super.onCreate();
		}

		static void save() {
			QueuedWork.waitToFinish();
			copy(RuntimeEnvironment.getApplication().getDataDir(), new File(System.getProperty("zhiyue.device",
					"target/device")));
		}

		static void copy(File from, File to) {
			if (!from.isDirectory()) {
				return;
			}
			try (Stream<Path> paths = Files.walk(from.toPath())) {
				for (Path path : (Iterable<Path>) paths::iterator) {
					Path target = to.toPath().resolve(from.toPath().relativize(path).toString());
					if (Files.isDirectory(path)) {
						Files.createDirectories(target);
					} else {
						Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(application = Device.class)
	public static class Screen {
		final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
		CharSequence lastToast;
		final BufferedReader keyboard = new BufferedReader(new InputStreamReader(System.in));
		Intent outside;

		@Test
		public void run() throws Exception {
			try {
				act();
			} finally {
				Device.save();
			}
		}

		void act() throws Exception {
			String joined = System.getProperty("start.args", "");
			List<String> args = new ArrayList<>(joined.isEmpty() ? List.of() : Arrays.asList(joined.split("\u0000")));
			Intent intent;
			if (!args.isEmpty() && !args.get(0).startsWith("-") && args.get(0).contains(".")) {
				String name = args.remove(0);
				intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
						name.startsWith(".") ? "com.dormevio.zhiyue.android" + name : name));
			} else {
				intent = RuntimeEnvironment.getApplication().getPackageManager()
						.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			}
			while (!args.isEmpty() && args.get(0).startsWith("-")) {
				String flag = args.remove(0), key = args.remove(0), value = args.remove(0);
				switch (flag) {
				case "--ei": intent.putExtra(key, Integer.parseInt(value)); break;
				case "--el": intent.putExtra(key, Long.parseLong(value)); break;
				case "--ez": intent.putExtra(key, Boolean.parseBoolean(value)); break;
				default: intent.putExtra(key, value);
				}
			}
			open(intent);
			print();
			while (!args.isEmpty()) {
				String action = args.remove(0);
				System.out.println("> " + action + (action.equals("back") || action.equals("wait") ? "" : " " + args.get(0)));
				switch (action) {
				case "click": click(find(root(), args.remove(0))); break;
				case "type": type((TextView) find(root(), args.remove(0)), text(args.remove(0))); break;
				case "row": row(root(), Integer.parseInt(args.remove(0)), !args.isEmpty() && !List.of("click", "type",
						"row", "back", "wait", "pick").contains(args.get(0)) ? args.remove(0) : null); break;
				case "back": back(); break;
				case "pick": pick(args); break;
				case "wait": break;
				default: throw new IllegalArgumentException("unknown action " + action);
				}
				settle();
				print();
			}
		}

		/** as a person does: taps the field (it takes the focus), then types */
		void type(TextView field, String text) {
			field.requestFocus();
			field.setText(text);
		}

		/** the text to type; "-" reads it from the person at the keyboard (a code the run has just printed, say) */
		String text(String arg) throws IOException {
			return arg.equals("-") ? keyboard.readLine() : arg;
		}

		Activity current() {
			return stack.peek().get();
		}

		void open(Intent intent) {
			stack.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
			settle();
		}

		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass(Intent intent) {
			try {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		/** The phone's crop app: hands the picture back as it is. */
		void crop(Intent request) {
			try {
				Files.copy(Path.of(request.getData().getPath()),
						Path.of(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			shadowOf(current()).receiveResult(request, Activity.RESULT_OK, new Intent());
		}

		/** Lets the main looper and background loads finish; follows started and finished Activities. */
		void settle() {
			for (int quiet = 0, i = 0; quiet < 10 && i < 400; i++) {
				ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
				boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && background.getActiveCount() == 0
						&& background.getQueue().isEmpty();
				shadowOf(Looper.getMainLooper()).idle();
				quiet = idle ? quiet + 1 : 0;
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					return;
				}
				Intent next = shadowOf(current()).getNextStartedActivity();
				if (next != null) {
					if ("com.android.camera.action.CROP".equals(next.getAction())) {
						crop(next);
					} else if (next.getComponent() == null) {
						System.out.println("(opens outside the app: " + next + ")");
						outside = next;
					} else {
						System.out.println("(opens " + next.getComponent().getShortClassName() + ")");
						open(next);
					}
					quiet = 0;
				} else if (current().isFinishing() && stack.size() > 1) {
					ActivityController<? extends Activity> done = stack.pop();
					ShadowActivity finished = shadowOf(done.get());
					done.pause().stop().destroy();
					try {
						shadowOf(current()).receiveResult(done.get().getIntent(), finished.getResultCode(),
								finished.getResultIntent());
					} catch (NullPointerException startedWithoutResult) {
					}
					quiet = 0;
				}
			}
		}

		/** The window on top: the last dialog of this screen still showing, else the screen. */
		View root() {
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (int i = dialogs.size() - 1; i >= 0; i--) {
				if (dialogs.get(i).isShowing() && ownedByCurrent(dialogs.get(i).getContext())) {
					return dialogs.get(i).getWindow().getDecorView();
				}
			}
			return current().getWindow().getDecorView();
		}

		/** The phone's back key on the window on top: the screen's own key handling, else its finish(). */
		void back() throws NoSuchMethodException {
			View root = root();
			if (root != current().getWindow().getDecorView()) {
				root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (current().getClass().getMethod("onKeyDown", int.class, KeyEvent.class)
					.getDeclaringClass() == Activity.class) {
				current().finish();
			} else {
				current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
		}

		/** Answers the screen's pending request to the phone's gallery with the given image files. */
		void pick(List<String> args) {
			ClipData clip = ClipData.newRawUri("", Uri.fromFile(new File(args.remove(0))));
			while (!args.isEmpty() && new File(args.get(0)).isFile()) {
				clip.addItem(new ClipData.Item(Uri.fromFile(new File(args.remove(0)))));
			}
			Intent picked = new Intent().setData(clip.getItemAt(0).getUri());
			picked.setClipData(clip);
			shadowOf(current()).receiveResult(outside, Activity.RESULT_OK, picked);
		}

		/** a dialog shows over the Activity it was made for, not over ones started after it */
		boolean ownedByCurrent(Context context) {
			while (!(context instanceof Activity) && context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			return !(context instanceof Activity) || context == current();
		}

		void print() {
			CharSequence toast = ShadowToast.getTextOfLatestToast();
			if (toast != null && toast != lastToast) {
				System.out.println("[toast] " + toast);
				lastToast = toast;
			}
			if (current().isFinishing()) {
				System.out.println("== " + current().getClass().getSimpleName() + " closed ==");
				return;
			}
			System.out.println("== " + current().getClass().getSimpleName()
					+ (root() == current().getWindow().getDecorView() ? "" : " (dialog)") + " ==");
			print(root(), "");
			System.out.println();
		}

		void print(View view, String indent) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				String hint = text.getHint() == null ? "" : " (hint: " + text.getHint() + ")";
				if (text.getText().length() > 0 || !hint.isEmpty() || view.hasOnClickListeners()
						|| view instanceof CompoundButton) {
					String box = view instanceof CompoundButton ? ((CompoundButton) view).isChecked() ? "[x] " : "[ ] " : "";
					System.out.println(indent + name(view) + box + text.getText() + hint);
				}
			} else if (view instanceof WebView) {
				System.out.println(indent + "[web] " + ((WebView) view).getUrl());
			} else if (view.hasOnClickListeners()) {
				System.out.println(indent + name(view) + "(button)");
			}
			if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
				Adapter adapter = ((AdapterView<?>) view).getAdapter();
				for (int i = 0; i < adapter.getCount() && i < 50; i++) {
					System.out.println(indent + "row " + i + ":");
					print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
				}
			} else if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), indent);
				}
			}
		}

		String name(View view) {
			String type = view instanceof EditText ? "edit " : view.hasOnClickListeners() ? "button " : "";
			if (view.getId() == View.NO_ID || view.getId() < 0x7f000000) {
				return "[" + type.trim() + "] ";
			}
			return "[" + type + "id/" + view.getResources().getResourceEntryName(view.getId()) + "] ";
		}

		View find(View view, String ref) {
			if (view.getVisibility() != View.VISIBLE) {
				return null;
			}
			if (view.getId() != View.NO_ID && view.getId() >= 0x7f000000
					&& ref.equals("id/" + view.getResources().getResourceEntryName(view.getId()))) {
				return view;
			}
			if (view instanceof TextView && (ref.contentEquals(((TextView) view).getText())
					|| ((TextView) view).getHint() != null && ref.contentEquals(((TextView) view).getHint()))) {
				return view;
			}
			if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
				Adapter adapter = ((AdapterView<?>) view).getAdapter();
				for (int i = 0; i < adapter.getCount(); i++) {
					View found = find(adapter.getView(i, null, (ViewGroup) view), ref);
					if (found != null) {
						return found;
					}
				}
			} else if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					View found = find(((ViewGroup) view).getChildAt(i), ref);
					if (found != null) {
						return found;
					}
				}
			}
			if (view == root()) {
				throw new IllegalArgumentException("no visible view " + ref);
			}
			return null;
		}

		void click(View view) {
			while (!view.hasOnClickListeners() && !(view instanceof CompoundButton) && view.getParent() instanceof View) {
				view = (View) view.getParent();
			}
			view.performClick();
		}

		/** Presses row N of the list on screen, or the view (id/NAME or text) inside that row. */
		void row(View view, int position, String ref) {
			AdapterView<?> list = firstList(view);
			if (list == null) {
				throw new IllegalArgumentException("no list on screen");
			}
			if (ref != null) {
				View inside = find(list.getAdapter().getView(position, null, list), ref);
				if (inside == null) {
					throw new IllegalArgumentException("no visible view " + ref + " in row " + position);
				}
				click(inside);
				return;
			}
			View item = list.getAdapter().getView(position, null, list);
			if (item.hasOnClickListeners()) {
				item.performClick();
			} else {
				list.performItemClick(item, position, list.getAdapter().getItemId(position));
			}
		}

		AdapterView<?> firstList(View view) {
			if (view instanceof AdapterView && view.getVisibility() == View.VISIBLE) {
				return (AdapterView<?>) view;
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					AdapterView<?> found = firstList(((ViewGroup) view).getChildAt(i));
					if (found != null) {
						return found;
					}
				}
			}
			return null;
		}
	}
}
