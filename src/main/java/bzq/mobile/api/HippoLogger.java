/*
 * Builds JSON log records and posts them to a logging endpoint on a background AsyncTask. Each
 * record holds the stored token, a formatted timestamp, the message and device details. A record
 * can be sent at once as a crash log, or queued with addLog into a JSONArray that postLogs sends
 * as one batch. The queue is instance state, so addLog and postLogs share it only when called on
 * the same object, such as the one getInstance returns. Posting happens only when
 * AppDataRep.IS_DEBUG_VERSION is set; otherwise records are built and written to Logcat but not
 * sent.
 */
package bzq.mobile.api;

import android.os.AsyncTask;
import android.util.Log;

import bzq.mobile.PWFApplication;
import bzq.mobile.activity.AppDataRep;
import bzq.mobile.common.GeneralConstants;
import bzq.mobile.common.HippoTools;
import bzq.mobile.common.LocalPreferences;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HippoLogger {

    private static final String KEY_POST = "POST";
    private static final String KEY_HEADER_CONTENT_TYPE = "Content-Type";
    private static final String KEY_HEADER_APP_NAME = "app-name";
    /**
     * Chooses the payload doPost sends: 1 posts the single logJsn object, 2 posts the logsArray
     * batch.
     */
    private final static int METHOD_POST_ONE_LOG = 1;
    private final static int METHOD_POST_LOGS_ARRAY = 2;
    private static final String KEY_LOG = "log";
    /**
     * Set by getInstance on its first call and reused afterwards; being public, other code can
     * also replace it.
     */
    public static HippoLogger instance;
    private final String APP_NAME = "SAMPLEAPP";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_OS_VERSION = "osVersion";
    private static final String KEY_DEVICE = "device";
    private static final String ANDROID = "android";
    public static final String BASE_URL = "http://203.0.113.10:82";
    private static final String KEY_ERROR = "error";
    private static final String KEY_ACA_TOKEN = "acaToken";
    private static final String KEY_DATE = "date";
    /**
     * Device details are read once in the constructor and copied into every record this instance
     * builds.
     */
    private final int mAppVersion;
    private final String mPlatform;
    private final String mOsVersion;
    private final String mDevice;
    /**
     * Pending batch filled by addLog; null stands for empty. postLogs and a finished batch post
     * both reset it to null.
     */
    private JSONArray mLogsArray;
    public final static String LOG_ACTIVATION_FAIL = "iPass: Activation onFail received";
    public final static String LOG_ACTIVATION_SUCCESS = "iPass: Activation onSuccess received";

    /**
     * Platform is always the constant android; the other details come from HippoTools once per
     * instance.
     */
    public HippoLogger() {
        mAppVersion = HippoTools.getAppVersion();
        mPlatform = ANDROID;
        mOsVersion = HippoTools.getOsVersion();
        mDevice = HippoTools.getDevice();
    }

    public static HippoLogger getInstance() {
        if (instance == null) {
            instance = new HippoLogger();
        }
        return instance;
    }

    /**
     * The date uses day.month.year with a 12-hour hh field and no AM/PM marker. A JSONException is
     * only printed, so the returned object may be partly filled.
     */
    public JSONObject createLog(String logMsg) {
        JSONObject logJsn = new JSONObject();

        try {
            logJsn.put(KEY_ACA_TOKEN, LocalPreferences.getStringPreference(PWFApplication.getContext(), GeneralConstants.ACA_TOKEN));
            logJsn.put(KEY_DATE, new SimpleDateFormat("dd.MM.yyyy , hh:mm:ss").format(Calendar.getInstance().getTime()));
            logJsn.put(KEY_LOG, logMsg);
            logJsn.put(KEY_APP_VERSION, mAppVersion);
            logJsn.put(KEY_PLATFORM, mPlatform);
            logJsn.put(KEY_OS_VERSION, mOsVersion);
            logJsn.put(KEY_DEVICE, mDevice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("HippoLogger.createLog", "logJsn: " + logJsn.toString());
        return logJsn;
    }

    public void log(String logMsg) {
        // Intentionally does nothing
    }

    /**
     * In debug builds the crash record is posted on its own right away rather than queued; in
     * other builds it only goes to Logcat.
     */
    public void crashLog(String error) {
        JSONObject logJsn = createCrashLog(error);
        Log.i("HippoLogger.log", "logJsn: " + logJsn.toString());
        if(AppDataRep.IS_DEBUG_VERSION) {
            doPost(METHOD_POST_ONE_LOG, logJsn, null);
        }
    }

    /**
     * Same fields as createLog, except the error text is stored under both the log and error keys.
     */
    private JSONObject createCrashLog(String error) {
        JSONObject logJsn = new JSONObject();

        try {
            logJsn.put(KEY_ACA_TOKEN, LocalPreferences.getStringPreference(PWFApplication.getContext(), GeneralConstants.ACA_TOKEN));
            logJsn.put(KEY_DATE, new SimpleDateFormat("dd.MM.yyyy , hh:mm:ss").format(Calendar.getInstance().getTime()));
            logJsn.put(KEY_LOG, error);
            logJsn.put(KEY_ERROR, error);
            logJsn.put(KEY_APP_VERSION, mAppVersion);
            logJsn.put(KEY_PLATFORM, mPlatform);
            logJsn.put(KEY_OS_VERSION, mOsVersion);
            logJsn.put(KEY_DEVICE, mDevice);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        Log.i("HippoLogger.createLog", "logJsn: " + logJsn.toString());
        return logJsn;
    }

    /**
     * Returns before starting a task unless the mode matches a non-null payload: mode 1 needs
     * logJsn and mode 2 needs logsArray. For example, postLogs with nothing queued passes a null
     * array and sends nothing. The request runs on the AsyncTask worker thread, and onPostExecute
     * runs back on the main thread.
     */
    private void doPost(final int method, final JSONObject logJsn, final JSONArray logsArray) {

        if (!((method == METHOD_POST_ONE_LOG && logJsn != null) || (method == METHOD_POST_LOGS_ARRAY && logsArray != null))) {
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String body = "";
                HttpURLConnection connection = null;
                URL url = null;

                try {
                    // Both modes post to the same /api/log path; only the body differs, a single
                    // object or an array of records.
                    if (method == METHOD_POST_ONE_LOG) {
                        url = new URL(BASE_URL + "/api/log");
                        if (logJsn != null) {
                            body = logJsn.toString();
                        }

                    } else if (method == METHOD_POST_LOGS_ARRAY) {
                        url = new URL(BASE_URL + "/api/log");
                        if (logsArray != null) {
                            body = logsArray.toString();
                        }
                    } else {
                        body = "HippoLoger.doPost: ERROR with body";
                    }
                    Log.d("HippoLogger.doPost", body);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod(KEY_POST);
                    connection.setRequestProperty(KEY_HEADER_CONTENT_TYPE, "application/json");
                    connection.setRequestProperty(KEY_HEADER_APP_NAME, APP_NAME);
                    connection.setDoOutput(true);

                    // getBytes uses the platform default charset. getResponseCode below waits for
                    // the server's reply.
                    connection.connect();

                    // WRITE DATA TO OUTPUT STREAM
                    OutputStream output = new BufferedOutputStream(connection.getOutputStream());
                    output.write(body.getBytes());
                    output.flush();
                    output.close();
                    Log.i(getClass().getSimpleName(), "reponseCode = " + connection.getResponseCode());
                    StringBuilder responseStrBuilder =
                            new StringBuilder("Request URL " + url);


                    BufferedReader br =
                            new BufferedReader(
                                    new InputStreamReader(connection.getInputStream()));

                    // The builder is replaced, so the request URL prefix set above never appears
                    // in the logged response.
                    responseStrBuilder = new StringBuilder();

                    System.out.println("responseBuilder===============" + br);

                    String inputStr;
                    while ((inputStr = br.readLine()) != null)
                        responseStrBuilder.append(inputStr);

                    br.close();
                    Log.d("HippoLogger.doPost", "responseStrBuilder: " + responseStrBuilder.toString());
                } catch (ProtocolException e) {
                    Log.e("HippoLogger.doPost", e.toString());
                } catch (IOException e) {
                    Log.e("HippoLogger.doPost", e.toString());
                } finally {
                    connection.disconnect();
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Clears the shared queue when a batch post finishes, whether or not the request
                // succeeded.
                if (method == METHOD_POST_LOGS_ARRAY) {
                    mLogsArray = null;
                }
            }
        }.execute();
    }

    /**
     * Appends a new record to the pending batch, creating the array on the first call after a
     * reset; nothing is sent until postLogs.
     */
    public void addLog(String logMsg) {
        JSONObject logJsn = createLog(logMsg);
        Log.i("HippoLogger.addLog", "logJsn: " + logJsn.toString());
        if (mLogsArray == null) {
            mLogsArray = new JSONArray();
        }
        mLogsArray.put(logJsn);
    }

    /**
     * Clears the queue in every build, so queued records are dropped when posting is off.
     */
    public void postLogs() {
        if (AppDataRep.IS_DEBUG_VERSION) {
            doPost(METHOD_POST_LOGS_ARRAY, null, mLogsArray);
        }
        mLogsArray = null;
    }
}
