package bzq.mobile.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import bzq.mobile.NetService;
import bzq.mobile.R;
import bzq.mobile.api.ApiListener;
import bzq.mobile.api.Utils;
import bzq.mobile.common.HippoTools;
import bzq.mobile.common.LocalPreferences;
import bzq.mobile.utils.Log;

import com.android.volley.Request;

/**
 * The main screen: one button for each of the app's screens, sending the logs, and logout. Until
 * the user has agreed to the onboarding terms, it opens onboarding first.
 */
public class HippoMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hippo_main);

        // A notification that opened this screen has done its job.
        int notificationId = getIntent().getIntExtra("notificationId", 0);
        if (notificationId != 0) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }

        // The background version check, as at boot (ServiceAutoLauncher), unless the backend stopped it.
        HippoTools.initAlarm(this);
        if (!LocalPreferences.getBoolPreference(this, "stop-background-check")) {
            HippoTools.setAlarm(this);
        }

        String agreed = getSharedPreferences("Shared_Info_Between_Activites", Context.MODE_PRIVATE)
                .getString("GlobalParamOnboarding", "");
        if (agreed.isEmpty()) {
            startActivity(new Intent(this, Onboarding.class));
        }

        prefetchLocations();
        open(R.id.btn_download_maps, DownloadMapsActivity.class, null);
        open(R.id.btn_no_wifi, No_WIFI.class, "application_networks_map_local");
        open(R.id.btn_no_wifi2, No_WIFI2.class, "application_networks_map_local");
        startService(new Intent(this, NetService.class));
        open(R.id.btn_networks, NetworkActivity.class, null);
        open(R.id.btn_connection_type, ChangeConnectionTypeActivity.class, null);
        open(R.id.btn_sleep, SleepActivity.class, null);
        findViewById(R.id.btn_send_logs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.sendLog(HippoMainActivity.this);
            }
        });
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDataRep.getInstance().logOut();
                Intent intent = new Intent(HippoMainActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /** The cities list for the map download screen, fetched ahead so that its search has it. */
    private void prefetchLocations() {
        JSONObject body = new JSONObject();
        try {
            body.put("", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utils.performAPI(getApplicationContext(), Request.Method.POST, body,
                System.getProperty("server.url", "https://api.example") + "/api/cities/getcities",
                new ApiListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        MapResourcesSingleton.locationsApiJson = jsonObject;
                    }

                    @Override
                    public void onFail() {
                    }
                });
    }

    /** One entry: the button opens the screen, tracked under the action, if one is given. */
    private void open(int buttonId, final Class<?> screen, final String action) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action != null) {
                    AppDataRep.getInstance().track(action);
                }
                startActivity(new Intent(HippoMainActivity.this, screen));
            }
        });
    }
}
