package com.lorvivel.sync;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A host app's feedback on an event it was sent, posted to the params' url (the events path) +
 * the event's id + "/feedback": "positive" or "negative", or "received" when the app only
 * confirms that the event reached it.
 */
public class FeedbackRequest {

    private final AuthRequestParams params;
    private final String lorvivelId;
    private final String feedback;

    public FeedbackRequest(AuthRequestParams params, String lorvivelId, boolean positive) {
        this(params, lorvivelId, positive ? "positive" : "negative");
    }

    public FeedbackRequest(AuthRequestParams params, String lorvivelId) {
        this(params, lorvivelId, "received");
    }

    private FeedbackRequest(AuthRequestParams params, String lorvivelId, String feedback) {
        this.params = params;
        this.lorvivelId = lorvivelId;
        this.feedback = feedback;
    }

    public void execute() {
        JSONObject body = new JSONObject();
        try {
            body.put("feedback", feedback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppRequests.send(params.context, params.method, params.url + lorvivelId + "/feedback", body, params.appUid, new AppRequests.Answer() {
            @Override
            public void onAnswer(JSONObject reply) {
                params.callback.onResultSuccess(new BaseResponseData(), null);
            }

            @Override
            public void onFailure(int errorCode) {
                params.callback.onResultError("feedback failed: " + errorCode, null);
            }
        });
    }
}
