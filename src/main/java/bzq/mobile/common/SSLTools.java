/*
 * Sets process-wide defaults for HttpsURLConnection: an SSLContext whose trust manager accepts
 * every server certificate chain, and a host-name verifier that accepts every host name.
 * Connections created after nuke use these defaults.
 */
package bzq.mobile.common;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings for the app's own server calls.
 */
public class SSLTools {

    /**
     * Makes every later HttpsURLConnection trust any server certificate and host name.
     */
    public static void nuke() {
        try {
            // The check methods throw nothing, so no chain is ever rejected, and the list of
            // accepted issuers is empty.
            TrustManager[] trustAll = new TrustManager[] {new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered.
            context.init(null, trustAll, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            // A failure before the setters run only goes to the log, and the defaults stay as they
            // were.
            android.util.Log.e("SSLTools", "nuke: " + e);
        }
    }
}
