/*
 * Stand-in for the iPass SmartConnect SDK's permission request callback, which no registry serves:
 * the app turns each request into a runtime permission request.
 */
package com.smccore.permissions;

public interface ISMCPermissionRequestCallback {
    void onPermissionRequest(RuntimePermissionData data, ISMCPermissionResponseCallback responseCallback);
}
