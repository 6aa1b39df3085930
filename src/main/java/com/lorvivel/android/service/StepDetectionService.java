package com.lorvivel.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener2;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceStateTable;
import com.lorvivel.android.database.LogsTableHandler;
import com.lorvivel.android.database.StepsLoggingTable;
import com.lorvivel.android.object.wakeup.WakeUpActivityHandler;
import com.lorvivel.android.service.stepdetection.CustomStepDetectorServiceWithWakelock;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.NetworkUtils;
import com.lorvivel.sync.RatatouilleTracker;

/**
 * Counts steps per wall-clock minute, from the step detector sensor when the device has one,
 * otherwise from a custom detector driven by broadcasts, and stores each completed minute.
 */
@SuppressLint("NewApi")
public class StepDetectionService extends Service {
	private SensorManager sensorManager;
	private Sensor stepSensor;
	private SensorEventListener2 stepListener;
	private long timeOffset = Long.MIN_VALUE;
	private SensorEventListener2 timeSyncListener;
	private long stepWindowStart;
	private int stepCount;

	@Override
	public void onCreate() {
		super.onCreate();
		EventLogger.getInstance(this).log("Steps", getClass().getSimpleName() + " onCreate");
		stepWindowStart = toMinuteStart(System.currentTimeMillis());
		stepCount = 0;

		timeOffset = Long.MIN_VALUE;
		// Availability is recorded as device state before a detector is chosen.
		boolean stepDetectorAvailable = NetworkUtils.hasStepDetector(this);
		DeviceStateTable.getInstance().insertState(this, "hasStepDetectorSensorFeature", String.valueOf(stepDetectorAvailable), Consts.Source.continuous.name());
		if(stepDetectorAvailable) {
			startAndroidSensorDetector();
		} else {
			startCustomDetector();
		}
	}

	private void startCustomDetector() {
		// With custom detection disabled nothing is registered, so no steps are counted.
		if (!AuthManager.getInstance(this).isCustomStepDetectionEnabled()) {
			return;
		}
		// CUSTOM STEP SOLUTION
		IntentFilter stepsChangedFilter = new IntentFilter();
		stepsChangedFilter.addAction("com.steps.STEPS_CHANGED");
		registerReceiver(stepsChangedReceiver, stepsChangedFilter);

		IntentFilter stopStepCustomFilter = new IntentFilter();
		stopStepCustomFilter.addAction("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID");
		registerReceiver(customStopReceiver, stopStepCustomFilter);

		Intent customStepCounter = new Intent(this, CustomStepDetectorServiceWithWakelock.class);
		startService(customStepCounter);
		logStateChange("startCustom");
		EventLogger.getInstance(this).log("Steps", getClass().getSimpleName() + " startCustomStepDetector");
	}

	private void startAndroidSensorDetector() {
		if(timeSyncListener == null) {
			// Computes the offset between the sensor timestamps and the wall clock from the first event.
			timeSyncListener = new SensorEventListener2() {
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				public void onSensorChanged(SensorEvent event) {
					if(event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
						// Sensor timestamps are nanoseconds. Example: wall clock 90,000 ms and
						// timestamp 5,000,000,000 ns (5,000 ms) give an offset of 85,000 ms.
						timeOffset = System.currentTimeMillis() - (event.timestamp / 1000 / 1000);
						if(sensorManager != null) {
							// Only the first event is needed; later steps use the stored offset.
							sensorManager.unregisterListener(timeSyncListener);
						}
					}
				}

				@Override
				public void onFlushCompleted(Sensor sensor) {
				}
			};
		}

		if(stepListener == null) {
			stepListener = new SensorEventListener2() {
				private long lastBatchTime = Long.MIN_VALUE;
				private int consecutiveCount = 0;
				private long lastSteps = 0;

				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}

				public void onSensorChanged(SensorEvent event) {
					// Steps arriving before the offset is known are dropped; the offset listener
					// has zero batching latency, so it normally sees the first event.
					if(event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR && timeOffset != Long.MIN_VALUE) {
						long time = (event.timestamp / 1000 / 1000) + timeOffset;
						// lastBatchTime starts at Long.MIN_VALUE, so the first event always opens
						// a run. It stays at the run's first event, and each event within 10 s of
						// it extends the run.
						if(lastBatchTime > 0 && time - lastBatchTime <= 10000) {
							consecutiveCount++;
							// More than 30 events within 10 s switch to the custom detector when
							// it is enabled; otherwise counting continues on the sensor.
							if(consecutiveCount > 30) {
								if(AuthManager.getInstance(getApplicationContext()).isCustomStepDetectionEnabled()) {
									stopAndroidSensorDetector();
									logStateChange("defaultToCustom");
									startCustomDetector();
									return;
								}
							}
						} else {
							consecutiveCount = 1;
							lastBatchTime = time;
						}
						// Source 0 marks sensor steps; the custom detector's broadcasts use 3.
						recordSteps(time, 0);
					}
				}

				@Override
				public void onFlushCompleted(Sensor sensor) {
				}
			};
		}

		sensorManager = (SensorManager)getSystemService(Service.SENSOR_SERVICE);
		stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

		if(stepSensor != null) {
			sensorManager.registerListener(stepListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, getMaxBatchLatencyUs(stepSensor));
			sensorManager.registerListener(timeSyncListener, stepSensor, SensorManager.SENSOR_DELAY_NORMAL, 0);

			logStateChange("startDefault");
			EventLogger.getInstance(this).log("Steps", getClass().getSimpleName() + " startAndroidStepDetectorSensor");
		}
	}

	private void recordSteps(long newStepTime, int connectionSource) {
		// Minute boundaries are compared, not 60 s spans; e.g. 119,999 ms and 120,000 ms fall in
		// different windows.
		if(stepWindowStart / 1000 / 60 != newStepTime / 1000 / 60) {
			long newStepWindowStart = toMinuteStart(newStepTime);
			// A finished minute is stored only if it had steps; the new step is then counted in
			// the new window.
			if(stepCount != 0) {
				StepsLoggingTable.getInstance().insertSteps(this, stepWindowStart, stepCount, connectionSource);
				WakeUpActivityHandler.getInstance().onStepsDetected(this, stepCount);
				RatatouilleTracker.getInstance(getApplicationContext()).updateMobileStepsChannelData(stepWindowStart, newStepWindowStart, stepCount);
			}
			stepCount = 0;
			stepWindowStart = newStepWindowStart;
		}
		stepCount++;
	}
	
	private long toMinuteStart(long time) {
		// Example: 125,500 becomes 120,000.
		return (time / 60000) * 60000;
	}

	private BroadcastReceiver stepsChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.steps.STEPS_CHANGED".equals(intent.getAction())) {
				recordSteps(System.currentTimeMillis(), 3);
			}
		}

	};
	
	private BroadcastReceiver customStopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.steps.ACTION_STOP_STEP_CUSTOM_START_ANDROID".equals(intent.getAction())) {
				stopCustomDetector();
				logStateChange("customToDefault");
				startAndroidSensorDetector();
			}
		}

	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(sensorManager != null && stepListener != null) {
			// Flush makes the sensor deliver batched events now, so pending steps reach
			// recordSteps.
			sensorManager.flush(stepListener);
		} else {
			if(System.currentTimeMillis() / 1000 / 60 != stepWindowStart / 1000 / 60) {
				if(stepCount > 0) {
					StepsLoggingTable.getInstance().insertSteps(this, stepWindowStart, stepCount, 3);
					WakeUpActivityHandler.getInstance().onStepsDetected(this, stepCount);
				}
				stepCount = 0;
				stepWindowStart = toMinuteStart(System.currentTimeMillis());
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		EventLogger.getInstance(this).log("Steps", getClass().getSimpleName() + " onDestroy");
		// Both detectors are stopped regardless of which one is running.
		stopAndroidSensorDetector();
		stopCustomDetector();
		super.onDestroy();
	}

	private void stopCustomDetector() {
		EventLogger.getInstance(this).log("Steps", getClass().getSimpleName() + " resetStepDetector");
		stepCount = 0;
		// unregisterReceiver throws for a receiver that is not registered, as when custom
		// detection was never started; those exceptions are ignored.
		try {
			unregisterReceiver(stepsChangedReceiver);
		} catch (Exception e) {
		}
		
		try {
			unregisterReceiver(customStopReceiver);
		} catch (Exception e) {
		}
		
		stopService(new Intent(this, CustomStepDetectorServiceWithWakelock.class));
		logStateChange("endCustom");
	}

	private void stopAndroidSensorDetector() {
		EventLogger.getInstance(this).log("Steps", getClass().getSimpleName() + " stopAndroidStepDetectorSensor");
		// The unsaved count of the current minute is discarded.
		stepCount = 0;
		if(sensorManager != null && stepListener != null) {
			sensorManager.unregisterListener(stepListener);
			// The time-sync listener unregisters itself on its first event; before that, it is
			// unregistered here, while the manager is still known.
			sensorManager.unregisterListener(timeSyncListener);
		}
		sensorManager = null;
		// Nulling the listener makes the next start build a new one with its run counters reset.
		stepListener = null;
		logStateChange("endDefault");
	}

	private void logStateChange(String changeType) {
		DeviceStateTable.getInstance().insertState(this, "stepsService", changeType, Consts.Source.onChange.name());
		EventLogger.getInstance(this).log("stepsService", changeType, LogsTableHandler.Category.Steps);
	}

	/**
	 * Batching latency in microseconds derived from the sensor's reserved FIFO size; no batching on Samsung devices.
	 */
	private static int getMaxBatchLatencyUs(Sensor sensor) {
		// Example: 24 reserved events give min(8, 10) = 8 s, i.e. 8,000,000 µs; 60 give 10 s; 1 or
		// fewer give 0, meaning no batching. The manufacturer matched here never batches.
		if(!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
			int reservedEventCount = sensor.getFifoReservedEventCount();
			if(reservedEventCount > 1) {
				return (int)Math.min(reservedEventCount / 3, 10L) * 1000 * 1000;
			}
		}
		return 0;
	}
}
