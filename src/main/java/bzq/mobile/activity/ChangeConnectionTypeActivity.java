/*
 * Lets the user pick one of three connection modes, shown as checkboxes that behave like radio
 * buttons, and applies the pick to the SMC SDK connection manager and to shared preferences. On
 * creation, the saved "netTypeNum" checks the matching box. Each click on a row or a box calls one
 * setter, which checks its own box and clears the other two. OK applies the checked mode through
 * setConnectionType and closes the screen, while back closes it without saving.
 */
package bzq.mobile.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import bzq.mobile.R;
import bzq.mobile.common.LocalPreferences;
import bzq.mobile.utils.Log;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;
import com.ipass.smartconnect.connection.ISMCConnectionManager;

public class ChangeConnectionTypeActivity extends AppCompatActivity implements View.OnClickListener{

    private View llBezeqOnly;
    private View llStrongNetworks;
    private View llAutoConnect;

    private CheckBox cbBezeqOnly;
    private CheckBox cbStrongNetworks;
    private CheckBox cbAutoConnect;

    private TextView btnOk;
    private ImageView btnBack;

    /**
     * Stays null if the SDK throws in onCreate; setConnectionType then still stores the
     * preferences but makes no SDK calls.
     */
    private ISMCConnectionManager smcConnMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_connection_prefs);

        try {
            smcConnMgr = SMCCore.getConnectionManager();
        } catch (SMCException e) {
            Log.e(this.getClass().getSimpleName(), e.toString());
        }

        // initTools has to run first, because the setters loadPrefs calls use the checkbox fields.
        initTools();
        loadPrefs();
    }

    private void loadPrefs(){
        // 0, 1 and 2 select a box; any other stored value leaves every box unchecked.
        int position = LocalPreferences.getIntPreference(this,"netTypeNum");
        switch (position){
            case 0:
                setBezeqOnly();
                break;
            case 1:
                setStrongNets();
                break;
            case 2:
                setAutoconnect();
                break;
        }
    }

    private void initTools(){
        llBezeqOnly = findViewById(R.id.ll_bezeq_only);
        llStrongNetworks = findViewById(R.id.ll_strong_networks);
        llAutoConnect = findViewById(R.id.ll_auto_connect);

        llBezeqOnly.setOnClickListener(this);
        llStrongNetworks.setOnClickListener(this);
        llAutoConnect.setOnClickListener(this);

        cbBezeqOnly = (CheckBox) findViewById(R.id.cb_bezeq_only);
        cbStrongNetworks = (CheckBox) findViewById(R.id.cb_strong_networks);
        cbAutoConnect = (CheckBox) findViewById(R.id.cb_auto_connect);

        cbBezeqOnly.setOnClickListener(this);
        cbStrongNetworks.setOnClickListener(this);
        cbAutoConnect.setOnClickListener(this);

        btnOk = (TextView) findViewById(R.id.btn_ok);
        btnBack = (ImageView) findViewById(R.id.btn_back);
        btnOk.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A clicked checkbox toggles itself first and the setter then forces it back to checked,
        // so tapping the already-chosen box cannot clear it.
        switch (v.getId()){
            case R.id.ll_bezeq_only:
            case R.id.cb_bezeq_only:
                setBezeqOnly();
                break;
            case R.id.ll_strong_networks:
            case R.id.cb_strong_networks:
                setStrongNets();
                break;
            case R.id.ll_auto_connect:
            case R.id.cb_auto_connect:
                setAutoconnect();
                break;

            // The choice is applied and stored before the screen closes.
            case R.id.btn_ok:
                setConnectionType();
                goToMainActivity();
                break;

            case R.id.btn_back:
                goToMainActivity();
                break;
        }
    }

    /**
     * Each of the three setters keeps exactly one box checked.
     */
    private void setAutoconnect() {
        cbAutoConnect.setChecked(true);
        cbBezeqOnly.setChecked(false);
        cbStrongNetworks.setChecked(false);
    }

    private void setStrongNets() {
        cbStrongNetworks.setChecked(true);
        cbBezeqOnly.setChecked(false);
        cbAutoConnect.setChecked(false);
    }

    private void setBezeqOnly() {
        cbBezeqOnly.setChecked(true);
        cbStrongNetworks.setChecked(false);
        cbAutoConnect.setChecked(false);
    }

    private void setConnectionType() {
        // These defaults survive when no box is checked, for example after an unknown stored
        // position: OK then stores position 0, auto-connect true and rank 2, and makes no SDK
        // call.
        int position = 0,rank = 2;
        boolean autoConnect = true;
        // Without the SDK's connection manager (its error is logged in onCreate) the choice is
        // only stored.
        if (cbBezeqOnly.isChecked()){
            position = 0;
            rank = 2;
            if (smcConnMgr != null) {
                smcConnMgr.setMinimumRankingThreshold(rank);
                smcConnMgr.enableAutoConnect(true);
            }
        }else if (cbStrongNetworks.isChecked()){
            position = 1;
            // Mode 1 raises the minimum ranking threshold to 60, against 2 for mode 0; both keep
            // auto-connect on.
            rank = 60;
            if (smcConnMgr != null) {
                smcConnMgr.setMinimumRankingThreshold(rank);
                smcConnMgr.enableAutoConnect(true);
            }
        }else if (cbAutoConnect.isChecked()){
            // Mode 2 turns auto-connect off and leaves the SDK threshold as it was, though rank 2
            // is still stored.
            position = 2;
            rank = 2;
            autoConnect = false;
            if (smcConnMgr != null) smcConnMgr.enableAutoConnect(false);
        }
        // All three preferences are written whether or not the SDK calls ran.
        LocalPreferences.setParameter(this,"netTypeNum",position);
        LocalPreferences.setParameter(this, "isAutoConnect", autoConnect);
        LocalPreferences.setParameter(this,"autoConnectRank", rank);

        if (smcConnMgr != null)
            Log.i(this.getClass().getSimpleName(), "setConnectionType: isAutoEnable = " + smcConnMgr.isAutoConnectEnabled());
    }

    /**
     * Only finishes, so control returns to whichever activity lies beneath this one.
     */
    private void goToMainActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        goToMainActivity();
    }
}
