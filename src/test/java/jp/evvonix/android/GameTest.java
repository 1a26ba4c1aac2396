/*
 * Base class for the Robolectric tests. start launches GlTest2Activity with a known Android ID,
 * takes the TouchSurfaceView it shows, and discards the licence-check intent. It then calls
 * onSurfaceCreated on the renderer directly with a GL10 that records calls. No real GL thread
 * runs, so tests drive onDrawFrame through frame, read the renderer's private static state through
 * field, and wait on worker threads with await while main-looper messages keep running.
 */
package jp.evvonix.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** Starts the game as the launcher does and lets in the GL thread's first call, as the engine would. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected final List<String> glCalls = new ArrayList<>();
	protected final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				// Each GL call is logged as its name plus arguments, such as glBindTexture[3553,
				// 2234], so tests can look for exact calls.
				glCalls.add(method.getName() + Arrays.toString(args));
				return null;
			});
	protected ActivityController<GlTest2Activity> controller;
	protected GlTest2Activity game;
	protected TouchSurfaceView view;

	protected void start() {
		// A fixed ANDROID_ID makes getUniqueID predictable; tests expect its hashCode.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		controller = Robolectric.buildActivity(GlTest2Activity.class).setup();
		game = controller.get();
		view = (TouchSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// The game starts the licence check on create; taking that intent here leaves only the
		// intents a test causes.
		shadowOf(game).getNextStartedActivity(); // the licence check
		view.mRenderer.onSurfaceCreated(gl, null);
	}

	/** One frame of the GL loop, its interval passed. */
	protected void frame() {
		// ShadowSystemClock moves the clock the app sees by 50 ms without sleeping.
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		view.mRenderer.onDrawFrame(gl);
	}

	protected static Object field(String name) throws Exception {
		// Reads a static field by reflection, which is why get is passed null.
		Field f = GlTest2Renderer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Runs the main looper until the answer of another thread has come. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Gives up after 500 tries of 10 ms, about five seconds, without failing; the caller's
		// assertions then report the miss.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
