package bzq.mobile.core;

import bzq.mobile.utils.Log;

import com.ipass.smartconnect.SMCException;
import com.ipass.smartconnect.connection.ISMCConnectionManager;

/**
 * SMCConnManager under the name the network screen uses: the same single manager, whose connection
 * manager it hands out without a checked exception (null when the SDK has none).
 */
public class ConnInstanceManager extends SMCConnManager {

    public static ConnInstanceManager getInstance() {
        return (ConnInstanceManager) SMCConnManager.getInstance();
    }

    @Override
    public ISMCConnectionManager getSMCConnManager() {
        try {
            return super.getSMCConnManager();
        } catch (SMCException e) {
            Log.e(getClass().getSimpleName(), e.toString());
            return null;
        }
    }
}
