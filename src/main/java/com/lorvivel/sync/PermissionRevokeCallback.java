package com.lorvivel.sync;

/**
 * The answer of PermissionRevoker: whether the server dropped the app's authorization.
 */
public interface PermissionRevokeCallback {
    void onResult(boolean revoked);
}
