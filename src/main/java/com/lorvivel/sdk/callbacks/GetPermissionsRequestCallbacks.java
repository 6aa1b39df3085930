package com.lorvivel.sdk.callbacks;

import android.os.Bundle;

import com.lorvivel.sdk.object.Permission;

import java.util.List;

/**
 * A host app's callback for LorvivelApiClient.getAppPermissions: the permissions the user gave
 * the app, or an error code (1: the server refused or could not be reached, 3: the app isn't
 * authorized).
 */
public interface GetPermissionsRequestCallbacks {
    void onSuccess(List<Permission> permissions);

    void onFailure(Bundle internalExtras, int errorCode);
}
