/*
 * Elects one app, among the installed packages whose services answer the coordination action, as
 * the main data collector, and starts or stops the local collection services to match.
 * startCoordination and stopCoordination send a start command with a boolean extra. onStartCommand
 * then runs the election off the main thread. findMainCollector asks each peer for its
 * CoordinationInfo by binding to that peer's coordinator and sending message 1, and the peer
 * answers with message 2. The handler stores the reply in the static coordinationInfo under lock
 * and wakes the thread waiting in fetchCoordinationInfo. After the election, LorvivelManager
 * starts the services if this package won and stops them otherwise.
 */
package com.lorvivel.android.coordinate;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lorvivel.sync.ApiConfig;
import com.lorvivel.sync.AuthManager;
import com.lorvivel.sync.EventLogger;
import com.lorvivel.sync.NetworkUtils;
import com.lorvivel.sync.LorvivelManager;

import java.util.List;

public class LorvivelCoordinator extends Service {
    /**
     * Wraps the handler that serves requests and receives replies. Its binder is returned from
     * onBind, and it is set as replyTo so that peers answer here.
     */
    private Messenger messenger;
    /**
     * One connection object is shared by every bind. It sends the request and unbinds itself as
     * soon as it connects.
     */
    private ServiceConnection connection;

    /**
     * Guards coordinationInfo, which passes the latest peer reply from the handler to the thread
     * blocked in fetchCoordinationInfo.
     */
    private static final Object lock = new Object();
    private static CoordinationInfo coordinationInfo;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // messenger is created in onCreate, which the system runs before onBind.
        return messenger.getBinder();
    }

    /**
     * Both start and stop go through a start command. The boolean extra tells onStartCommand which
     * one was asked for.
     */
    public static void startCoordination(Context context) {
        Intent intent = new Intent(context, LorvivelCoordinator.class);
        intent.putExtra("com.lorvivel.COORDINATION_ACTION", true);
        context.startService(intent);
    }

    public static void stopCoordination(Context context) {
        Intent intent = new Intent(context, LorvivelCoordinator.class);
        intent.putExtra("com.lorvivel.COORDINATION_ACTION", false);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A Handler built with no arguments uses the looper of the thread running onCreate, so
        // replies arrive there rather than on the waiting worker thread.
        messenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A what of 1 is a peer asking for this app's state. The answer is a what of 2
                // with this app's own info in a Bundle, sent to the peer's replyTo.
                if (msg.what == 1) {
                    Message reply = Message.obtain();
                    reply.what = 2;
                    reply.setData(new CoordinationInfo(LorvivelCoordinator.this).toBundle());
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        EventLogger.getInstance(LorvivelCoordinator.this).log("Exception", "Failed replying with logged in status [" + getPackageName() + "," + reply + "]");
                    }
                } else if (msg.what == 2) {
                    synchronized (lock) {
                        Bundle data = msg.getData();
                        coordinationInfo = new CoordinationInfo(data);
                        lock.notifyAll();
                    }
                }
            }
        });

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Messenger messenger = new Messenger(service);
                Message msg = Message.obtain();
                msg.what = 1;
                msg.replyTo = LorvivelCoordinator.this.messenger;
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    EventLogger.getInstance(LorvivelCoordinator.this).log("Exception", "Failed requesting logged in status [" + getPackageName() + ", ]");
                }
                // Unbinding right away is enough, because the reply comes back through the replyTo
                // messenger and not through this connection.
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A request for one package's info starts its own thread, because fetchCoordinationInfo
        // blocks for up to 5 seconds while it waits.
        if (intent != null && "com.lorvivel.ACTION_GET_APP_COORDINATION_INFO".equals(intent.getAction()) && intent.hasExtra("com.lorvivel.EXTRA_PACKAGE_NAME")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String packageName = intent.getStringExtra("com.lorvivel.EXTRA_PACKAGE_NAME");
                    fetchCoordinationInfo(LorvivelCoordinator.this, packageName);
                }
            }).start();
        } else if (intent != null && intent.hasExtra("com.lorvivel.COORDINATION_ACTION")) {
            new AsyncTask<Intent, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Intent... params) {
                    boolean start = intent.getBooleanExtra("com.lorvivel.COORDINATION_ACTION", true);
                    EventLogger.getInstance(LorvivelCoordinator.this).log("Coordinate", "Coordinator start [" + start + "]");
                    // Only a start request combined with winning the election leads to
                    // startServices. A stop request, or a start that loses, both lead to
                    // stopServices.
                    if (start && isMainCollector(LorvivelCoordinator.this)) {
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    try {
                        super.onPostExecute(result);
                        if (result != null) {
                            if (result) {
                                LorvivelManager.getInstance().startServices(LorvivelCoordinator.this);
                            } else {
                                LorvivelManager.getInstance().stopServices(LorvivelCoordinator.this);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute(intent);
        }

        // START_STICKY lets the system recreate the service after it is killed. It is then
        // restarted with a null intent, which both branches skip.
        return START_STICKY;
    }

    private boolean isMainCollector(Context context) {
        String mainCollector = findMainCollector(context);
        EventLogger.getInstance(context).log("Coordinate", mainCollector + " was chosen as main data collector");
        // mainCollector is null when no package qualifies. equals(null) is false, so in that case
        // this app does not collect.
        if (context.getPackageName().equals(mainCollector)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A peer counts only if its staging flag matches this build and it is logged in. A logged-in
     * weave package, staging or not, wins at once. Otherwise the highest version wins. For
     * example, logged-in peers at 1.2 and 1.10 give 1.10, because 10 > 2. Equal non-null versions
     * replace the earlier pick, so the last one in query order wins. A peer that is not logged in
     * never blocks a later one, since mainCollector stays null.
     */
    private String findMainCollector(Context context) {
        String mainCollector = null;
        String bestVersion = null;

        Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_COORDINATION");
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(intent, 0);
        // With no match, null is returned, so isMainCollector gives false and services are
        // stopped.
        if (resolveInfos == null || resolveInfos.size() == 0) {
            EventLogger.getInstance(context).log("Coordinate", "No apps that support Lorvivel coordination found. that's odd....");
        } else {
            for (ResolveInfo resolveInfo : resolveInfos) {
                String packageName = resolveInfo.serviceInfo.applicationInfo.packageName;
                // Each peer other than this app costs a bind and a wait of up to 5 seconds, so
                // this has to run off the looper that delivers replies.
                CoordinationInfo lorvivelCoordinationInfo = fetchCoordinationInfo(context, packageName);
                if (lorvivelCoordinationInfo != null) {
                    EventLogger.getInstance(LorvivelCoordinator.this).log("Coordinate", "App coordination info for " + packageName + ": [" + lorvivelCoordinationInfo + "]");
                    if (ApiConfig.isStaging == lorvivelCoordinationInfo.staging) {
                        if (packageName.equals("com.lorvivel.weave") || packageName.equals("com.lorvivel.weave.staging")) {
                            if (lorvivelCoordinationInfo.isLoggedIn()) {
                                return packageName;
                            }
                        } else {
                            if (mainCollector == null || compareVersions(lorvivelCoordinationInfo.getVersion(), bestVersion) > 0 || (lorvivelCoordinationInfo.getVersion() != null && lorvivelCoordinationInfo.getVersion().equals(bestVersion))) {
                                if (lorvivelCoordinationInfo.isLoggedIn()) {
                                    mainCollector = packageName;
                                    bestVersion = lorvivelCoordinationInfo.getVersion();
                                }
                            }
                        }
                    }
                }
            }
        }
        return mainCollector;
    }

    /**
     * Compares dot-separated parts in turn, as numbers where both are numbers (4.2.14 is above
     * 4.2.9), else as plain strings; a version with more parts sorts above its prefix. Empty or
     * null sorts lowest, e.g. ("", "1.0") gives -1.
     */
    private int compareVersions(String ver1, String ver2) {
        if (TextUtils.isEmpty(ver1) && TextUtils.isEmpty(ver2)) {
            return 0;
        } else if (TextUtils.isEmpty(ver1)) {
            return -1;
        } else if (TextUtils.isEmpty(ver2)) {
            return 1;
        } else {
            String[] parts1 = ver1.split("\\.");
            String[] parts2 = ver2.split("\\.");
            for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
                int result = parts1[i].matches("\\d+") && parts2[i].matches("\\d+")
                        ? Long.compare(Long.parseLong(parts1[i]), Long.parseLong(parts2[i])) : parts1[i].compareTo(parts2[i]);
                if (result != 0) {
                    return result;
                }
            }
            // Reached only when all shared parts are equal. For example, "1.2.1" against "1.2"
            // gives 3 - 2 = 1.
            return parts1.length - parts2.length;
        }
    }

    /**
     * This app's own info is built directly, without binding. For another package,
     * createPackageContext first checks that the package exists; if it does not, null is returned.
     * Null is also returned when no reply arrives within the wait.
     */
    private CoordinationInfo fetchCoordinationInfo(Context context, String packageName) {
        CoordinationInfo coordinationInfo = null;
        if (context == null) return coordinationInfo;
        if (context.getPackageName().equals(packageName)) {
            coordinationInfo = new CoordinationInfo(context);
        } else {
            Context packageContext;
            try {
                packageContext = context.createPackageContext(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return coordinationInfo;
            }

            try {
                synchronized (lock) {
                    // Cleared first so that a reply left over from an earlier peer is not returned
                    // if this peer does not answer.
                    LorvivelCoordinator.coordinationInfo = null;
                    // Intent(packageContext, ...) targets the LorvivelCoordinator component inside
                    // the peer package.
                    context.bindService(new Intent(packageContext, LorvivelCoordinator.class), connection, BIND_AUTO_CREATE);
                    // wait releases lock, which lets the handler's synchronized block store the
                    // reply and notify. After 5000 ms it returns with whatever is stored.
                    lock.wait(5000);
                }
            } catch (InterruptedException e) {
            }
            coordinationInfo = LorvivelCoordinator.coordinationInfo;
        }
        return coordinationInfo;
    }

    /**
     * Snapshot of one package's login state, SDK version name and staging flag. It is built
     * locally from a Context or decoded from a peer's Bundle; toBundle and the Bundle constructor
     * use the same keys.
     */
    private class CoordinationInfo {

        private boolean loggedIn;
        private String version;
        private boolean staging;

        CoordinationInfo(Context context) {
            this.loggedIn = checkLoggedIn(context);
            this.version = NetworkUtils.getSdkVersionName();
            this.staging = ApiConfig.isStaging;
        }

        public CoordinationInfo(Bundle bundle) {
            this.loggedIn = bundle.getBoolean("com.lorvivel.COORDINATION_INFO_IS_LOGGED_IN");
            this.version = bundle.getString("com.lorvivel.KEY_COORDINATION_INFO_VERSION");
            // A reply without the staging key reads as not staging.
            this.staging = bundle.getBoolean("com.lorvivel.KEY_COORDINATION_INFO_IS_STAGING", false);
        }

        public boolean isLoggedIn() {
            return loggedIn;
        }

        public String getVersion() {
            return version;
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.lorvivel.COORDINATION_INFO_IS_LOGGED_IN", isLoggedIn());
            bundle.putString("com.lorvivel.KEY_COORDINATION_INFO_VERSION", getVersion());
            // Writes this build's ApiConfig.isStaging and not the staging field. For info built
            // from a Context the two are equal.
            bundle.putBoolean("com.lorvivel.KEY_COORDINATION_INFO_IS_STAGING", ApiConfig.isStaging);
            return bundle;
        }

        @Override
        public String toString() {
            return "isLoggedIn: " + loggedIn + ", version: " + version + ", isStaging: " + staging;
        }

        private boolean checkLoggedIn(Context context) {
            // Logged in means AuthManager currently holds a session.
            return AuthManager.getInstance(context).getSession() != null;
        }
    }
}
