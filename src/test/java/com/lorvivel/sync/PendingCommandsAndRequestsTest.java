/*
 * Checks two layers beneath the sync commands: NetworkPendingCommandsTable storing, restoring and
 * removing a command scheduled for retry, and LorvivelRequest going through RequestQueueManager's
 * Volley queue to a local server route. Each test starts from reset. The request test collects
 * whichever callback fires into an AtomicReference and waits for it with await, which idles the
 * main looper so Volley can deliver.
 */
package com.lorvivel.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.lorvivel.SdkTestSupport;
import com.lorvivel.android.database.NetworkPendingCommandsTable;
import com.lorvivel.android.service.LorvivelService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PendingCommandsAndRequestsTest {

    private Application app;

    @Before
    public void setUp() {
        app = SdkTestSupport.reset();
    }

    @Test
    public void aStoredCommandIsRestoredWithItsStateAndRemoved() {
        LorvivelService service = Robolectric.setupService(LorvivelService.class);
        // 62 is the SendLogCommand code, as the factory test in SdkSyncTest confirms;
        // scheduleRetry stores the command with the path and method to send again.
        SendLogCommand command = new SendLogCommand(service, new Intent().putExtra("com.lorvivel.android.EXTRA_COMMAND", 62));
        command.scheduleRetry("api/logging/debug_logs", Request.Method.POST);

        ArrayList<Command> pending = NetworkPendingCommandsTable.getInstance().getCommands(service);
        assertEquals(1, pending.size());
        Command restored = pending.get(0);
        assertTrue(restored instanceof SendLogCommand);
        // The restored copy keeps its creation time, and its stored form shows a retry count of 1
        // after one scheduleRetry.
        assertEquals(command.getCreationTime(), restored.getCreationTime());
        assertEquals(1, restored.toJson().optInt("retry"));

        // Removal uses the restored instance, so it has to match the stored row without being the
        // same object.
        NetworkPendingCommandsTable.getInstance().removeCommand(service, restored);
        assertTrue(NetworkPendingCommandsTable.getInstance().getCommands(service).isEmpty());
    }

    @Test
    public void requestsCarryTheSessionTokenAndAnswersTheirStatus() throws Exception {
        // The route echoes the Authorization header it received and the JSON body it parsed.
        StandInServer server = StandInServer.start().route("/api/echo", request ->
                StandInServer.Reply.json(new JSONObject().put("auth", request.header("Authorization")).put("got", new JSONObject(request.text()))));
        AuthManager.getInstance(app).setSdkToken("sdk-token");
        AtomicReference<Object> result = new AtomicReference<>();
        // The same result::set serves as both the success and the error callback, so the reference
        // holds the answer or the error, whichever arrives.
        RequestQueueManager.getInstance(app).getQueue().add(new LorvivelRequest(AuthManager.getInstance(app), Request.Method.POST,
                DataApiConfig.baseUrl + "api/echo", new JSONObject().put("a", 1), 0, result::set, result::set));
        JSONObject answer = (JSONObject) await(result);
        assertEquals("Bearer sdk-token", answer.getString("auth"));
        assertEquals(1, answer.getJSONObject("got").getInt("a"));
        // The route never put status_code in its reply, so the request adds the HTTP status to the
        // JSON it delivers.
        assertEquals(200, answer.getInt("status_code"));

        // signed out: a request that requires authentication fails without reaching the server
        AuthManager.getInstance(app).setSdkToken(null);
        // Counting received requests before and after shows that the unauthenticated request never
        // reached the server.
        int received = server.received.size();
        // Clearing the reference first makes await wait for this second request's callback.
        result.set(null);
        LorvivelRequest request = new LorvivelRequest(AuthManager.getInstance(app), Request.Method.GET,
                DataApiConfig.baseUrl + "api/echo", null, result::set, result::set);
        request.setRequiresAuth(true);
        RequestQueueManager.getInstance(app).getQueue().add(request);
        assertTrue(await(result) instanceof AuthFailureError);
        assertEquals(received, server.received.size());
    }

    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        // At most 500 rounds of 20 ms; on timeout it returns null, and the caller's next read of
        // the answer fails.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }
}
