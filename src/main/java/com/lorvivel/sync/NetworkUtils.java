/*
 * Collects static helpers that read device state through Android system services: connectivity,
 * Wi-Fi, Bluetooth, battery, power, package info and settings, plus a few small string helpers.
 * Most calls take a Context and query a system service fresh each time, keeping no state of their
 * own. The exception is the battery level, which saveBatteryLevel writes to the preferences held
 * by AuthManager and getBatteryLevel reads back. isNetworkConnected also reports Wi-Fi and mobile
 * data as off to SensorsManager when nothing is connected, and scheduleDozeEvent records idle
 * events in DeviceIdleTable and may set a wake-up alarm.
 */
package com.lorvivel.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DeviceIdleTable;
import com.lorvivel.android.object.DozeEvent;
import com.lorvivel.android.object.LorvivelObject;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.dashboard.view.CircleImageView;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.standalonesdk.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

        // The sensor broadcasts are sent only when there is no connection: one when Wi-Fi is
        // switched off, and one when mobile data is switched off. A connected device broadcasts
        // nothing.
        if(!isConnected){
            if(!isWifiEnabled(context)){
              SensorsManager.getInstance().broadcastSensorState(context, SensorType.wifi, false);
            }

            if(!isMobileDataEnabled(context)){
                SensorsManager.getInstance().broadcastSensorState(context, SensorType.network, false);
            }
        }
        return isConnected;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the Wi-Fi network's own state, so it can be true while another network is the
        // active one.
        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    public static boolean isFullyConnected(Context context) {
        // Goes through isNetworkConnected, so a disconnected device also triggers its sensor
        // broadcasts. Mobile data must also be enabled, even when Wi-Fi carries the traffic.
        return isNetworkConnected(context) && isMobileDataEnabled(context);
    }

    public static int getWifiRssi(Context context) {
        WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // Signal strength of the current Wi-Fi connection in dBm, as the platform reports it.
        return connectionInfo.getRssi();
    }

    public static boolean isWifiEnabled(Context context){
        boolean isWifiOn = true;
        // Below API 17 this asks WifiManager directly; from API 17 on it reads the global WIFI_ON
        // setting instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            isWifiOn = wifiManager != null && wifiManager.isWifiEnabled();
        }else{
            try {
                int on = Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON);
                // 1 (on) and 2 (on in airplane mode) count as on; 0 (off) and 3 (off in airplane
                // mode) as off. A missing setting counts as off.
                isWifiOn = on == 1 || on == 2;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                isWifiOn = false;
            }
        }
        return isWifiOn;
    }

    public static boolean isBluetoothEnabled() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean hasBluetoothLe(Context context){
        // Needs API 18, the BLE system feature and an actual adapter; if any of these is missing
        // the result is false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return bluetoothManager.getAdapter() != null;
        }
        return false;
    }

    public static String getGatewayIp(Context context){
        WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        DhcpInfo dhcp = wifiManager.getDhcpInfo();

        String gatewayAddress = null;
        try {
            int gateway = dhcp.gateway;
            byte[] gatewayBytes = intToBytes(gateway);
            InetAddress byAddress = InetAddress.getByAddress(gatewayBytes);
            String hostAddress = byAddress.getHostAddress();

            // the gateway int is little-endian, so the octets come out reversed
            String[] ipSplit = hostAddress.split("\\.");
            gatewayAddress = "";
            for(int i = ipSplit.length - 1; i >= 0 ; i--){
                gatewayAddress+=ipSplit[i];
                if(i != 0){
                    gatewayAddress+=".";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            gatewayAddress = null;
        }
        return gatewayAddress;
    }

    public static byte[] intToBytes(int value) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(buffer);
        // DataOutputStream writes the int high byte first, so the array always holds four bytes in
        // big-endian order.
        dos.writeInt(value);
        dos.flush();

        return buffer.toByteArray();
    }

    public static void enableBluetooth(Context context) {
        try{
            if (context == null) return;

            // A null context or a device without the BLE feature does nothing, and any exception
            // from enabling is printed and swallowed.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                if (adapter != null) {
                    adapter.enable();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isMobileDataEnabled(Context context){
        boolean mobileDataEnabled = true; // Assume enabled
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // getDeclaredMethod looks only at methods declared on the runtime class itself. When
            // the method is absent or the call fails, the catch keeps the default of true.
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean)method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessing the private API
        }
        return mobileDataEnabled;
    }

    public static String getWifiBssid(Context context) {
        WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String bssid;
        if (wifiInfo == null) {
            bssid = null;
        } else if (!isWifiConnected(context)) {
            bssid = null;
        } else {
            bssid = stripQuotes(wifiInfo.getBSSID());
        }
        return bssid;
    }

    public static String stripQuotes(String in) {
        if (in != null) {
            // Removes both the HTML entity and literal double quotes anywhere in the string, not
            // only at the ends; null passes through unchanged.
            return in.replace("&quot;", "").replace("\"", "");
        } else {
            return in;
        }
    }

    public static String getWifiMacAddress(Context context) {
        WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = null;
        if (wifiInfo == null) {
            macAddress = null;
        } else {
            // Null when the WifiManager has no connection info.
            macAddress = wifiInfo.getMacAddress();
        }
        return macAddress;
    }

    public static String join(String[] ipSplit, String separator) {
        StringBuilder builder = new StringBuilder();
        // The separator goes only between elements, so ["a","b"] joined with "." gives "a.b", and
        // an empty array gives an empty string.
        for (int i = 0; i < ipSplit.length; i++) {
            builder.append(ipSplit[i]);
            if (i < ipSplit.length - 1) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
             ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch(final PackageManager.NameNotFoundException e) {
             ai = null;
        }
        // The app label comes from the package's ApplicationInfo; UnknownName is used when the
        // lookup throws.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "UnknownName");
    }

    public static String getAppVersionName(Context context) {
        String versionName;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Fallback string used when the app's own package cannot be found.
            versionName = "UnknownVersion";
        }
        return versionName;
    }

    public static String getSdkVersionName() {
        return "4.2.14";
    }

    public static int getAppVersionCode(Context context) {
        int versionCode;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // -1 marks a package that cannot be found.
            versionCode = -1;
        }
        return versionCode;
    }

    public static LorvivelObject createDeviceNode(Context context) {
        LorvivelObject lorvivelObject = new LorvivelObject();
        // nodeId and macAddress both come from the Wi-Fi MAC address, so they hold the same value,
        // and both are null without connection info. typeCode and statusCode are fixed values.
        lorvivelObject.nodeId = NetworkUtils.getWifiMacAddress(context);
        lorvivelObject.nodeType = context.getString(R.string.lorvivel_sdk_node_type_android);
        lorvivelObject.nodeCategory = "device"; //$NON-NLS-0$
        lorvivelObject.vendor = context.getString(R.string.lorvivel_sdk_vendor_phone);
        lorvivelObject.typeCode = 5;
        lorvivelObject.statusCode = 2;
        lorvivelObject.model = Build.MODEL;
        lorvivelObject.macAddress = getWifiMacAddress(context);
        lorvivelObject.ipAddress = getLocalIpAddress();
        return lorvivelObject;
    }

    public static String getLocalIpAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Goes through interfaces and their addresses in enumeration order and returns the
            // first non-loopback IPv4 address. IPv6 addresses are skipped, and finding no match or
            // hitting any exception gives an empty string.
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    public static Object getNodeType(LorvivelObject lorvivelObject) {
        // Checks device, then person, then location, so the first match wins; if none matches the
        // result is null.
        if (lorvivelObject.isDevice()) {
            return "device";
        } else if (lorvivelObject.isPerson()) {
            return "person";
        } else if (lorvivelObject.isLocation()) {
            return "location";
        }

        return null;
    }

    public static boolean hasStepDetector(Context context) {
        // The step detector feature is checked only on API 19 or later; older versions return
        // false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
    }

    public static float getBatteryLevel(Context context){
        SharedPreferences pref = AuthManager.getInstance(context).getPreferences();
        // Reads the fraction stored by saveBatteryLevel, which is 0.0 until one has been saved.
        return pref.getFloat("com.lorvivel.android.KEY_BATTERY_LEVEL", 0.0f);
    }

    public static void saveBatteryLevel(Context context){
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // A fraction: level 45 with scale 100 stores 0.45.
        float batteryLevel = level / (float)scale;
        // commit writes synchronously before returning. If both extras are missing, -1 divided by
        // -1 stores 1.0.
        AuthManager.getInstance(context).edit().putFloat("com.lorvivel.android.KEY_BATTERY_LEVEL", batteryLevel).commit();
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks the permission for this app's own package name through PackageManager.
        int res = context.getPackageManager().checkPermission(permission, context.getPackageName());
        if (res == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isWeaveInstalled(Context context){
        PackageManager pm = context.getPackageManager();
        try {
            // Which package name is looked up depends on ApiConfig.isStaging; a
            // NameNotFoundException means it is not installed.
            pm.getPackageInfo(ApiConfig.isStaging ? "com.lorvivel.weave.staging" : "com.lorvivel.weave", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isWeaveReady(Context context){
        // Both conditions must hold: the companion package is installed and AuthManager reports
        // authorization.
        return isWeaveInstalled(context) && AuthManager.getInstance(context).isWeaveAuthorized();
    }

    public static void loadImageUrl(CircleImageView holder, String imageUrl) {
        // A null or empty URL leaves the view's current image unchanged.
        if(!TextUtils.isEmpty(imageUrl)){
            holder.setImageUrl(imageUrl);
        }
    }

    public static boolean isPluggedIn(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only AC or USB power counts. Any other plug type, or -1 when the extra is absent, gives
        // false.
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    public static String capitalize(String s) {
        if(!TextUtils.isEmpty(s)){
            // Changes only the first character; null and empty strings come back as given.
            return Character.toUpperCase(s.charAt(0)) + s.substring(1, s.length());
        }
        return s;
    }

    public static String decapitalize(String s) {
        if(!TextUtils.isEmpty(s)){
            return Character.toLowerCase(s.charAt(0)) + s.substring(1, s.length());
        }
        return s;
    }

    public static Consts.SyncSource getSyncSource(Intent i){
        if(i == null){
            return Consts.SyncSource.ErrorCantExtractSource;
        }

        try{
            Serializable source = i.getSerializableExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE");
            // A null intent, a missing extra, a value of another type or a thrown exception all
            // produce ErrorCantExtractSource.
            return source instanceof Consts.SyncSource ? (Consts.SyncSource) source : Consts.SyncSource.ErrorCantExtractSource;
        }catch (Exception e){
            e.printStackTrace();
        }

        return Consts.SyncSource.ErrorCantExtractSource;
    }

    public static void scheduleDozeEvent(Context context){
        long currentTimeMillis = System.currentTimeMillis();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // From API 23, when the device is not idle, only an event with end time 0 is recorded and
        // no alarm is set. Otherwise an event ending half an hour from now is recorded and an
        // alarm is set for that moment.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isDeviceIdleMode()){
            //wake from device idle mode
            DeviceIdleTable.getInstance().insertIdleEvent(context, new DozeEvent(currentTimeMillis, 0L, pm.isDeviceIdleMode()));
        } else{
            //set alarm after 30 minutes
            long endTime = AlarmManager.INTERVAL_HALF_HOUR + currentTimeMillis;
            DeviceIdleTable.getInstance().insertIdleEvent(context, new DozeEvent(currentTimeMillis, endTime, pm.isDeviceIdleMode()));
            Intent alarmIntent = new Intent("com.lorvivel.android.ACTION_EVENT_FROM_DOZE");
            alarmIntent.putExtra("EXTRA_DOZE_DATA", endTime);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The request code is the end time in seconds, so alarms scheduled in different
            // seconds get separate PendingIntents. FLAG_ONE_SHOT lets each one be sent only once.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int)(endTime / 1000), alarmIntent, PendingIntent.FLAG_ONE_SHOT);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // setExactAndAllowWhileIdle lets the alarm fire at the exact time even while the
                // device is in idle mode.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTime, pendingIntent);
            } else{
                am.set(AlarmManager.RTC_WAKEUP, endTime, pendingIntent);
            }
        }
    }

    public static boolean isWeaveApp(Context context) {
        // True when the running package is either the release or the staging companion package
        // name.
        return "com.lorvivel.weave".equals(context.getPackageName()) || "com.lorvivel.weave.staging".equals(context.getPackageName());
    }
}
