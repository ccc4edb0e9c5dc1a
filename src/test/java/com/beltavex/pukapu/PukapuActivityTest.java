package com.beltavex.pukapu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PukapuActivityTest {
	static final int TITLE = 1, GAMEMODE = 4;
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

	void awaitMode(int mode) throws InterruptedException {
		await("mode " + mode, () -> { try { return mode() == mode; } catch (Exception e) { throw new RuntimeException(e); } });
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
}
