package com.beltavex.pukapu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class PukapuActivityTest {
	static final int TITLE = 1, PLAY = 4, GAMEOVER = 6, RANKING = 8;
	static final int GAMEMODE = 4, SCENESTART = 7, SCRX = 10, SCORE = 20;
	ActivityController<PukapuActivity> controller;
	Screen screen;
	SensorManager sensors;

	/** Does the host's part: the device's accelerometer, window focus and the surface. */
	Screen launch() {
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		controller = Robolectric.buildActivity(PukapuActivity.class).setup().windowFocusChanged(true);
		screen = (Screen) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		for (SurfaceHolder.Callback c : shadowOf(screen).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(screen.getHolder());
		}
		return screen;
	}

	void destroySurface() throws Exception {
		Thread loop = (Thread) field("mainLoop");
		for (SurfaceHolder.Callback c : shadowOf(screen).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceDestroyed(screen.getHolder());
		}
		if (loop != null) loop.join(5000);
	}

	@After
	public void stopLoop() throws Exception {
		if (screen != null && field("mainLoop") != null) destroySurface();
	}

	Object field(String name) throws Exception {
		Field f = Screen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	void set(String name, Object value) throws Exception {
		Field f = Screen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(screen, value);
	}

	int[] ints(String name) throws Exception {
		return (int[]) field(name);
	}

	int mode() throws Exception {
		return ints("iSys")[GAMEMODE];
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Waits for the mode's first frame to have run, so that what the test sets is not reset. */
	void awaitMode(int mode) throws Exception {
		int[] iSys = ints("iSys");
		await("mode " + mode, () -> iSys[GAMEMODE] == mode && iSys[SCENESTART] == 1);
	}

	void frames(int n) throws Exception {
		int[] iSys = ints("iSys");
		for (int i = 0; i < n; i++) {
			int scrx = iSys[SCRX];
			await("a frame", () -> iSys[SCRX] != scrx);
		}
	}

	/** Arranges that no enemy or pickup comes in by chance. */
	void noSpawns() throws Exception {
		set("r", new Random() {
			@Override
			public int nextInt(int n) {
				return n - 1;
			}
		});
	}

	void tap(float x, float y) {
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	void tapStart() throws Exception {
		tap(screen.getWidth() / 2f, 140 * (float) field("scaley"));
	}

	void tilt(float x, float y) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(screen.accelerometer, new float[] {x, y, 0}).build());
	}

	/** Puts an enemy on the player, holding the player still. */
	void hit() throws Exception {
		tilt(4, 0);
		frames(1);
		ints("tz")[0] = 0;
		ints("tx")[0] = (int) field("sx");
		ints("ty")[0] = (int) field("sy");
	}

	void playToGameOver() throws Exception {
		tapStart();
		awaitMode(PLAY);
		set("zanki", 1);
		hit();
		awaitMode(GAMEOVER);
	}

	@Test
	public void launchLoadsImagesAndScoresThenShowsTitle() throws Exception {
		launch();
		assertTrue(shadowOf(sensors).hasListener(screen, screen.accelerometer));
		awaitMode(TITLE);
		for (int n = 0; n <= 8; n++) assertNotNull("grp0" + n, Screen.Img[n]);
		assertEquals(256, Screen.Img[0].getWidth());
		assertArrayEquals(new int[15], ints("hiscore"));
		controller.pause();
		assertTrue(!shadowOf(sensors).hasListener(screen));
	}

	@Test
	public void newGameAfterGameOverScoresNothingUntilSomethingScores() throws Exception {
		launch();
		noSpawns();
		awaitMode(TITLE);
		Arrays.fill(ints("tz"), 3);
		playToGameOver();
		tap(10, 10);
		awaitMode(TITLE);
		tapStart();
		awaitMode(PLAY);
		frames(3);
		assertEquals(0, ints("iSys")[SCORE]);
	}
}
