package bzq.mobile.activity;

import android.content.Context;
import android.graphics.PointF;
import android.location.LocationManager;

import java.util.List;

/**
 * TEMPORARY: trimmed to the members the maps screens call, only so that this branch compiles
 * alone (the rest needs issue 3's classes, branch app-start). Revert this commit before merging.
 */
public class AppDataRep {

    public static boolean hasGpsModule(Context context){
        boolean hasModule = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers){
            if(provider.equals(LocationManager.GPS_PROVIDER)) {
                hasModule = true;
                break;
            }
        }
        return hasModule;
    }

    public static boolean hasNetworkModule(Context context){
        boolean hasModule = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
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
        double angularDistance = range / earthRadius;
        double trueCourse = Math.toRadians(bearing);
        double lat = Math.asin(Math.sin(latA) * Math.cos(angularDistance)
                + Math.cos(latA) * Math.sin(angularDistance) * Math.cos(trueCourse));
        double dlon = Math.atan2(Math.sin(trueCourse) * Math.sin(angularDistance) * Math.cos(latA),
                Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));
        double lon = ((lonA + dlon + Math.PI) % (Math.PI * 2)) - Math.PI;
        return new PointF((float) Math.toDegrees(lat), (float) Math.toDegrees(lon));
    }

}
