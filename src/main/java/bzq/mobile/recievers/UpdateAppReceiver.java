/*
 * Resumes the SMCCore engine after a package broadcast that names this app. It does so only when a
 * value is stored under the "CI" preference. Broadcasts for other packages, or arriving while "CI"
 * is unset, are ignored.
 */
package bzq.mobile.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bzq.mobile.PWFApplication;
import bzq.mobile.common.LocalPreferences;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;

public class UpdateAppReceiver extends BroadcastReceiver {
	
	private static final String TAG = "UpdateAppReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

        // Only resume the SMC core when a customer id is stored
        String custId = LocalPreferences.getStringPreference(PWFApplication.getContext(), "CI");
        // Only null counts as unset here; an empty stored string still lets the resume path run.
        if (custId != null){

            Log.i(this.getClass().getSimpleName(), "onReceive, intent: " + intent.getAction());

            // Package broadcasts carry a "package:" URI whose scheme-specific part is the package
            // name, so this yields the name of the package the broadcast is about.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();

            String appPackageName = context.getPackageName();


            if(packageName.equals(appPackageName)){

                // A failure to resume is printed and otherwise swallowed, so the receiver never
                // throws.
                try {
                    Log.d("DIMKA", "SMCCore resumed");
                    SMCCore.resume();

                } catch (SMCException e) {
                    e.printStackTrace();
                }


            }
        }

	}

}
