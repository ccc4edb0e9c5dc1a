/*
 * Drives PukapuActivity under Robolectric, doing the host's part by hand: touch mode, an
 * accelerometer, window focus and surface callbacks. The game runs on its own loop thread, so
 * tests never step it directly; they read and write Screen's private fields by reflection and poll
 * until a mode, a frame or a value shows up. Random rolls are replaced through the field r, so
 * spawns can be forced or blocked. After each test, the surface is destroyed and the loop thread
 * joined so it does not outlive the test.
 */
package com.beltavex.pukapu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class PukapuActivityTest {
	static final int TITLE = 1, PLAY = 4, GAMEOVER = 6, RANKING = 8;
	static final int GAMEMODE = 4, SCENESTART = 7, SCRX = 10, SCORE = 20;
	ActivityController<PukapuActivity> controller;
	Screen screen;
	SensorManager sensors;

	/** Does the host's part: a phone's touch mode, its accelerometer, window focus and the surface. */
	void launch() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			// Added only when missing, so that getDefaultSensor in onCreate returns a sensor to
			// register against.
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		controller = Robolectric.buildActivity(PukapuActivity.class).setup().windowFocusChanged(true);
		// The screen is the first child of the content frame, where setContentView put it.
		screen = (Screen) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		// Runs surfaceCreated on each callback the screen registered with its fake holder, as a
		// real host would when the surface appears.
		for (SurfaceHolder.Callback c : shadowOf(screen).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(screen.getHolder());
		}
	}

	void destroySurface() throws Exception {
		// The thread is read before the callbacks run so it can still be joined afterwards, for up
		// to 5 s.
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

	interface Check {
		boolean done() throws Exception;
	}

	/**
	 * Polls every 5 ms and fails the test with what it waited for once 10 s have passed.
	 */
	static void await(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!check.done()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Waits for the mode's first frame to have run, so that what the test sets is not reset. */
	void awaitMode(int mode) throws Exception {
		int[] iSys = ints("iSys");
		await("mode " + mode, () -> iSys[GAMEMODE] == mode && iSys[SCENESTART] == 1);
	}

	/**
	 * Any change in iSys[SCRX] counts as one frame having run, so n changes are awaited one at a
	 * time.
	 */
	void frames(int n) throws Exception {
		int[] iSys = ints("iSys");
		for (int i = 0; i < n; i++) {
			int scrx = iSys[SCRX];
			await("a frame", () -> iSys[SCRX] != scrx);
		}
	}

	/** Makes every roll of Rand(n) give roll(n). */
	void rolls(IntUnaryOperator roll) throws Exception {
		set("r", new Random() {
			@Override
			public int nextInt(int n) {
				return roll.applyAsInt(n);
			}
		});
	}

	/** Arranges that no enemy or pickup comes in by chance. */
	void noSpawns() throws Exception {
		// A roll of Rand(100), for example, always gives 99, the top of its range.
		rolls(n -> n - 1);
	}

	void tap(float x, float y) {
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** Taps the middle of the title at y, or the bottom-left corner at y, in the 400x240 picture. */
	void tapMiddle(int y) throws Exception {
		// The y is in picture units and is scaled by scaley to view pixels; x is the view's middle
		// in pixels.
		tap(screen.getWidth() / 2f, y * (float) field("scaley"));
	}

	void tapCorner(int y) throws Exception {
		tap(10, y * (float) field("scaley"));
	}

	void tapStart() throws Exception {
		tapMiddle(140);
	}

	void press(int keyCode) {
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	void back() {
		press(KeyEvent.KEYCODE_BACK);
	}

	void tilt(float x, float y) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(screen.accelerometer, new float[] {x, y, 0}).build());
	}

	/** Puts an enemy on the player, holding the player still. */
	void hit() throws Exception {
		// A tilt of (4, 0) is inside the dead zone, as the tilt test shows, so after one frame the
		// player holds still and its position can be copied.
		tilt(4, 0);
		frames(1);
		ints("tz")[0] = 0;
		ints("tx")[0] = (int) field("sx");
		ints("ty")[0] = (int) field("sy");
	}

	/** Launches, and starts a game in which nothing comes in by chance. */
	void play() throws Exception {
		launch();
		noSpawns();
		awaitMode(TITLE);
		tapStart();
		awaitMode(PLAY);
	}

	/** Ends the game being played, on its last life, with the given score. */
	void gameOver(int score) throws Exception {
		ints("iSys")[SCORE] = score;
		set("zanki", 1);
		hit();
		awaitMode(GAMEOVER);
	}

	@Test
	public void launchLoadsImagesAndScoresThenShowsTitle() throws Exception {
		// Clearing the shared images first shows that launching loads them again.
		Arrays.fill(Screen.Img, null);
		launch();
		assertTrue(shadowOf(sensors).hasListener(screen, screen.accelerometer));
		awaitMode(TITLE);
		for (int n = 0; n <= 8; n++) assertNotNull("grp0" + n, Screen.Img[n]);
		assertEquals(256, Screen.Img[0].getWidth());
		assertArrayEquals(new int[15], ints("hiscore"));
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(screen));
	}

	@Test
	public void newGameAfterGameOverScoresNothingUntilSomethingScores() throws Exception {
		play();
		// Every tz entry is set to 3 before the game ends, yet the new game must still open at
		// score 0.
		Arrays.fill(ints("tz"), 3);
		gameOver(0);
		tap(10, 10);
		awaitMode(TITLE);
		tapStart();
		awaitMode(PLAY);
		frames(3);
		assertEquals(0, ints("iSys")[SCORE]);
	}

	@Test
	public void titleStartsAGameAndOpensTheCornerLink() throws Exception {
		launch();
		awaitMode(TITLE);
		tapCorner(232);
		// The link is awaited by peeking, then one more frame runs before the intent is taken off
		// the queue.
		await("the link", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		frames(1);
		Intent link = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://games.example/game/jm.php", link.getDataString());
		tapStart();
		awaitMode(PLAY);
		assertEquals(0, ints("iSys")[SCORE]);
		assertEquals(3, field("zanki"));
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp")
	public void playScoresAnEnemyThatLeavesAndBackButtonReturnsToTitle() throws Exception {
		play();
		// Enemy 1 starts past the left edge, so leaving scores its 10 points and it is parked at
		// ty 240.
		ints("tz")[1] = 4;
		ints("tx")[1] = -30;
		ints("ty")[1] = 100;
		await("10 points", () -> ints("iSys")[SCORE] == 10);
		assertEquals(240, ints("ty")[1]);
		// A roll of 0 forces an enemy in; spawns are blocked again at once so only one arrives.
		rolls(n -> 0);
		await("an enemy", () -> ints("ty")[0] != 240);
		noSpawns();
		assertTrue("enters at 400 on an 800 px view", ints("tx")[0] <= 400 && ints("tx")[0] > 300);
		assertEquals(400, ints("scx")[0]);
		tapCorner(220);
		awaitMode(TITLE);
	}

	@Test
	public void tiltPastTheDeadZoneMovesThePlayerWithinBounds() throws Exception {
		play();
		// A strong tilt pushes the player to the limits 208 and 176, where it must stop; (4, 0.5)
		// is in the dead zone and keeps it there.
		tilt(9, 2);
		await("bottom right", () -> (int) field("sx") == 208 && (int) field("sy") == 176);
		tilt(4, 0.5f);
		frames(3);
		assertEquals(208, field("sx"));
		assertEquals(176, field("sy"));
		tilt(0, -2);
		await("top left", () -> (int) field("sx") == 0 && (int) field("sy") == 0);
	}

	@Test
	public void pickupsScoreByKind() throws Exception {
		play();
		tilt(4, 0);
		int[] expected = {10, 60, 160};
		// Scores add up: kind 0 gives 10, kind 1 adds 50 to make 60, kind 2 adds 100 to make 160.
		for (int kind = 0; kind < 3; kind++) {
			ints("scz")[kind] = kind;
			ints("scx")[kind] = (int) field("sx");
			ints("scy")[kind] = (int) field("sy");
			int score = expected[kind];
			await(score + " points", () -> ints("iSys")[SCORE] == score);
		}
	}

	@Test
	public void hitCostsALifeAndTheLastOneEntersTheScoreInOrder() throws Exception {
		play();
		// With 500, 300, 100 on the table, a final score of 200 must go in after 300 and push 100
		// down one place.
		System.arraycopy(new int[] {500, 300, 100}, 0, ints("hiscore"), 0, 3);
		tilt(4, 0);
		frames(1);
		set("sx", 100);
		set("sy", 50);
		ints("ty")[2] = 20;
		ints("tz")[2] = 3;
		hit();
		await("a life lost", () -> (int) field("zanki") == 2);
		frames(2);
		// After the hit, the player is back at (0, 112) and enemy 2 is cleared to ty 240.
		assertEquals(0, field("sx"));
		assertEquals(112, field("sy"));
		assertEquals(240, ints("ty")[2]);
		assertEquals("cleared enemies score nothing", 0, ints("iSys")[SCORE]);
		gameOver(200);
		assertArrayEquals(new int[] {500, 300, 200, 100, 0, 0, 0, 0, 0, 0}, Arrays.copyOf(ints("hiscore"), 10));
		tap(10, 10);
		awaitMode(TITLE);
	}

	@Test
	public void rankingBackButtonReturnsToTitle() throws Exception {
		launch();
		awaitMode(TITLE);
		tapMiddle(180);
		awaitMode(RANKING);
		tapCorner(232);
		awaitMode(TITLE);
	}

	@Test
	public void scoresAreSavedWhenTheSurfaceGoesAndReadAtTheNextLaunch() throws Exception {
		play();
		ints("hiscore")[0] = 300;
		gameOver(70000);
		destroySurface();
		byte[] saved = Files.readAllBytes(save().toPath());
		// Eight bytes, from offset 8 to 15 of the saved file, are compared as written.
		assertArrayEquals(new byte[] {0, 1, 0x11, 0x70, 0, 0, 1, 0x2c}, Arrays.copyOfRange(saved, 8, 16));
		controller.pause().stop().destroy();
		// A fresh launch must read the saved table back, with 70000 ahead of 300.
		launch();
		awaitMode(TITLE);
		assertArrayEquals(new int[] {70000, 300, 0}, Arrays.copyOf(ints("hiscore"), 3));
	}

	File save() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "save_pukapu.bin");
	}

	@Test
	public void backKeyReturnsToTitleFromPlayAndRankingAndClosesFromTitle() throws Exception {
		launch();
		awaitMode(TITLE);
		tapStart();
		awaitMode(PLAY);
		back();
		awaitMode(TITLE);
		tapMiddle(180);
		awaitMode(RANKING);
		back();
		awaitMode(TITLE);
		// A key other than back must not close the activity.
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(controller.get().isFinishing());
		back();
		// Closing from the title writes the save file first.
		assertTrue(save().exists());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void tiltReadingsAreTruncatedAndOnlyTheAccelerometersAreKept() throws Exception {
		launch();
		SensorEvent event = SensorEventBuilder.newBuilder(screen.accelerometer, new float[] {0.87f, -0.87f, 9.81f}).build();
		shadowOf(sensors).sendSensorEventToListeners(event);
		float[] values = event.values;
		assertSame(values, field("acceleration"));
		// Readings are cut toward zero to one decimal: 0.87 becomes 0.8, -0.87 becomes -0.8, and
		// 9.81 becomes 9.8; the screen keeps the event's own array.
		assertArrayEquals(new float[] {0.8f, -0.8f, 9.8f}, values, 0);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		// A gyroscope event passed straight to onSensorChanged leaves the kept accelerometer array
		// in place.
		screen.onSensorChanged(SensorEventBuilder.newBuilder(gyroscope, new float[] {1, 2, 3}).build());
		assertSame(values, field("acceleration"));
	}
}
