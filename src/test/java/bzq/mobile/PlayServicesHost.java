package bzq.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Plays the Google Play services app, the host that the real play-services-location client talks to
 * and that this machine lacks: installs its package (signed with the certificate the client library
 * accepts) and the Play Store's, and answers the client's bind of the fused location service with
 * the last known location set here, over the same binder calls as the host.
 */
public final class PlayServicesHost {
    private static final String LOCATION_SERVICE = "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    /** The last known location the host hands out (null: none). */
    public static Location lastLocation;
    /** How many times a client asked for it. */
    public static int asked;

    public static void install(Application app) throws Exception {
        asked = 0;
        Field supervisor = Class.forName("com.google.android.gms.common.internal.GmsClientSupervisor").getDeclaredField("zzdq");
        supervisor.setAccessible(true);
        supervisor.set(null, null); // the client's binder keeps the first Application it saw
        Field certs = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        certs.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature signature = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = Integer.MAX_VALUE;
            info.signatures = new Signature[] {signature};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        final Binder location = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code != 21) return super.onTransact(code, data, reply, flags); // 21: getLastLocation(package)
                data.enforceInterface(LOCATION_SERVICE);
                asked++;
                reply.writeNoException();
                reply.writeInt(lastLocation == null ? 0 : 1);
                if (lastLocation != null) lastLocation.writeToParcel(reply, 0);
                return true;
            }
        };
        location.attachInterface(null, LOCATION_SERVICE);
        IBinder broker = new IGmsServiceBroker.Stub() {
            @Override
            public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
                callbacks.onPostInitComplete(0, location, null);
            }
        };
        Intent bind = new Intent("com.google.android.location.internal.GoogleLocationManagerService.START")
                .setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "GoogleLocationManagerService"), broker);
    }

    public static Location at(double lat, double lng) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }
}
