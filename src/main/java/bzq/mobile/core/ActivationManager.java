package bzq.mobile.core;

import bzq.mobile.utils.Log;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;
import com.ipass.smartconnect.connection.ISMCConnectionManager;

/**
 * Activates the Wi-Fi SDK with the token the backend issued for the user, and switches its
 * auto-connect.
 */
public class ActivationManager {
    private static ActivationManager instance;

    public interface ipassActivationListener {
        void onActivated();

        void onFailActivated();
    }

    public static synchronized ActivationManager getInstance() {
        if (instance == null) {
            instance = new ActivationManager();
        }
        return instance;
    }

    /** No token (none issued yet, or cleared at logout) fails without asking the SDK. */
    public void activate(String acaToken, ipassActivationListener listener) throws SMCException {
        if (acaToken == null || acaToken.isEmpty()) {
            listener.onFailActivated();
            return;
        }
        SMCCore.activate(acaToken);
        if (SMCCore.getActivationStatus() == SMCCore.ACTIVATION_DONE) {
            listener.onActivated();
        } else {
            listener.onFailActivated();
        }
    }

    public void setAutoConnect(boolean autoConnect) {
        try {
            ISMCConnectionManager manager = SMCConnManager.getInstance().getSMCConnManager();
            if (manager != null) {
                manager.enableAutoConnect(autoConnect);
            }
        } catch (SMCException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
    }
}
