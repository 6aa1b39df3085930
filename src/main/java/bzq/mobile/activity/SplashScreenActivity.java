/*
 * Plays a splash video, starts analytics and the SMCCore connection manager, and when the video
 * ends sends the user to LoginActivity or HippoMainActivity. The choice is made in
 * launchActivityWrapper from values in LocalPreferences: with no stored customer id the user logs
 * in, otherwise SMCCore activation is started if not done and the main activity opens. A run where
 * the isHippoVersion flag is not yet true logs the user out once before that check. Navigation
 * happens only from the video's completion listener, so the splash stays until playback ends.
 */
package bzq.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.VideoView;

import bzq.mobile.R;
import bzq.mobile.common.AnaliticUtils;
import bzq.mobile.common.LocalPreferences;
import bzq.mobile.core.SMCConnManager;
import bzq.mobile.utils.Log;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;

public class SplashScreenActivity extends Activity {

    public static String MY_ACCOUNT_CONVERSION_ID = "haveToFindOut";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Toggle the soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

        initVideoView();

        // AF Sdk Init
        AnaliticUtils.AFInit(this);

        // WT Sdk Init
        AnaliticUtils.WtInit(this);

        //Log application load event
        AppDataRep.getInstance().track("application_load");

        initSmartConnect();

    }

    private void initVideoView() {
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        // Builds an android.resource URI from the package name and the raw resource id, so the
        // video is played from the app's own resources rather than a file.
        String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.hippotv_splash_video;
        videoView.setVideoURI(Uri.parse(uriPath));
        videoView.requestFocus();
        videoView.setZOrderOnTop(true);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                launchActivityWrapper();
            }
        });
        videoView.start();
        videoView.setVisibility(View.VISIBLE);
    }

    private void initSmartConnect() {
        try {
            // The returned value is discarded; the call is made for the setup it performs, and an
            // SMCException from it or from the status reads is logged without stopping the splash.
            SMCConnManager.getInstance().getSMCConnManager();

            String versionCode = String.valueOf(SMCCore.getVersionCode());
            System.out.println("SMCCoreIPASS SDK VersionCode " + versionCode);
            Log.i("SMCCore", "SMCCore initialized");
            Log.i(this.getClass().getSimpleName(),"SMCCORE isActivated: " + SMCCore.isActivated());

        } catch (SMCException ex) {
            ex.printStackTrace();
            Log.e("SMCException", ex.toString());
        }
    }

    private void launchActivityWrapper() {
        // When the flag is not true, the stored session is logged out and the flag set, so later
        // runs skip this step.
        if (!LocalPreferences.getBoolPreference(this, "isHippoVersion")) {
            AppDataRep.getInstance().logOut();
            LocalPreferences.setParameter(this, "isHippoVersion", true);
        }

        String customerId = LocalPreferences.getStringPreference(this, "customerId");
        boolean isIPassActivated = LocalPreferences.getBoolPreference(this, "isIPassActivated");
        Log.i(this.getClass().getSimpleName(),"isIPassActivated: " + isIPassActivated);

        // A null or an empty customer id both count as not logged in.
        if (customerId == null || customerId.isEmpty()) {
            launchActivity("LoginActivity");
        } else {
            // -100 is used when the status call throws. It differs from ACTIVATION_DONE, so
            // activation is started in that case too.
            int activationStatus = -100;
            try {
                activationStatus = SMCCore.getActivationStatus();
            } catch (SMCException e) {
                Log.e(this.getClass().getSimpleName(),e.toString());
            }
            Log.i(this.getClass().getSimpleName(),"SMCCore.getActivationStatus() = " + activationStatus);
            if (activationStatus != SMCCore.ACTIVATION_DONE) {
                Log.i(this.getClass().getSimpleName(),"SMCCore.getActivationStatus()!= GeneralConstants.ACTIVATION_DONE\nactivate will start!");
                // The main activity is launched right after this call whether or not activation
                // was started.
                AppDataRep.getInstance().activateIPassInBackground();

            }
            launchActivity("HippoMainActivity");
        }
    }

    private void launchActivity(String cls) {
        // Defaults to LoginActivity; only a case-insensitive match of "HippoMainActivity" switches
        // the target, so any other name opens the login screen.
        Intent intent = new Intent(this, LoginActivity.class);
        if (cls.equalsIgnoreCase("HippoMainActivity")) {
            intent = new Intent(this, HippoMainActivity.class);
        }
        // CLEAR_TOP closes activities above an existing instance of the target, and finish removes
        // the splash from the back stack so back cannot return to it; overridePendingTransition(0,
        // 0) turns off the switch animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

}
