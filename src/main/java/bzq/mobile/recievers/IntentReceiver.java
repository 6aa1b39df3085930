/*
 * Logs the action of each broadcast delivered to it, tagged with the class's simple name, and does
 * nothing further.
 */
package bzq.mobile.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IntentReceiver extends BroadcastReceiver {
    private static final String TAG = "IntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(getClass().getSimpleName(), "onReceive, intent: " + intent.getAction());
    }

}
