/*
 * Base for the long-running services: logs create, start and destroy under the subclass's simple
 * name, returns START_STICKY so the system recreates the service after killing it, and refuses
 * binding by returning null.
 */
package com.lorvivel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.sync.EventLogger;

public class BaseService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		// getClass() gives the runtime subclass, so each service logs under its own name.
		EventLogger.getInstance(this).log("Service", Consts.ServiceActions.startServiceName + this.getClass().getSimpleName());
	}

	@Override
	public void onDestroy() {
		EventLogger.getInstance(this).log("Service", Consts.ServiceActions.destroyServiceName + this.getClass().getSimpleName());
		super.onDestroy();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		EventLogger.getInstance(this).log("Service", Consts.ServiceActions.onStartCommandServiceName + this.getClass().getSimpleName());
		return START_STICKY;
	}
}
