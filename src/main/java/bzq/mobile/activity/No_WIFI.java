/*
 * Shows a screen that offers the offline map saved earlier. On creation it asks for any missing
 * location and storage permissions, then reads three preference files to find the saved map's
 * display name and its longitude. The map button and its caption appear only when a display name
 * is stored. A click opens offlineMapView when a longitude was parsed, and otherwise shows a
 * notice dialog. Permission results arrive in onRequestPermissionsResult, which closes the screen
 * if any requested permission was refused; the exit icon and the back key both just finish the
 * activity.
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

public class No_WIFI extends AppCompatActivity {
    /**
     * These three preference handles stay null until onCreate opens them.
     */
    SharedPreferences sharedPrefIndicateDownloadedOfflineMap;
    SharedPreferences sharedPrefLocationCoordinates;
    SharedPreferences sharedHotspotsAndSearchedLocation;
    /**
     * Id to identify the request for the required permissions.
     */
    final int REQUEST_CODE_ASK_PERMISSIONS = 5714;
    /**
     * * Initialize the required permissions needed for the app specific features.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    ,Manifest.permission.WRITE_EXTERNAL_STORAGE
    ,Manifest.permission.ACCESS_COARSE_LOCATION
            };
    /**
     * Id to identify an external storage permission request.
     */
    public static final int REQUEST_EXTERNAL_STORAGE_TO_DOWNLOAD_MAPS = 2001;
    /**
     * Gates the storage toast in the request-2001 branch of onRequestPermissionsResult; nothing in
     * this class changes it.
     */
    private boolean isDebug=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no__wifi);
        // When every permission is already held, this calls onRequestPermissionsResult directly
        // with all-granted results. Otherwise the system dialog answers later. Either way, the
        // rest of onCreate still runs.
        checkPermissions();

        sharedPrefIndicateDownloadedOfflineMap = getSharedPreferences(
                "shared_Pref_Indicate_Downloaded_Offline_Map", Context.MODE_PRIVATE);

        sharedPrefLocationCoordinates = getSharedPreferences("shared_Pref_Location_Coordinates", Context.MODE_PRIVATE);

        sharedHotspotsAndSearchedLocation = getSharedPreferences("shared_Hotspots_And_Searched_Location", Context.MODE_PRIVATE);
        // The map name read here is appended to the coordinate key below, so the longitude is
        // looked up per map. A missing name gives the bare key with no suffix.
        String Name_of_downloaded_offline_map = sharedPrefIndicateDownloadedOfflineMap.getString("Name_of_ownloaded_offline_map", "");

        String ChosenLocationForOfflineMapInHebrew =
                sharedHotspotsAndSearchedLocation.getString("HotspotsSearchedLocationHebrew", "");

        Double Chosen_Location_Lon=null;

        // The longitude stays null when the stored string is absent (the "" default) or not a
        // number, because Double.valueOf throws NumberFormatException and it is swallowed here.
        // For example, a stored "34.78" becomes 34.78, while "" leaves it null.
        try {
            Chosen_Location_Lon = Double.valueOf(sharedPrefLocationCoordinates.getString("Lon_Location_hotspots"+Name_of_downloaded_offline_map,""));
        } catch (NumberFormatException e) {
        }

        TextView TextView_MapCheck = (TextView)findViewById(R.id.TextView_MapCheck);
        TextView buttonBtn = (TextView)findViewById(R.id.buttonBtn);
        TextView_MapCheck.setText("במכשירך נשמרה מפת העיר "+ChosenLocationForOfflineMapInHebrew);
        // Visibility depends only on the location name, not on the longitude, so the button can be
        // shown while the longitude is null; the click listener handles that case.
        if (TextUtils.isEmpty(ChosenLocationForOfflineMapInHebrew))
        {
            buttonBtn.setVisibility(View.GONE);
            TextView_MapCheck.setVisibility(View.GONE);
        } else
        {
            buttonBtn.setVisibility(View.VISIBLE);
            TextView_MapCheck.setVisibility(View.VISIBLE);
        }

        // A final copy lets the anonymous click listener capture the parsed value.
        final Double finalChosen_Location_Lon = Chosen_Location_Lon;

        ((TextView) this.findViewById(R.id.buttonBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no longitude, the map is not opened; a notice appears instead, and its
                // button listener does nothing, so the screen stays as it is.
                if (finalChosen_Location_Lon==null)
                {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setMessage("מפה ירדה, מאתחל נקודות WIFI. אנא המתן זמן קצר והיכנס מחדש.")
                            .setPositiveButton("אישור", dialogClickListener).show();
                } else {
                    Intent MapActivityIntent = new Intent(No_WIFI.this, offlineMapView.class);
                    startActivity(MapActivityIntent);
                }
            }
        });

        ((ImageView) this.findViewById(R.id.exit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void goToMainActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        goToMainActivity();
    }

    /**
     * The method checks the required SDK permissions exists. If the permissions are missing,
     * permissions request interface is launched asynchronously to have the user grant
     * necessary permissions. Result is delivered
     * {@link #onRequestPermissionsResult(int, String[], int[])}
     */
    protected void checkPermissions() {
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
            // Builds an all-granted array the length of REQUIRED_SDK_PERMISSIONS, so the same
            // handler runs as if the system had granted everything.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS,
                    grantResults);
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all are
        // granted. For example, two denials out of three give -2.
        int finalResult = 0;
        for (int gResult : grantResults) {
            finalResult += gResult;
        }

        switch (requestCode) {

            case REQUEST_CODE_ASK_PERMISSIONS:
                // Walks from the last permission backward and stops at the first refusal it meets,
                // so the toast names the refused permission that comes latest in the array. A
                // single refusal is enough to finish the screen.
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        // close the screen if one permission is not granted
                        Toast.makeText(this, "Required permission '" + permissions[index]
                                + "' not granted, exiting", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                break;

            // Id to identify an external storage permission request for offline map download.
            case REQUEST_EXTERNAL_STORAGE_TO_DOWNLOAD_MAPS:
                // Any nonzero sum means at least one storage-related refusal. Even then, the toast
                // appears only when isDebug is set.
                if (finalResult != 0 && isDebug) {
                    Toast.makeText(this, "The storage permission is necessary for download maps.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }
}
