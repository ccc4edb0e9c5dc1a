/*
 * Makes one Screen view the whole content and gives it the sensor manager and default
 * accelerometer, whose readings go to the screen itself.
 */
package com.beltavex.pukapu;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

public class PukapuActivity extends Activity {
	private Screen screen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screen = new Screen(this, null);
		screen.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		screen.accelerometer = screen.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		setContentView(screen);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen gets readings only from here until onPause, which unregisters it from every
		// sensor.
		screen.sensorManager.registerListener(screen, screen.accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onPause() {
		super.onPause();
		screen.sensorManager.unregisterListener(screen);
	}
}
