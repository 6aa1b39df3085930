package com.lorvivel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.lorvivel.sync.RequestQueueManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The SDK keeps its database, settings and helpers in static singletons, which Robolectric keeps
 * from one test to the next while it gives each test a new application. Clearing them lets each
 * test start on its own empty database and settings. The stand-in server is started first, so the
 * server URLs (static fields read once) point at it whichever test loads them.
 */
public final class SdkTestSupport {

    private static final String[] SINGLETONS = {
            "com.lorvivel.android.database.DatabaseManager", "com.lorvivel.android.database.ActivityRecognitionTable",
            "com.lorvivel.android.database.AuthorizedAppTable", "com.lorvivel.android.database.BluetoothDetectedDeviceTable",
            "com.lorvivel.android.database.BluetoothDeviceTable", "com.lorvivel.android.database.CapabilityTable",
            "com.lorvivel.android.database.DeviceIdleTable", "com.lorvivel.android.database.DeviceStateTable",
            "com.lorvivel.android.database.DeviceTable", "com.lorvivel.android.database.EventDefinitionTable",
            "com.lorvivel.android.database.EventSubscriberTable", "com.lorvivel.android.database.EventsCollectionLogTable",
            "com.lorvivel.android.database.LocationsLoggingTableHandler", "com.lorvivel.android.database.LogsTableHandler",
            "com.lorvivel.android.database.MiscEventTable", "com.lorvivel.android.database.NetworkPendingCommandsTable",
            "com.lorvivel.android.database.NodeTable", "com.lorvivel.android.database.RatatouileEventsTable",
            "com.lorvivel.android.database.RatatouileLoggingTable", "com.lorvivel.android.database.RunningModeTable",
            "com.lorvivel.android.database.StepsLoggingTable", "com.lorvivel.android.database.SubscriptionsTable",
            "com.lorvivel.android.database.VisibleAccessPointsTable", "com.lorvivel.android.database.VisibleDevicesTable",
            "com.lorvivel.sync.AuthManager", "com.lorvivel.sync.EventLogger", "com.lorvivel.sync.RequestQueueManager",
            "com.lorvivel.sync.LorvivelManager", "com.lorvivel.sync.RatatouilleTracker",
            "com.lorvivel.android.authentication.AuthenticationManager"};

    private SdkTestSupport() {
    }

    /**
     * Drops every SDK singleton (each static field holding an instance of its own class; the old
     * request queue is stopped) and returns the test's application.
     */
    public static Application reset() {
        StandInServer.start();
        try {
            Field queue = RequestQueueManager.class.getDeclaredField("instance");
            queue.setAccessible(true);
            if (queue.get(null) != null) {
                ((RequestQueueManager) queue.get(null)).getQueue().stop();
            }
            for (String name : SINGLETONS) {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return RuntimeEnvironment.getApplication();
    }

    /**
     * What Android does meanwhile: starts each service the code started (one controller a service
     * class, kept in running) and idles the main looper, until the condition holds.
     */
    public static void runServices(Map<String, ServiceController<? extends Service>> running, BooleanSupplier until)
            throws Exception {
        assertTrue("timed out", runServices(running, 500, until));
    }

    /** The same for at most the given number of rounds of 20 ms; whether the condition holds. */
    @SuppressWarnings("unchecked")
    public static boolean runServices(Map<String, ServiceController<? extends Service>> running, int rounds,
            BooleanSupplier until) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < rounds && !until.getAsBoolean(); i++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                ServiceController<? extends Service> controller = running.get(type.getName());
                if (controller == null) {
                    controller = Robolectric.buildService(type, next).create();
                    running.put(type.getName(), controller);
                }
                controller.withIntent(next).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return until.getAsBoolean();
    }
}
