package com.lorvivel.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings and session store, one SharedPreferences file. Times are epoch milliseconds;
 * an unset time reads 0, except the login and wake-up times, which read -1.
 */
public class AuthManager {

    private static AuthManager instance;

    final Context context;
    private final SharedPreferences preferences;

    private AuthManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("com.lorvivel.android.AUTH_PREFERENCES", Context.MODE_PRIVATE);
    }

    public static synchronized AuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthManager(context.getApplicationContext());
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }

    private String getString(String key) {
        return preferences.getString(key, null);
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    private long getLong(String key, long unset) {
        return preferences.getLong(key, unset);
    }

    private void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    // session

    /**
     * The token requests authenticate with: the access token of a sign-in by phone, else the SDK
     * token of an anonymous or app sign-in; null when signed out.
     */
    public String getToken() {
        String token = getString("KEY_ACCESS_TOKEN");
        return token != null ? token : getSdkToken();
    }

    /**
     * Non-null while signed in.
     */
    public Object getSession() {
        return getToken();
    }

    public String getUserToken() {
        return getString("KEY_USER_TOKEN");
    }

    public void setUserToken(String token) {
        putString("KEY_USER_TOKEN", token);
    }

    public String getSdkToken() {
        return getString("KEY_SDK_TOKEN");
    }

    public void setSdkToken(String token) {
        putString("KEY_SDK_TOKEN", token);
    }

    public void setAccessToken(String token) {
        putString("KEY_ACCESS_TOKEN", token);
    }

    public void setRefreshToken(String token) {
        putString("KEY_REFRESH_TOKEN", token);
    }

    public void setSecretKey(String secretKey) {
        putString("KEY_SECRET_KEY", secretKey);
    }

    public void setUserId(String userId) {
        putString("KEY_USER_ID", userId);
    }

    public void setTokenExpiry(long expiry) {
        putLong("KEY_TOKEN_EXPIRY", expiry);
    }

    /**
     * The access token a host app got for its app id (api key).
     */
    public void saveAccessToken(String apiKey, String token) {
        putString("KEY_APP_TOKEN_" + apiKey, token);
    }

    public String getAccessTokenForApp(String appUid) {
        return getString("KEY_APP_TOKEN_" + appUid);
    }

    /**
     * An app token handed over by the Lorvivel app, which thereby authorized this app.
     */
    public void saveAuthentication(String appId, String token) {
        saveAccessToken(appId, token);
        putBoolean("KEY_WEAVE_AUTHORIZED", true);
    }

    public boolean isWeaveAuthorized() {
        return preferences.getBoolean("KEY_WEAVE_AUTHORIZED", false);
    }

    public void setAuthTime(long time) {
        putLong("KEY_LOGIN_TIME", time);
    }

    public long getLoginTime() {
        return getLong("KEY_LOGIN_TIME", -1);
    }

    public void setMinVersion(int version) {
        preferences.edit().putInt("KEY_MIN_VERSION", version).commit();
    }

    // wake-up

    public long getWakeUpTime() {
        return getLong("KEY_WAKE_UP_TIME", -1);
    }

    public void setWakeUpTime(long time) {
        putLong("KEY_WAKE_UP_TIME", time);
    }

    // settings the host app turns on and off

    public boolean isAutoSyncLogsEnabled() {
        return preferences.getBoolean("KEY_AUTO_SYNC_LOGS", false);
    }

    public void setAutoSyncLogs(boolean enabled) {
        putBoolean("KEY_AUTO_SYNC_LOGS", enabled);
    }

    /**
     * Whether the SDK itself alerts the user to missing permissions and disabled sensors.
     */
    public boolean isNotificationEnabled() {
        return preferences.getBoolean("KEY_STATE_ALERTS", true);
    }

    public void setLorvivelHandingStateAlerts(boolean enabled) {
        putBoolean("KEY_STATE_ALERTS", enabled);
    }

    /**
     * False once the user asked not to be asked again.
     */
    public boolean canRequestPermission() {
        return preferences.getBoolean("KEY_CAN_REQUEST_PERMISSION", true);
    }

    /**
     * The custom step detector (accelerometer, more battery) instead of the step sensor.
     */
    public boolean isCustomStepDetectionEnabled() {
        return preferences.getBoolean("KEY_CUSTOM_PEDOMETER", false);
    }

    public void setPedometerHighBatteryUsage(boolean enabled) {
        putBoolean("KEY_CUSTOM_PEDOMETER", enabled);
    }

    public boolean isPioneerMode() {
        return preferences.getBoolean("KEY_PIONEER_MODE", false);
    }

    // last sync times

    public long getLastChannelsSyncTime() {
        return getLong("KEY_LAST_CHANNELS_SYNC", 0);
    }

    public void setLastChannelsSyncTime(long time) {
        putLong("KEY_LAST_CHANNELS_SYNC", time);
    }

    public long getRatatouilleLastSent() {
        return getLong("KEY_RATATOUILLE_LAST_SENT", 0);
    }

    public void setRatatouilleLastSent(long time) {
        putLong("KEY_RATATOUILLE_LAST_SENT", time);
    }

    public long getSensorsLastSent() {
        return getLong("KEY_SENSORS_LAST_SENT", 0);
    }

    public void setSensorsLastSent(long time) {
        putLong("KEY_SENSORS_LAST_SENT", time);
    }

    public long getLastLogSentTime() {
        return getLong("KEY_LAST_LOG_SENT", 0);
    }

    public void setLastLogSentTime(long time) {
        putLong("KEY_LAST_LOG_SENT", time);
    }

    public boolean isSendingLogs() {
        return preferences.getBoolean("KEY_SENDING_LOGS", false);
    }

    public void setSendingLogs(boolean sending) {
        putBoolean("KEY_SENDING_LOGS", sending);
    }

    public long getLastGattSyncTime() {
        return getLong("KEY_LAST_GATT_SYNC", 0);
    }

    public void setLastGattSyncTime(long time) {
        putLong("KEY_LAST_GATT_SYNC", time);
    }

    public long getLastDeviceStatesSyncTime() {
        return getLong("KEY_LAST_DEVICE_STATES_SYNC", 0);
    }

    public void setLastDeviceStatesSyncTime(long time) {
        putLong("KEY_LAST_DEVICE_STATES_SYNC", time);
    }
}
