/*
 * Holds app-wide helpers behind a lazily created singleton: clearing stored login data, logging
 * out, sending analytics events and starting SMC SDK activation, plus static location utilities
 * that need no instance. logOut clears the shared preferences through deleteDataFromSP, turns
 * auto-connect off, suspends SMCCore and then reports a logout event through track. track builds
 * the attribute map and hands it to sendTrack, which feeds both analytics back ends. activateIPass
 * and activateIPassInBackground both pass the stored ACA token to ActivationManager; the first
 * moves between screens from the listener, the second only records the outcome.
 */
package bzq.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.LocationManager;

import bzq.mobile.PWFApplication;
import bzq.mobile.common.AnaliticUtils;
import bzq.mobile.common.GeneralConstants;
import bzq.mobile.common.LocalPreferences;
import bzq.mobile.core.ActivationManager;
import bzq.mobile.utils.Log;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AppDataRep {

    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static AppDataRep instance;

    /**
     * LoginActivity reads this to decide whether a failed login redirect is also sent to
     * HippoLogger.
     */
    public static boolean IS_DEBUG_VERSION = false;
    public static double FAKE_LAT1 = 33.169169;
    public static double FAKE_LNG1 = 33.914795;
    public static double FAKE_LAT2 = 29.500424;
    public static double FAKE_LNG2 = 35.91156;


    public static AppDataRep getInstance(){
        if ( instance == null){
            instance = new AppDataRep();
        }
        return instance;
    }

    /**
     * Resets the four keys the login flow writes: token, customerId, CI and the activation flag.
     * logOut uses it, and so does LoginActivity when user creation fails after a successful login.
     */
    public void deleteDataFromSP() {
        LocalPreferences.setParameter( PWFApplication.getContext(), GeneralConstants.ACA_TOKEN,"");
        LocalPreferences.setParameter( PWFApplication.getContext(), "customerId", "");
        LocalPreferences.setParameter( PWFApplication.getContext(), "CI", null);
        LocalPreferences.setParameter( PWFApplication.getContext(), "isIPassActivated", false);
    }


    /**
     * The same event goes to two trackers: the attribute map goes to wtTrack, and only the screen
     * name goes to GATrack under the category "android".
     */
    public void sendTrack(Context context, HashMap<String, String> wtAttr, String screenName) {
        AnaliticUtils.wtTrack(context,wtAttr);
        AnaliticUtils.GATrack(context, "android", screenName);
    }


    /**
     * Preferences are cleared before any SDK call, so stored credentials are gone even if suspend
     * throws. Each later step has its own try, so a failed suspend still lets the logout event be
     * tracked.
     */
    public void logOut() {
        deleteDataFromSP();
        ActivationManager.getInstance().setAutoConnect(false);
        try {
            SMCCore.suspend();
            Log.i(this.getClass().getSimpleName(), "LOGOUT-> SMCCore suspended: " + SMCCore.isSuspended());
        } catch (SMCException e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
        }
        try {
            track("application_logout");
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
        }
    }

    /**
     * The action fills three WT fields, and stage_code comes from a fixed case-insensitive table.
     * For example, "application_benefits" gives "4" and any unlisted action gives "-1". A null
     * action throws at equalsIgnoreCase before anything is sent.
     */
    public void track(String action){
        HashMap<String, String> wtAttr = new HashMap<String, String>();
        wtAttr.put("WT.action",action);
        wtAttr.put("WT.stage_desc",action);
        if (action.equalsIgnoreCase("application_logout"))
            wtAttr.put("WT.stage_code","1");
        else if (action.equalsIgnoreCase("application_help_button"))
            wtAttr.put("WT.stage_code","2");
        else if (action.equalsIgnoreCase("application_networks_map_local"))
            wtAttr.put("WT.stage_code","3");
        else if (action.equalsIgnoreCase("application_benefits"))
            wtAttr.put("WT.stage_code","4");
        else
            wtAttr.put("WT.stage_code","-1");

        wtAttr.put("WT.tpd",getDate());
        wtAttr.put("WT.tpt",getTime());
        wtAttr.put("WT.action_av",action);
        AppDataRep.getInstance().sendTrack(PWFApplication.getContext(), wtAttr,"Main Screen");
    }

    /**
     * Formats the current local date as day, abbreviated month name and four-digit year; the month
     * name follows the default locale.
     */
    public String getDate() {
        Calendar c = Calendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        return df.format(c.getTime());
    }

    /**
     * The hour field runs 0–23 and the locale's AM/PM marker is appended, so a quarter past two in
     * the afternoon prints as 14:15:00 PM.
     */
    public String getTime() {
        Calendar c = Calendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss a");
        return df.format(c.getTime());
    }

    /**
     * On success, the activation flag is stored only when the caller's simple class name is
     * "LoginActivity"; then the given intent is started and the caller finished. On a failed
     * activation, or an SMCException thrown by activate itself, LoginActivity opens instead. The
     * calling activity is finished in all three cases.
     */
    public void activateIPass(final Activity activity,Intent intent){
        try{
            ActivationManager.getInstance().activate(
                    LocalPreferences.getStringPreference( PWFApplication.getContext(), GeneralConstants.ACA_TOKEN),
                    new ActivationManager.ipassActivationListener() {
                        @Override
                        public void onActivated() {
                            if(activity.getClass().getSimpleName().equals("LoginActivity"))
                                LocalPreferences.setParameter(activity, "isIPassActivated", true);

                            activity.startActivity(intent);
                            activity.finish();
                        }

                        @Override
                        public void onFailActivated() {
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            activity.finish();
                        }
                    });
        } catch (SMCException e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
            // a failed call goes on as a failed activation does
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
        }
    }

    /**
     * Same activation with no screen involved: success writes the flag through the application
     * context, so no activity has to be alive, and failure is only logged. LoginActivity calls
     * this after login when SMCCore is not suspended.
     */
    public void activateIPassInBackground(){
        try {
            ActivationManager.getInstance().activate(
                    LocalPreferences.getStringPreference( PWFApplication.getContext(), GeneralConstants.ACA_TOKEN),
                    new ActivationManager.ipassActivationListener() {
                        @Override
                        public void onActivated() {
                            LocalPreferences.setParameter( PWFApplication.getContext(), "isIPassActivated", true);
                            Log.i("activateIPassInBg","iPass onActivated");
                        }

                        @Override
                        public void onFailActivated() {
                            Log.e("activateIPassInBg","iPass onFailActivated");
                        }
                    });
        } catch (SMCException e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
        }
    }

    /**
     * getAllProviders lists providers whether enabled or not, so this reports whether the device
     * has a GPS provider at all, not whether it is switched on.
     */
    public static boolean hasGpsModule(Context context){
        boolean hasModule = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers){
            if(provider.equals(LocationManager.GPS_PROVIDER)) {
                hasModule = true;
                break;
            }
        }
        return hasModule;
    }

    /**
     * Same check as hasGpsModule, for the network location provider.
     */
    public static boolean hasNetworkModule(Context context){
        boolean hasModule = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers){
            if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
                hasModule = true;
                break;
            }
        }
        return hasModule;
    }

    /**
     * The point range metres away from point (x = latitude, y = longitude, in degrees) on the
     * given bearing (degrees clockwise from north), on a sphere of the earth's mean radius.
     */
    public static PointF calculateDerivedPosition(PointF point, double range, double bearing) {
        double earthRadius = 6371000;
        double latA = Math.toRadians(point.x);
        double lonA = Math.toRadians(point.y);
        // Arc length over radius gives the central angle; for example, 111195 m / 6371000 m ≈
        // 0.017453 rad, which is 1°, so bearing 0 from (0, 0) yields latitude ≈ 1° and dlon = 0.
        double angularDistance = range / earthRadius;
        double trueCourse = Math.toRadians(bearing);
        double lat = Math.asin(Math.sin(latA) * Math.cos(angularDistance)
                + Math.cos(latA) * Math.sin(angularDistance) * Math.cos(trueCourse));
        double dlon = Math.atan2(Math.sin(trueCourse) * Math.sin(angularDistance) * Math.cos(latA),
                Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));
        // Shifts by π before the modulo and back after, so a sum just above π wraps to the west
        // side; for example, 3.2 rad becomes (3.2 + π) % 2π − π ≈ −3.083 rad.
        double lon = ((lonA + dlon + Math.PI) % (Math.PI * 2)) - Math.PI;
        // PointF stores floats, so near 33° each coordinate keeps about five decimal places (ulp ≈
        // 3.8e-6 degrees).
        return new PointF((float) Math.toDegrees(lat), (float) Math.toDegrees(lon));
    }

}
