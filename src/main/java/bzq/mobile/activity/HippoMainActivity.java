package bzq.mobile.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import bzq.mobile.NetService;
import bzq.mobile.R;

/**
 * The main screen: one button for each of the app's screens, and logout. Until the user has
 * agreed to the onboarding terms, it opens onboarding first.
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

        String agreed = getSharedPreferences("Shared_Info_Between_Activites", Context.MODE_PRIVATE)
                .getString("GlobalParamOnboarding", "");
        if (agreed.isEmpty()) {
            startActivity(new Intent(this, Onboarding.class));
        }

        startService(new Intent(this, NetService.class));
        open(R.id.btn_networks, NetworkActivity.class, null);
        open(R.id.btn_connection_type, ChangeConnectionTypeActivity.class, null);
        open(R.id.btn_sleep, SleepActivity.class, null);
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
