/*
 * Robolectric tests that drive the activity through its surface callbacks, synthetic NV21 frames,
 * touches and menu items, then check DrawOnTop's fields, the media source and the started intents.
 * surface() and feed() are the shared helpers: surface() must run first so the camera exists and
 * its preview is running before frames are fed.
 */
package com.dravezo.heartbeat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatActivityTest {
	ActivityController<HeartBeatActivity> run;
	HeartBeatActivity a;

	@Before
	public void start() {
		// Gives every media source a default info so the player accepts the raw sounds the
		// activity loads.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		a = (run = Robolectric.buildActivity(HeartBeatActivity.class).setup()).get();
	}

	Camera surface() {
		// Calls each registered callback's surfaceCreated by hand, then emits a size change, so
		// Preview opens, lights and starts the camera.
		FakeSurfaceHolder holder = shadowOf(a.mPreview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 480, 800);
		return a.mPreview.mCamera;
	}

	// Frames at 30 a second, their red level pulsing at bpm through V, Y held.
	void feed(Camera camera, int seconds, int bpm) {
		int w = 640, h = 480;
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, 0, w * h, (byte) 100);
		for (int i = 0; i < seconds * 30; i++) {
			SystemClock.sleep(33);
			double t = SystemClock.uptimeMillis() / 60000.0;
			// Only the chroma plane varies: a swing of 15 in V moves red by about 1.402 * 15,
			// roughly 21, around the Y of 100; t is in minutes, so the sine runs bpm cycles a
			// minute.
			java.util.Arrays.fill(frame, w * h, frame.length, (byte) (128 + 15 * Math.sin(2 * Math.PI * bpm * t)));
			shadowOf(camera).invokePreviewCallback(frame);
		}
	}

	@Test
	public void startShowsTheLitPreviewAndHandsOnFrames() {
		assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(R.raw.sound2, shadowOf(a.mMedia).getSourceResId());
		ViewGroup content = a.findViewById(android.R.id.content);
		assertSame(a.mPreview, content.getChildAt(0));
		assertSame(a.mDrawOnTop, content.getChildAt(1));
		Camera camera = surface();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		// The first frame only counts towards the ten frames skipped at start.
		assertEquals(1, a.mDrawOnTop.m_delay);
	}

	@Test
	public void pulseAt72EndsTheReadingNear72() {
		// 32 seconds covers the ten skipped frames plus six 5-second steps, so the reading
		// finishes.
		feed(surface(), 32, 72);
		assertEquals(72, a.mDrawOnTop.Favg, 3);
		assertTrue(a.mDrawOnTop.m_c6);
		assertEquals(R.raw.sound1, shadowOf(a.mMedia).getSourceResId());
		Canvas canvas = new Canvas();
		a.mDrawOnTop.draw(canvas);
		assertEquals((int) a.mDrawOnTop.Favg + " BPM", shadowOf(canvas).getDrawnTextEvent(0).text);
		// After six steps m_cycle is 7, so the bar spans w * 6 / 6, the full width.
		assertEquals(a.mDrawOnTop.getWidth(), shadowOf(canvas).getLastDrawnRect().right, 0);
	}

	@Test
	public void touchRestartsTheReading() {
		Camera camera = surface();
		feed(camera, 7, 72);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			a.mDrawOnTop.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		DrawOnTop d = a.mDrawOnTop;
		// The reset is checked field by field; 7 seconds gave one finished step, so m_c1 was set
		// before the touch.
		assertTrue(d.m_firsttime && !d.m_c1 && d.m_count == 0 && d.m_cycle == 1 && d.m_delay == 0);
		assertEquals(0xff08f710, d.linePaint1.getColor());
		assertEquals(R.raw.sound3, shadowOf(a.mMedia).getSourceResId());
		feed(camera, 6, 72);
		// Six seconds after the reset fit one step after the skipped frames, but not two.
		assertTrue(d.m_c1 && !d.m_c2);
	}

	@Test
	public void shareSendsTheResultAndExits() {
		a.mDrawOnTop.Favg = 72.9;
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		a.onOptionsItemSelected(menu.getItem(0));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// 72.9 is expected to show as 72, its int part.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("My heart rate is 72 BMP. Tested @ "));
		assertTrue(a.isFinishing());
		run.destroy();
		// Destroying the activity is expected to release the player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(a.mMedia).getState());
	}

	@Test
	public void menuShowsTheHeartRateDialogs() {
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		a.onOptionsItemSelected(menu.getItem(1));
		assertEquals("All About Heart Rate", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		a.onOptionsItemSelected(menu.getItem(2));
		assertEquals("Target Heart Rate Table", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
