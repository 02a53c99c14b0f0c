package com.raltalia.buy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: the stand-in server from stubs/, one per JVM, and the main looper. */
public class Server {

	/** Starts the server (loaded outside Robolectric's sandbox, so every test class shares it) and runs AsyncTasks inline. */
	public static void start() {
		call("start");
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** The SMS code the server last sent to this phone. */
	public static String code(String phone) {
		return (String) call("codeFor", phone);
	}

	private static Object call(String method, String... args) {
		try {
			Class<?>[] types = new Class<?>[args.length];
			java.util.Arrays.fill(types, String.class);
			return Class.forName("shopserver.ShopServer", true, ClassLoader.getSystemClassLoader())
					.getMethod(method, types).invoke(null, (Object[]) args);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs what the main looper has, then what falls due in the next millis. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** For work on real threads (the chat socket): runs the main looper until done, at most 10 s. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
