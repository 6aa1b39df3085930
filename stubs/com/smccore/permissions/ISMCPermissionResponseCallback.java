/*
 * Stand-in for the iPass SmartConnect SDK's permission response callback type, which no registry
 * serves. The app calls none of its members: results go back through SMCCore.onRequestPermissionsResult.
 */
package com.smccore.permissions;

public interface ISMCPermissionResponseCallback {
}
