package com.lorvivel.sync;

import com.lorvivel.sdk.object.BaseResponseData;

/**
 * The answer of an AuthRequest.
 */
public interface AuthCallback {

    void onResultSuccess(BaseResponseData data, Object cookie);

    void onResultError(String error, Object cookie);
}
