/*
 * Shows whether an offline city map is stored on the device and, if so, lets the user open it. On
 * creation it asks for location and storage permissions, then reads the stored map name, the
 * Hebrew name of the chosen location and that map's longitude from three shared-preference files.
 * The Hebrew name decides whether the message and button are shown at all, and the longitude
 * decides what the button does: with no parsable value it shows a wait-and-retry dialog, otherwise
 * it opens offlineMapView. A denied permission closes the screen through
 * onRequestPermissionsResult, which checkPermissions also calls itself when nothing is missing.
 */
package bzq.mobile.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bzq.mobile.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class No_WIFI2 extends AppCompatActivity {

    SharedPreferences sharedPrefIndicateDownloadedOfflineMap;
    SharedPreferences sharedPrefLocationCoordinates;
    SharedPreferences sharedHotspotsAndSearchedLocation;


    /**
     * Public request code for a storage request; its branch in onRequestPermissionsResult only
     * reports a denial, and only when isDebug is true.
     */
    public static final int REQUEST_EXTERNAL_STORAGE_TO_DOWNLOAD_MAPS = 2001;
    /**
     * Request code used by checkPermissions; a result carrying it closes the activity if any
     * permission in it was denied.
     */
    final int REQUEST_CODE_ASK_PERMISSIONS = 5714;
    /**
     * All three are checked together in checkPermissions; onRequestPermissionsResult scans them
     * from last to first, so the last denied one is the one named in the toast.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    private boolean isDebug = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no__wifi2);

        //for offline map
        checkPermissions();

        // Each of these three files is read by name, so the names must match the ones the data
        // was written under.
        sharedPrefIndicateDownloadedOfflineMap= getSharedPreferences(
                "shared_Pref_Indicate_Downloaded_Offline_Map", Context.MODE_PRIVATE);
        sharedPrefLocationCoordinates =
                getSharedPreferences("shared_Pref_Location_Coordinates", Context.MODE_PRIVATE);
        sharedHotspotsAndSearchedLocation = getSharedPreferences("shared_Hotspots_And_Searched_Location", Context.MODE_PRIVATE);

        // The map name read here becomes the suffix of the longitude key below; with no stored
        // name it is empty and the key is just the prefix.
        String Name_of_downloaded_offline_map = sharedPrefIndicateDownloadedOfflineMap.getString
                ("Name_of_ownloaded_offline_map", "");
        String ChosenLocationForOfflineMapInHebrew =
                sharedHotspotsAndSearchedLocation.getString("HotspotsSearchedLocationHebrew","");


        // Stays null when the stored value is missing or not a number: the empty default makes
        // Double.valueOf throw NumberFormatException, which is swallowed. For example, map name
        // "X" reads key "Lon_Location_hotspotsX"; a stored "34.78" gives 34.78, nothing stored
        // gives null.
        Double Chosen_Location_Lon = null;
        try {
            Chosen_Location_Lon = Double.valueOf(sharedPrefLocationCoordinates.getString
                    ("Lon_Location_hotspots" +
                            Name_of_downloaded_offline_map
                    , ""));
        } catch (NumberFormatException e) {
        }


        TextView TextView_MapCheck = ((TextView) findViewById(R.id.TextView_MapCheck));
        TextView buttonBtn = (TextView) findViewById(R.id.buttonBtn);

        // The Hebrew location name is appended to a fixed Hebrew sentence; when the name is empty
        // the text is hidden just below, so the bare sentence is never seen.
        TextView_MapCheck.setText("במכשירך נשמרה מפת העיר " + ChosenLocationForOfflineMapInHebrew);


        // With no stored location name both the message and the button are hidden, so the click
        // handler below can only run when a name exists.
        if (TextUtils.isEmpty(ChosenLocationForOfflineMapInHebrew)) {
            buttonBtn.setVisibility(View.GONE);
            TextView_MapCheck.setVisibility(View.GONE);
        } else {
            buttonBtn.setVisibility(View.VISIBLE);
            TextView_MapCheck.setVisibility(View.VISIBLE);
        }


        // Copied into a final local so the anonymous listener can capture it; the try block above
        // assigns the original variable, so that one cannot be final.
        final Double finalChosen_Location_Lon = Chosen_Location_Lon;
        ((TextView) findViewById(R.id.buttonBtn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {


                // A null longitude means the key was missing or unparsable; the user then gets a
                // dialog asking them, in Hebrew, to wait briefly and come back, rather than
                // opening offlineMapView.
                if (finalChosen_Location_Lon==null) {

                    // The OK button's listener does nothing; pressing it just dismisses the
                    // dialog.
                    DialogInterface.OnClickListener dialogClickListener =
                            new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which){

                        }
                    };


                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage("מפה ירדה, מאתחל נקודות WIFI. " +
                            "אנא המתן זמן קצר והיכנס מחדש.")
                            .setPositiveButton("אישור", dialogClickListener).show();
                } else {
                    Intent MapActivityIntent = new Intent(No_WIFI2.this, offlineMapView.class);
                    startActivity(MapActivityIntent);
                }

        }
    });

        ((ImageView) findViewById(R.id.exit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }



    private void goToMainActivity() {
        finish();

    }

    @Override
    public void onBackPressed() {
        // Back goes through goToMainActivity, which only finishes this screen and so returns to
        // whatever activity is beneath it in the stack.
        goToMainActivity();

    }




    //for map
    /**
     * Checks the dynamically-controlled permissions and requests missing permissions from end user.
     */
    protected void checkPermissions() {
        // Collects only the permissions not yet granted, so the system dialog asks just for those.
        final List<String> missingPermissions = new ArrayList<String>();
        // check all required dynamic permissions
        for (final String permission : REQUIRED_SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions
                    .toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            // When nothing is missing, an all-granted result is built and passed to
            // onRequestPermissionsResult directly, so both paths end in the same handler; it then
            // finds no denial and returns without side effects.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS,
                    grantResults);
        }
    }

    /**
     * Callback that runs after the user approves or disapproves one of the permissions
     * in the REQUIRED_SDK_PERMISSIONS array.
     *
     * Since Android 6.0 sensitive permissions (such as external storage writing) have to be
     * granted by the user at runtime.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String permissions[],
            @NonNull final int[] grantResults) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
        // result was granted; for example [0, -1, 0] sums to -1.
        int sumResults = 0;
        for (final int result : grantResults) {
            sumResults += result;
        }

        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Scanned from the last permission back to the first; the first denial found is
                // named in a toast and closes the screen, so the remaining entries are not
                // checked.
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "Required permission '" + permissions[index]
                                + "' not granted, exiting", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_TO_DOWNLOAD_MAPS:
                // Compares the sum with 0, so a single denial among several results is enough to
                // take this branch.
                if (sumResults != PackageManager.PERMISSION_GRANTED) {
                    if (isDebug)
                        Toast.makeText(this, "The storage permission is necessary for download maps.",
                                Toast.LENGTH_LONG).show();
                }
                break;


        }
    }



}
