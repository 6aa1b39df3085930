/*
 * Shows a one-time agreement screen and records the user's consent in a shared-preference file
 * before moving on to HippoMainActivity. When a stored agreement is found at creation, the screen
 * is skipped straight to HippoMainActivity. Pressing the confirmation button saves the agreement,
 * starts the main activity and, if any of four location or storage permissions is missing, asks
 * for all four; the result handler then brings HippoMainActivity to the front. Pressing back
 * clears the preference file when an agreement is stored, so it is asked for again next time, and
 * stopping or restarting the activity also finishes it.
 */
package bzq.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import bzq.mobile.PermissionsCallback;
import bzq.mobile.R;
import bzq.mobile.utils.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class Onboarding extends Activity implements PermissionsCallback {

    public String tag = Onboarding.class.getSimpleName();

    /**
     * Request code for the permission request made on confirmation; RuntimePermissionActivity also
     * matches 123 when it reports a granted fine-location request.
     */
    public static final int LOCATION_REQ_CODE = 123;

    ActivityCompat.OnRequestPermissionsResultCallback per = new ActivityCompat
            .OnRequestPermissionsResultCallback() {
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[]
                permissions, @NonNull int[] grantResults) {

        }
    };


    /**
     * Opened by name, so other activities using the same name share it; this class reads and
     * writes only GlobalParamOnboarding, but onBackPressed clears every key in the file.
     */
    SharedPreferences sharedPrefForAllActivities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Runs on every creation, including ones that then skip straight to the main activity, so
        // the Register_WiFi event is logged each time this screen is created.
        logRegister_WiFiEvent();


        sharedPrefForAllActivities = getSharedPreferences("Shared_Info_Between_Activites",
                Context.MODE_PRIVATE);


        Button ConfirmationBtn = findViewById(R.id.Button_confirmation);
        ConfirmationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Onboarding.this, HippoMainActivity.class);


                // commit writes synchronously, so the agreement is stored before the main activity
                // is started.
                SharedPreferences.Editor editor =
                        Onboarding.this.sharedPrefForAllActivities.edit();
                editor.putString("GlobalParamOnboarding", "Agree");
                editor.commit();

                startActivity(i);
                // True when any of the four permissions is missing; all four are then asked for.
                boolean needToAskPermission =
                        ActivityCompat.checkSelfPermission(getApplicationContext(),
                                android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                        PackageManager.PERMISSION_GRANTED ||

                        //extra permissions to save maps to external storage
                        ActivityCompat.checkSelfPermission(getApplicationContext(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(getApplicationContext(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED;


                // The answer to this request arrives in onRequestPermissionsResult of this class.
                if (needToAskPermission) {
                    //extra permissions to save maps to external storage
                    ActivityCompat.requestPermissions(Onboarding.this,
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION
                                    , Manifest.permission.ACCESS_COARSE_LOCATION,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                            }, LOCATION_REQ_CODE);


                }

            }
        });




        // Any non-empty stored value counts as agreement, not only "Agree"; an empty or missing
        // value keeps the onboarding on screen.
        String OnboardingAgree=
                sharedPrefForAllActivities.getString("GlobalParamOnboarding","");
        if(OnboardingAgree!=null)//skip the onboarding if the user already agreed
        {
            if (OnboardingAgree.length()>0) {
                Intent intent = new Intent(getApplicationContext(), HippoMainActivity.class);
                // If HippoMainActivity is already in the task, the activities above it are closed;
                // finish and return keep this screen out of the back stack and skip the rest of
                // onCreate.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }
        }
    }




    @Override
    public void onBackPressed() {

        super.onBackPressed();

        String OnboardingAgree=
                sharedPrefForAllActivities.getString("GlobalParamOnboarding","");
        // With no agreement stored, back ends the whole process through System.exit, so the
        // clearing below is reached only when an agreement exists.
        if(OnboardingAgree==null || OnboardingAgree.matches(""))
        {
            finish();
            System.exit(0);
        }


        // Clears every key in the shared file, removing the agreement so the next launch shows the
        // onboarding again.
        SharedPreferences.Editor et = sharedPrefForAllActivities.edit();
        et.clear();
        et.apply();


        finish();
        return;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "In the onStart() event");
        Log.e(tag, "File Not Found");
    }


    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(tag, "In the onRestart() event");
        Log.e(tag, "File Not Found");

        // Returning to this activity after it was stopped replaces it with HippoMainActivity.
        finish();
        Intent i = new Intent(this, HippoMainActivity.class);
        startActivity(i);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "In the onResume() event");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "In the onPause() event");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finishing on every stop means the onboarding does not stay in the back stack once
        // another screen covers it or the app goes to the background.
        finish();

        Log.d(tag, "In the onStop() event");
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "In the onDestroy() event");
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {

        // HippoMainActivity opens whether or not the permissions were granted; the one the
        // agreement already started is brought to the front, not started a second time.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Onboarding.this, HippoMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
            }
        });
    }


    @Override
    public void onPermissionResult(int requestCode) {
        android.util.Log.d("TEST", "onPermissionResult: got here");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Onboarding.this, HippoMainActivity.class);
                startActivity(i);

            }
        });

    }

    /**
     * Initialises the Facebook SDK and logs Register_WiFi only when initialisation reports
     * success; otherwise it only writes a debug log.
     */
    public void logRegister_WiFiEvent(){
        FacebookSdk.sdkInitialize(this);
        if (FacebookSdk.isInitialized()) {
            AppEventsLogger logger =
                    AppEventsLogger.newLogger(this, "YOUR_FACEBOOK_APP_ID");
            logger.logEvent("Register_WiFi");
            Log.d("logRegister_WiFiEvent" , " FacebookSdk initializeds and logRegister_WiFiEvent called");

        } else {
            Log.d("logRegister_WiFiEvent" , " FacebookSdk not initialized");
        }

    }
}
