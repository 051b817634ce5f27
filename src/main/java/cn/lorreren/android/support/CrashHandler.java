/*
 * Turns an uncaught exception into a device string and a formatted stack trace, posts them through
 * CrashReporter on a separate thread, waits for it, then passes the exception to the default
 * handler saved at install time. getInstance hands out one shared instance, and install must run
 * on a thread before it crashes. The trace formatting keeps at most five nested causes and drops
 * the frames a cause shares with its enclosing trace.
 */
package cn.lorreren.android.support;

import cn.lorreren.android.info.ClientInfo;

/**
 * Capture unhandled exceptions and crashes, send crash report to crash server.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = null;

	private Thread.UncaughtExceptionHandler defaultHandler = null;
	/**
	 * Package-private so CrashReporter can read them; both are filled in before the reporter
	 * thread starts.
	 */
	String crashStack = new String();
	String deviceInfo = new String();

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private static String formatThrowable(Throwable tr) {
		StringBuilder buf = new StringBuilder();
		buf.append(tr.toString()).append("\r\n");
		final StackTraceElement[] stackTraceElements = tr.getStackTrace();
		final int maxFrames = 50;
		final int framesCount = (stackTraceElements.length <= maxFrames) ? stackTraceElements.length
				: maxFrames;
		for (int i = 0; i < framesCount; ++i) {
			buf.append("\t")
					.append(stackTraceElements[i])
					.append("\r\n");
		}

		final Throwable cause = tr.getCause();
		if (cause != null) {
			appendCauses(buf, stackTraceElements, cause, 1);
		}
		return buf.toString();
	}

	// Appends the cause chain, leaving out frames shared with the enclosing trace
	private static void appendCauses(StringBuilder buf,
			StackTraceElement[] parentStack, Throwable cause, int level) {
		final StackTraceElement[] stack = cause.getStackTrace();
		// Walks both traces backwards while frames match: a cause [a,b,X,Y] under a parent [p,X,Y]
		// ends with m=1, so only a and b are printed.
		int m = stack.length - 1, n = parentStack.length - 1;
		while (m >= 0 && n >= 0 && stack[m].equals(parentStack[n])) {
			m--;
			n--;
		}
		final int maxFrames = 50;
		// Caps the last index at 50, so a cause prints at most 51 frames.
		m = m > maxFrames ? maxFrames : m;
		buf.append("Caused by : ").append(cause).append("\r\n");
		for (int i = 0; i <= m; i++) {
			buf.append("\t").append(stack[i]).append("\r\n");
		}
		// Causes at levels 1 to 5 are printed; deeper ones are dropped.
		if (level < 5 && cause.getCause() != null) {
			appendCauses(buf, stack, cause.getCause(), level + 1);
		}
	}

	/**
	 * Sets the handler only on thread t, not as the default, and saves the current default so it
	 * can be called afterwards.
	 */
	public final void install(Thread t) {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		t.setUncaughtExceptionHandler(this);

	}

	@Override
	public final void uncaughtException(Thread t, Throwable ex) {
		if (ex != null) {
			Logger.info("CrashHandler", "app造成Crash 即将退出");
			// Fields are joined with "^^", for example "Pixel^^30^^" followed by the SDK version.
			String Model = android.os.Build.MODEL + "^^";
			String API = android.os.Build.VERSION.SDK_INT + "^^";
			deviceInfo = Model
					+ API
					+ ClientInfo.sdkVersion;
			crashStack = formatThrowable(ex);
			// the default handler ends the process, so the report is sent first
			Thread reporter = new Thread(new CrashReporter(this));
			reporter.start();
			try {
				// Blocks the crashing thread until the upload finishes or fails; an interrupt ends
				// the wait early.
				reporter.join();
			} catch (InterruptedException e) {
			}
		}
		// Runs even when ex is null, so the default crash handling still happens.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(t, ex);
		}

	}

}
