/*
 * Performs a one-shot location check. connectGoogleApiClient builds and connects a Google Play
 * services client. onConnected then reads the last known fused location, tests it against a
 * latitude/longitude box, and posts a notification when the point lies outside that box.
 * Connection failure, missing permission and a completed check each end in deleteGoogleApiClient,
 * which disconnects and drops the client and the location, so the next connectGoogleApiClient call
 * builds a fresh client.
 */
package bzq.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import bzq.mobile.Beans.Bnotifications;
import bzq.mobile.activity.AppDataRep;
import bzq.mobile.api.HippoLogger;
import bzq.mobile.common.HippoTools;
import bzq.mobile.utils.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

public class LocationUtils implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {

  final String TAG = LocationUtils.class.getSimpleName();

  private Context mContext;

  private GoogleApiClient mGoogleApiClient;
  private Location mLastLocation;

  public LocationUtils(Context context) {
    mContext = context;
  }

  /**
   * Reuses an existing client and calls connect only when that client is not already connected.
   * The outcome arrives asynchronously through onConnected or onConnectionFailed.
   */
  public void connectGoogleApiClient() {
    if (mGoogleApiClient == null) {
      mGoogleApiClient = new GoogleApiClient.Builder(mContext)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
          .build();
    }
    if (!mGoogleApiClient.isConnected()) {
      mGoogleApiClient.connect();
    }
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.e(this.getClass().getSimpleName(), "GPS onConnectionFailed, connectionResult = " + connectionResult);


    // Debug builds also record the failure in HippoLogger and show a short toast.
    if (AppDataRep.IS_DEBUG_VERSION) {
      HippoLogger.getInstance().log("GoogleApiClient onConnectionFailed!");
      Toast.makeText(mContext, "GoogleApiClient onConnectionFailed!", Toast.LENGTH_SHORT).show();
    }
    deleteGoogleApiClient();
  }

  @Override
  public void onConnected(Bundle bundle) {
    try {
      // The method bails out only when neither fine nor coarse location permission is granted, so
      // either one is enough to continue.
      if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
          ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(mContext, "Location permission is off", Toast.LENGTH_LONG).show();
        deleteGoogleApiClient();
        return;
      }

      // getLastLocation returns a cached fix and can return null, for example when no fix exists
      // yet. In that case nothing is checked and no notification is posted.
      mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
      if (mLastLocation != null) {

        double lat = mLastLocation.getLatitude();
        double lng = mLastLocation.getLongitude();

        Log.i(this.getClass().getSimpleName(), "lat = " + lat + "  , lng = " + lng);

        // With airplane mode on, the box check is skipped entirely and no notification is posted.
        if (!HippoTools.isAirplaneModeOn(mContext)) {
          boolean isInCountry = checIfInCountry(lat, lng);

          if (AppDataRep.IS_DEBUG_VERSION) {
            Log.i(this.getClass().getSimpleName(), "checIfInCountry: lat = " + lat + ", lng = " + lng + "---> " + isInCountry);
          }

          if (!isInCountry) {

            // user is out of the country
            Bnotifications.locationNotification(mContext);

          }
        }
      }
    } catch (Exception e) {
      // Any exception during the check is only logged, and execution still reaches the disconnect
      // below.
      Log.e(TAG, e.toString());
    }
    // Runs after both a finished check and a caught exception, so every path through onConnected
    // releases the client.
    deleteGoogleApiClient();
  }

  /**
   * Nulling the field after disconnect makes connectGoogleApiClient build a new client next time
   * instead of reconnecting this one.
   */
  private void deleteGoogleApiClient() {
    if (mGoogleApiClient != null) {
      mGoogleApiClient.disconnect();
    }
    mGoogleApiClient = null;
    mLastLocation = null;
  }

  @Override
  public void onConnectionSuspended(int cause) {
  }

  @Override
  public void onLocationChanged(Location location) {
    Log.i(getClass().getSimpleName(), "onLocationChanged");

    mLastLocation = location;
  }

  /**
   * All bounds are exclusive: lat must lie strictly between FAKE_LAT2 and FAKE_LAT1, and lng
   * strictly between FAKE_LNG1 and FAKE_LNG2, so a point exactly on an edge counts as outside.
   */
  public static boolean checIfInCountry(double lat, double lng) {
    // check if the position lies inside the country's bounding box
    return (lat < AppDataRep.FAKE_LAT1 && lat > AppDataRep.FAKE_LAT2 && lng > AppDataRep.FAKE_LNG1 && lng < AppDataRep.FAKE_LNG2);
  }
}
