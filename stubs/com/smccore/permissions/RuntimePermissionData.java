/*
 * Stand-in for the iPass SmartConnect SDK's permission request, which no registry serves.
 */
package com.smccore.permissions;

public class RuntimePermissionData {
    private final String[] permissions;
    private final int requestCode;

    public RuntimePermissionData(String[] permissions, int requestCode) {
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
