package bzq.mobile.core;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;
import com.ipass.smartconnect.connection.ISMCConnectionManager;

/**
 * The app's one way to the Wi-Fi SDK's connection manager. It may be null while the SDK has none.
 */
public class SMCConnManager {
    private static SMCConnManager instance;

    public static synchronized SMCConnManager getInstance() {
        if (instance == null) {
            instance = new ConnInstanceManager();
        }
        return instance;
    }

    public ISMCConnectionManager getSMCConnManager() throws SMCException {
        return SMCCore.getConnectionManager();
    }
}
