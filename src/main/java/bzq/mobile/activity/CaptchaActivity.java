/*
 * Shows a captcha page from the "captchaUrl" intent extra in a WebView and leaves it as soon as
 * the SMC SDK reports one of four Wi-Fi connection statuses. The connection listener is registered
 * with the app's SMCConnManager wrapper in onCreate and removed from it in onDestroy. onResume
 * resets the SDK's captcha polling timer. Pressing back and a matching status both finish this
 * screen and start SplashScreenActivity.
 */
package bzq.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bzq.mobile.R;
import bzq.mobile.core.SMCConnManager;

import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;
import com.ipass.smartconnect.connection.ISMCConnectionManager;
import com.ipass.smartconnect.connection.SMCConnectionManager;
import com.ipass.smartconnect.connection.SMCNetwork;
import com.ipass.smartconnect.connection.SMCWiFiNetwork;

public class CaptchaActivity extends AppCompatActivity{
    private WebView mWebView;
    /**
     * Kept in a field so that the same listener instance can be removed in onDestroy.
     */
    private ConnectionListener mConnectionListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_captcha);

        mConnectionListener = new ConnectionListener();
        // When the wrapper returns no manager, no listener is registered; SDK errors are swallowed
        // so the page still loads.
        try {
            if (SMCConnManager.getInstance().getSMCConnManager() != null)
                SMCConnManager.getInstance().getSMCConnManager().registerConnectionStatusListener(mConnectionListener);
        }catch (SMCException e){};

        mWebView = (WebView) findViewById(R.id.captcha_web_view);
        mWebView.setWebViewClient(new WebViewClient());
        // A scale of 0 leaves the initial zoom to the WebView default, while overview mode and
        // wide viewport fit the page to the screen width.
        mWebView.setInitialScale(0);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.loadUrl( getIntent().getStringExtra("captchaUrl"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            ISMCConnectionManager connectionManager = SMCCore.getConnectionManager();
            // Runs on every return to the foreground; a failure to reach the connection manager is
            // ignored.
            connectionManager.resetCaptchaPollingTime();
        }catch (SMCException e){ }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (SMCConnManager.getInstance().getSMCConnManager() != null)
                SMCConnManager.getInstance().getSMCConnManager().removeConnectionListener(mConnectionListener);
        }catch (SMCException e){}
    }

    @Override
    public void onBackPressed() {
        closeActivityAndOpenApp();
    }

    /**
     * Starts the splash screen as a fresh activity after this one has been removed from the back
     * stack.
     */
    private void closeActivityAndOpenApp(){
        finish();
        Intent intent = new Intent(this,SplashScreenActivity.class);
        startActivity(intent);
    }

    private class ConnectionListener implements SMCConnectionManager.ISMCConnectionListener {
        @Override
        public void onConnectionStatusChanged(int status, int errorId, SMCNetwork network, int connectionMode) {
            // Statuses outside the four listed, and any non-Wi-Fi network, leave the captcha
            // screen open.
            if (network instanceof SMCWiFiNetwork) {
                // Wi-Fi connection is in progress or established: leave the captcha screen
                switch (status){
                    case 118:
                    case 119:
                    case 116:
                    case 120:
                        closeActivityAndOpenApp();
                        break;
                }
            }
        }
    }

}
