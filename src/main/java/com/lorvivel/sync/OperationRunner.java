package com.lorvivel.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * @hide
 */
public class OperationRunner {
    private static OperationRunner instance;

    /**
     * Created on first call and reused afterwards.
     */
    public static OperationRunner getInstance() {
        if (instance == null) {
            instance = new OperationRunner();
        }

        return instance;
    }


    public OperationRunner() {
    }

    /**
     * Each call starts its own HandlerThread and runs the runnable there, not on the caller's
     * thread. getLooper waits until that thread's looper is ready. The looper quits once the
     * runnable has run, which ends the thread.
     */
    public void runInThread(Context context, String name, Runnable runnable) {
        try {
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            Looper looper = thread.getLooper();
            Handler handler = new Handler(looper);
            handler.post(runnable);
            thread.quitSafely();
        } catch (Exception ex) {
            ex.printStackTrace();
            // context may be null, in which case the failure is only printed.
            if (context != null) {
                EventLogger.getInstance(context).logEvent("Exception", ex.getMessage());
            }
        }
    }
}
