/*
 * Callback contract for Utils.performAPI: parsed JSON response on success, nothing on failure.
 */
package bzq.mobile.api;

import org.json.JSONObject;

public interface ApiListener {
    public void onSuccess(JSONObject event);
    public void onFail();
}
