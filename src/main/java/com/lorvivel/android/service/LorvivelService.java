package com.lorvivel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorvivel.sync.LorvivelServiceBinder;
import com.lorvivel.sync.LorvivelServiceController;

/**
 * Bound service that hands start commands to its controller and exposes the binder created in
 * onCreate.
 */
public class LorvivelService extends Service {

	protected LorvivelServiceBinder binder;
	protected LorvivelServiceController controller;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(controller != null)
			controller.handleStartCommand(intent, flags, startId);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new LorvivelServiceBinder(this);
		controller = new LorvivelServiceController(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onDestroy() {
		// The controller is released before the service itself is torn down.
		if(controller != null)
			controller.destroy();
		super.onDestroy();
	}

}
