/*
 * Sends JSON requests through one shared Volley queue and turns numeric status, mode and error
 * codes into display strings. performAPI creates the queue on first use from the application
 * context, so it is not tied to one Activity. The method is synchronized, so concurrent first
 * calls create a single queue. Volley delivers results on the main thread to the ApiListener,
 * which may be null. The code-to-text helpers are switches with a fallback for unlisted codes.
 */
package bzq.mobile.api;

import android.content.Context;
import android.util.Log;

import bzq.mobile.R;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class Utils {

    private static RequestQueue queue;

    /**
     * type is the Volley HTTP method code and jin becomes the JSON body. The request is only
     * queued, so this returns before any response arrives.
     */
    public static synchronized void performAPI(Context ctx, int type, JSONObject jin, String path, final ApiListener callback){
        if (queue == null) {
            queue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        JsonObjectRequest objectRequest = new JsonObjectRequest
                (type, path, jin, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if(callback != null){
                            callback.onSuccess(jsonObject);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("PWF", " failed: " + volleyError.getMessage());
                        if(callback != null){
                            callback.onFail();
                        }
                    }
                });
        queue.add(objectRequest);
    }






    /**
     * Covers codes 100 through 111 with localized strings; 109 reuses the string for 102. Any
     * other code, such as 112, gets the unknown-error string.
     */
    public static String getConnectionStatusString(Context context, int code) {

        String res = "";
        switch (code) {
            case 100:
                res = context.getResources().getString(R.string.WIFI_DISABLED);
                break;
            case 101:
                res = context.getResources().getString(R.string.ASSOCIATING);
                break;
            case 102:
                res = context.getResources().getString(R.string.ASSOCIATED);
                break;
            case 103:
                res = context.getResources().getString(R.string.ACQUIRING_IP);
                break;
            case 104:
                res = context.getResources().getString(R.string.ACQUIRED_IP);
                break;
            case 105:
                res = context.getResources().getString(R.string.CHECKING_INTERNET);
                break;
            case 106:
                res = context.getResources().getString(R.string.INTERNET_NOT_AVAILABLE);
                break;
            case 107:
                res = context.getResources().getString(R.string.WALLED_GARDE);
                break;
            case 108:
                res = context.getResources().getString(R.string.LOGGING_IN);
                break;
            case 109:
                res = context.getResources().getString(R.string.ASSOCIATED);
                break;
            case 110:
                res = context.getResources().getString(R.string.LOGOFF);
                break;
            case 111:
                res = context.getResources().getString(R.string.connected);
                break;
            default:
                res = context.getResources().getString(R.string.UNKNOWN_ERROR);
        }

        return res;
    }


    /**
     * Returns the code as decimal text, so 42 becomes "42".
     */
    public static String getErrorString(int code) {

        return String.valueOf(code);
    }

    /**
     * Mode 2 is not listed, so it returns the empty string like any unlisted value, unlike 0,
     * which returns Unknown.
     */
    public static String getConnectionModeString(int mode) {
        String res = "";
        switch (mode) {
            case 0:
                res = "Unknown";
                break;
            case 1:
                res = "OS";
                break;
            case 3:
                res = "Auto";
                break;
            case 4:
                res = "Forced";
                break;
            default:
                res = "";
                break;
        }

        return res;
    }

    /**
     * Unlisted codes return an empty string rather than a message; 105 uses a different
     * unknown_error resource from the one in getConnectionStatusString.
     */
    public static String getDetailErrorConnectionStatus(int detailError, Context context){
        String res = "";
        switch (detailError) {
            case 100:
                res = context.getString(R.string.login_failed);
                break;
            case 101:
                res = context.getString(R.string.internal_gateway_error);
                break;
            case 102:
                res = context.getString(R.string.server_timeout);
                break;
            case 103:
                res = context.getString(R.string.server_disabled);
                break;
            case 104:
                res = context.getString(R.string.unexpected_response);
                break;
            case 105:
                res = context.getString(R.string.unknown_error);
                break;
            case 106:
                res = context.getString(R.string.association_failure);
                break;
            case 107:
                res = context.getString(R.string.failed_to_obtain_ip);
                break;
            case 108:
                res = context.getString(R.string.network_error);
                break;
            default:
                res = "";
                break;
        }
        return res;
    }
}
