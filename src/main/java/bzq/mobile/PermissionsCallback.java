/*
 * Callback contract that receives only the request code of a finished permission request.
 */
package bzq.mobile;

public interface PermissionsCallback {

  void onPermissionResult(int requestCode);
}
