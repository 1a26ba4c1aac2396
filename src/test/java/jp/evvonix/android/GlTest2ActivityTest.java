/*
 * Robolectric tests of the game activity and the static entry points the native engine calls on
 * the renderer. They cover the licence gate, touch forwarding, texture setup and frame pacing, the
 * text keyboard, and the locale, clock, orientation and log services. They also cover the store
 * link, the opening movie, text drawing into two canvases, and loading files into the shared data
 * buffer. Most tests call start from GameTest, invoke an entry point, then check the activity it
 * started, a shadow's record or a renderer field read by reflection.
 */
package jp.evvonix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import jp.co.melvinor.android.sf4hd.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

public class GlTest2ActivityTest extends GameTest {
	@Test
	public void startsBehindTheLicenceCheckAndClosesWhenItRefuses() throws Exception {
		// Built directly rather than through start, so the licence-check intent is still queued.
		ActivityController<GlTest2Activity> c = Robolectric.buildActivity(GlTest2Activity.class).setup();
		GlTest2Activity game = c.get();
		assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof TouchSurfaceView);
		System.out.println("GlTest2Activity shows its GL surface: TouchSurfaceView");
		ShadowActivity.IntentForResult check = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(LGCoconutSampleApp.class.getName(), check.intent.getComponent().getClassName());
		// The game asks for the licence result with request code 123.
		assertEquals(123, check.requestCode);
		System.out.println("licence check started: LGCoconutSampleApp, request " + check.requestCode);

		// The checker is expected to answer with dontAllow here, so the refusal dialog is awaited.
		LGCoconutSampleApp licence = Robolectric.buildActivity(LGCoconutSampleApp.class, check.intent).setup().get();
		assertEquals(licence.getString(R.string.checklicense_dialog_message),
				((TextView) licence.findViewById(R.id.status_text)).getText().toString());
		// The answer comes on another thread, so await runs the main looper until the dialog
		// appears.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(licence.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle().toString());
		assertEquals(licence.getString(R.string.unlicensed_dialog_message), shadowOf(dialog).getMessage().toString());
		Button exit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(licence.getString(R.string.exit_button), exit.getText().toString());
		System.out.println("licence service answers: " + shadowOf(dialog).getTitle());
		exit.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(licence.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(licence).getResultCode());

		// The game is paused and resumed, as it would be behind the licence screen, before the
		// cancelled result is delivered.
		c.pause().resume();
		shadowOf(game).receiveResult(check.intent, shadowOf(licence).getResultCode(), null);
		// A cancelled licence result must close the game.
		assertTrue(game.isFinishing());
		System.out.println("game finishing: " + game.isFinishing());

		// With a service published, pausing the game is expected to clear s_ChatService and raise
		// s_bluetooth_stop_flag.
		BluetoothChat.s_ChatService = new BluetoothChatService(null);
		c.pause();
		assertNull(BluetoothChat.s_ChatService);
		assertTrue(GlTest2Activity.s_bluetooth_stop_flag);
		c.stop().destroy();
	}

	@Test
	public void touchesReachTheTouchTableOnceTheNativeSideIsReady() throws Exception {
		start();
		// The renderer's private touch table, 40 shorts, all zero at first.
		short[] table = (short[]) field("s_touch_tbl");
		TouchSurfaceView.s_touch_set_ok_flag = false;
		// Arguments are downTime, eventTime, action, x, y and metaState.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0));
		// While the flag is down the touch is consumed but the table stays zero.
		assertArrayEquals(new short[40], table);

		TouchSurfaceView.s_touch_set_ok_flag = true;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0));
		// A down at (1, 2) is expected to write 10, 20 into three coordinate pairs and 1, 1 into
		// the next two entries.
		assertArrayEquals(new short[] { 10, 20, 10, 20, 10, 20, 1, 1 }, Arrays.copyOf(table, 8));
		frame();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 3, 4, 0));
		// After a frame, a move to (3, 4) is expected to change only the second pair, to 30, 40,
		// and the state entry to 2.
		assertArrayEquals(new short[] { 10, 20, 30, 40, 10, 20, 2, 1 }, Arrays.copyOf(table, 8));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 6, 0));
		// The up at (5, 6) is expected to store 50, 60, move 30, 40 into the third pair, and set
		// the last two entries to 3, 0.
		assertArrayEquals(new short[] { 10, 20, 50, 60, 30, 40, 3, 0 }, Arrays.copyOf(table, 8));
	}

	@Test
	public void surfaceUploadsTheTextTexturesAndFramesWaitForTheAnimation() throws Exception {
		start();
		// onSurfaceCreated is expected to bind both text textures.
		assertTrue(glCalls.contains("glBindTexture[3553, 2234]"));
		assertTrue(glCalls.contains("glBindTexture[3553, 2235]"));
		// getUniqueID is expected to return the hashCode of the ANDROID_ID that start set.
		assertEquals("device-1".hashCode(), GlTest2Renderer.getUniqueID(0));
		frame();

		// With animation stopped, onDrawFrame is expected to stay blocked on its own thread
		// despite 100 ms of clock time; restartAnimation plus another 100 ms must release it
		// within five seconds.
		GlTest2Renderer.stopAnimation(0);
		Thread loop = new Thread(() -> view.mRenderer.onDrawFrame(gl));
		loop.start();
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		loop.join(200);
		assertTrue(loop.isAlive());
		GlTest2Renderer.restartAnimation(0);
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		loop.join(5000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void keyboardStoresTheTypedTextWithinItsType() throws Exception {
		start();
		// For id 21 the expected text drops the typed newline and tab, keeps 40 characters and
		// breaks the line after 25; for id 0 only the first 8 characters are kept.
		String[] typed = { "12345678901234567890\n123456789\t0123456789012345", "abcdefghij" };
		String[] stored = { "1234567890123456789012345\n678901234567890", "abcdefgh" };
		int[] ids = { 21, 0 };
		for (int k = 0; k < 2; k++) {
			GlTest2Renderer.KeyBord("old", ids[k]);
			Intent it = shadowOf(game).getNextStartedActivity();
			// KeyBordActivity is built from the intent KeyBord started; in its layout the second
			// child is the edit box and the third commits the text.
			KeyBordActivity keys = Robolectric.buildActivity(KeyBordActivity.class, it).setup().get();
			ViewGroup ll = (ViewGroup) ((ViewGroup) keys.findViewById(android.R.id.content)).getChildAt(0);
			EditText edit = (EditText) ll.getChildAt(1);
			assertEquals("old", edit.getText().toString());
			// CharFinishGet reads 0 while the keyboard is open and 1 once the text is committed.
			assertEquals(0, GlTest2Renderer.CharFinishGet(0));
			edit.setText(typed[k]);
			ll.getChildAt(2).performClick();
			assertTrue(keys.isFinishing());
			assertEquals(1, GlTest2Renderer.CharFinishGet(0));
			StringBuilder got = new StringBuilder();
			// The stored text is read back one char at a time through CharNumGet and CharGet.
			for (int i = 0; i < GlTest2Renderer.CharNumGet(0); i++) got.append((char) GlTest2Renderer.CharGet(i));
			assertEquals(stored[k], got.toString());
		}
	}

	@Test
	public void engineServicesAnswer() throws Exception {
		start();
		Locale[] locales = { Locale.JAPAN, Locale.US, Locale.FRANCE, Locale.KOREA, Locale.GERMANY };
		// Expected codes: Japanese 0, US English 1, French 2, Korean 3, and German 1 like English.
		int[] languages = { 0, 1, 2, 3, 1 };
		Locale before = Locale.getDefault();
		for (int i = 0; i < locales.length; i++) {
			Locale.setDefault(locales[i]);
			assertEquals(languages[i], GlTest2Renderer.LanguageGet(0));
		}
		// Restores the default locale so later tests aren't affected.
		Locale.setDefault(before);

		// Truncated to whole seconds because the calendar value is a yyyyMMddHHmmss number with no
		// milliseconds.
		long from = System.currentTimeMillis() / 1000 * 1000;
		double calendar = GlTest2Renderer.CalenderGet(0);
		long at = new SimpleDateFormat("yyyyMMddHHmmss").parse(String.valueOf((long) calendar)).getTime();
		assertTrue(at >= from && at <= System.currentTimeMillis());

		// setOrient 1 asks for reverse landscape and 0 for landscape.
		GlTest2Renderer.setOrient(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
		GlTest2Renderer.setOrient(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());

		GlTest2Renderer.DPrint("engine says hi");
		// DPrint is expected to log its text under the tag DPrint.
		assertEquals("engine says hi", ShadowLog.getLogsForTag("DPrint").get(0).msg);
		GlTest2Renderer.selfFinish(0);
		assertTrue(game.isFinishing());
	}

	@Test
	public void storeLinkOpensLgWorldOrElseItsWebPage() throws Exception {
		start();
		// Without the store app installed, DownLoad is expected to open the store's web page with
		// ACTION_VIEW.
		GlTest2Renderer.DownLoad(0);
		Intent web = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.lgworld.com", web.getDataString());

		PackageManager pm = game.getPackageManager();
		PackageInfo app = new PackageInfo();
		app.packageName = "com.lge.lgworld";
		// Installing a package with a launcher activity makes DownLoad start that activity
		// instead.
		shadowOf(pm).installPackage(app);
		ComponentName main = new ComponentName("com.lge.lgworld", "com.lge.lgworld.Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
		GlTest2Renderer.DownLoad(0);
		assertEquals(main, shadowOf(game).getNextStartedActivity().getComponent());
	}

	@Test
	public void moviePlaysTheOpeningAndClosesAtItsEnd() throws Exception {
		start();
		GlTest2Renderer.MoviePlay(0);
		Intent it = shadowOf(game).getNextStartedActivity();
		MovieActivity movie = Robolectric.buildActivity(MovieActivity.class, it).setup().get();
		VideoView video = movie.findViewById(R.id.video);
		// The movie's URI is expected to end in the raw resource id of the opening video.
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.sf4op));
		// The end of playback is simulated by calling the listener the activity registered.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(movie.isFinishing());
	}

	@Test
	public void textIsMeasuredAndDrawnIntoBothTextures() throws Exception {
		start();
		Paint paint = new Paint();
		paint.setTextSize(40);
		// TextSizeGet packs width times 10 into the high 16 bits and font height times 10 into the
		// low 16, as the two assertions unpack; a 60.5 px width reads back as 605.
		int size = GlTest2Renderer.TextSizeGet("WW", 40);
		assertEquals((int) (paint.measureText("WW") * 10), size >> 16);
		assertEquals((int) ((paint.getFontMetrics().descent - paint.getFontMetrics().ascent) * 10), size & 0xffff);

		ShadowCanvas first = shadowOf((Canvas) field("s_canvas0"));
		ShadowCanvas second = shadowOf((Canvas) field("s_canvas1"));
		// Text that runs past the first texture is expected to be drawn on both canvases: the
		// string at x 500 makes one draw on each, and the second canvas gets it at x -12.
		GlTest2Renderer.TextBegin(0);
		GlTest2Renderer.TextDraw("short", 0, 0, 255, 255, 255, 255, 40);
		assertEquals(0, second.getTextHistoryCount());
		GlTest2Renderer.TextDraw("past the first texture", 500, 0, 255, 255, 255, 255, 40);
		assertEquals(2, first.getTextHistoryCount());
		assertEquals(1, second.getTextHistoryCount());
		assertEquals(-12f, second.getDrawnTextEvent(0).x, 0f);
		glCalls.clear();
		// TextEnd is expected to upload by binding the second texture again.
		GlTest2Renderer.TextEnd(0);
		assertTrue(glCalls.contains("glBindTexture[3553, 2235]"));
	}

	@Test
	public void filesLoadIntoTheDataBuffer() throws Exception {
		start();
		ByteBuffer data = (ByteBuffer) field("s_data_buf");
		data.position(0);
		data.put("saved".getBytes());
		game.getApplicationInfo().targetSdkVersion = 24; // platforms that refuse files open to all apps
		// LocalFileSave writes the first n bytes of the data buffer and returns that count; saving
		// 0 bytes and loading them back both give 0.
		assertEquals(5, GlTest2Renderer.LocalFileSave("save.dat", 5));
		assertEquals(0, GlTest2Renderer.LocalFileSave("empty.dat", 0));
		assertEquals(0, GlTest2Renderer.LocalFileLoad("empty.dat"));
		data.position(0);
		// The buffer is overwritten first, so only a real load can put the saved bytes back.
		data.put("xxxxx".getBytes());
		assertEquals(5, GlTest2Renderer.LocalFileLoad("save.dat"));
		byte[] loaded = new byte[5];
		data.position(0);
		data.get(loaded);
		assertEquals("saved", new String(loaded));
	
		// FileLoad reads from SF_IV_DATA on external storage; a missing file gives 0.
		File dir = new File(Environment.getExternalStorageDirectory(), "SF_IV_DATA");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "game.dat"))) {
			out.write("game data".getBytes());
		}
		assertEquals(9, GlTest2Renderer.FileLoad("game.dat"));
		loaded = new byte[9];
		data.position(0);
		data.get(loaded);
		assertEquals("game data", new String(loaded));
		assertEquals(0, GlTest2Renderer.FileLoad("none.dat"));

		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "t.png"));
		// PngFileLoad is expected to return width in the high 16 bits and height in the low, 3 <<
		// 16 | 2 for a 3 by 2 image, and 0 for a missing file.
		assertEquals(3 << 16 | 2, GlTest2Renderer.PngFileLoad("t.png"));
		assertEquals(0, GlTest2Renderer.PngFileLoad("none.png"));
	}
}
