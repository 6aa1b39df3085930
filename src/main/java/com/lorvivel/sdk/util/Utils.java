package com.lorvivel.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.RemoteException;
import android.util.Base64;

import com.lorvivel.sdk.service.LorvivelApiClient;

import java.security.MessageDigest;

/**
 * The class includes useful methods for general development purposes.
 *
 */
public class Utils {

    /**
     * Returns the Base64-encoded SHA-1 fingerprint of the first signing certificate of the provided package,
     * or a fixed staging hash key when {@code isStaging} is set.
     *
     * @param context                An application context or activity context, used to get the package manager in order to retrieve the signature and calculate the hash key.
     * @param applicationPackageName The package name of the application
     * @param isStaging              Set to {@code true} to get the fixed staging hash key instead of the one calculated from the package signature
     * @return                       The hash key associated with the certificate used to sign the application package. If the applicationPackageName is not valid for this application, null is returned.
     */
    public static String getHashKeyForApp(Context context, String applicationPackageName, boolean isStaging) {
        String hashKey = null;
        if (isStaging) {
            // Staging skips the package manager, so context and applicationPackageName are not
            // read and may be anything.
            hashKey = "1111aaaa";
        } else {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(applicationPackageName, PackageManager.GET_SIGNATURES);
                Signature[] signatures = info.signatures;
                // The loop breaks after the first entry, so only the first signing certificate
                // counts; an empty array leaves hashKey null.
                for (int i = 0; i < signatures.length; i++) {
                    Signature signature = signatures[i];
                    // "SHA" selects SHA-1, giving a 20-byte digest.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    // Base64.DEFAULT adds a trailing newline, so the 20-byte digest becomes 28
                    // characters plus "\n".
                    hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                    break;
                }
            } catch (Exception e) {
                // Any failure, such as an unknown package, is only logged and the method returns
                // null.
                e.printStackTrace();
            }
        }
        return hashKey;
    }


    /**
     * Checks whether the application with the given package is installed on the phone.
     *
     * @param packagename The name of the requested app to check
     * @param context     An application context or activity context, used to get the package manager.
     * @return {@code true} if the application is installed on the phone, {@code false} if the application is not installed on the phone
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // Only the lookup's success matters; the activities flag is not used. Only
            // NameNotFoundException is caught; anything else reaches the caller.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Check to see if the application that the {@link LorvivelApiClient} is
     * associated with has been authorized by the Lorvivel platform to receive
     * Lorvivel's data on behalf of the current user.
     *
     * @param context An application context or activity context, used to get the package manager.
     * @return true if the application associated with the
     * {@link LorvivelApiClient} is authorized by Lorvivel to
     * receive Lorvivel's data on behalf of the user, false otherwise
     */
    public static boolean isApplicationAuthorizedInLorvivel(Context context, LorvivelApiClient lorvivelApiClient) {
        // Uses "com.lorvivel.weave" as the Lorvivel package name.
        return isApplicationAuthorizedInLorvivel(context, lorvivelApiClient, "com.lorvivel.weave");
    }


    /**
     * Check to see if the application that the {@link LorvivelApiClient} is
     * associated with has been authorized by the Lorvivel platform to receive
     * Lorvivel's data on behalf of the current user.
     *
     * @param context         An application context or activity context, used to get the package manager.
     * @return                true if the application associated with the {@link LorvivelApiClient} is authorized by Lorvivel to
     *                        receive Lorvivel's data on behalf of the user, false otherwise
     */
    public static boolean isApplicationAuthorizedInLorvivel(Context context, LorvivelApiClient lorvivelApiClient, String lorvivelPackage) {

        boolean authorized = false;
        boolean isLorvivelAppInstalled = false;
        // When the Lorvivel package is missing, this returns false without touching lorvivelApiClient.
        isLorvivelAppInstalled = isPackageInstalled(lorvivelPackage, context);
        if (isLorvivelAppInstalled) {
            try {

                if (lorvivelApiClient.isConnected()) {
                    try {
                        // A RemoteException is logged and leaves authorized false.
                        authorized = lorvivelApiClient.getLorvivelServiceBinder().isApplicationAuthorizedInLorvivel(lorvivelApiClient.getAppUid());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The outer catch below takes this exception, so callers get false rather than
                    // a throw. A null lorvivelApiClient ends the same way.
                    throw new IllegalStateException("an attemp to call Lorvivel Service methods when not conneted!");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return authorized;
    }

}
