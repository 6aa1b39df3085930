/*
 * Shows the web login page in a WebView and turns its final redirect into a local login. Each load
 * clears the cache and adds a random ten-digit "seq" parameter; when offline, a bundled error page
 * is shown instead. shouldOverrideUrlLoading routes every navigation: a "login?status=" URL goes
 * to parseRedirectUrl, two fixed document links open externally, and everything else loads in
 * place. On success, parseRedirectUrl stores the identifier parts, creates the user via
 * ApiManager, resumes or activates the SMC SDK and opens HippoMainActivity; on failure, the login
 * page reloads. showProgress delays the first progress display with a background thread.
 */
package bzq.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bzq.mobile.Beans.Bnotifications;
import bzq.mobile.Beans.TempUser;
import bzq.mobile.R;
import bzq.mobile.activity.base.BaseActivity;
import bzq.mobile.api.ApiManager;
import bzq.mobile.api.HippoLogger;
import bzq.mobile.common.AnaliticUtils;
import bzq.mobile.common.GeneralConstants;
import bzq.mobile.common.HippoTools;
import bzq.mobile.common.LocalPreferences;
import bzq.mobile.utils.Log;

import com.appsflyer.AppsFlyerLib;
import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;

public class LoginActivity extends BaseActivity {

    private WebView webview;
    /**
     * Set by the first showProgress(true) and never cleared, so only that first call waits before
     * showing progress.
     */
    private boolean mIndicatorFlag;
    // Whether the last showProgress call asked for the progress; the delayed start shows it only then.
    private boolean mProgressWanted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login3);
        AnaliticUtils.GATrack( this,"android", "Login Screen");
        initializeViews();
        cancelNotifications();
    }

    /**
     * All notifications are cancelled only when no customerId is stored, which is also the state
     * deleteDataFromSP leaves behind.
     */
    private void cancelNotifications(){
        String customerId = LocalPreferences.getStringPreference(this,"customerId");
        if (customerId == null || customerId.isEmpty()){
            Bnotifications.cancelAllNotifications(this);
        }
    }

    @Override
    protected void initializeViews() {
        // loadLoginUrl calls showProgress(true) again; by then the flag is set, so that second
        // call starts progress at once.
        showProgress(true);
        webview = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(mWebViewClient);
        loadLoginUrl();
    }


    private void loadLoginUrl(){
        if (HippoTools.isNetworkAvailable(this)) {
            showProgress(true);
            // Math.random() lies in [0, 1), so the result runs from 1000000000 to 9999999999 and
            // always has ten digits; for example, 0.5 gives 4500000000 + 1000000000 = 5500000000.
            long number = (long) Math.floor(Math.random() * 9000000000l) + 1000000000l;
            Log.i("number","number = " + number + ", length: " + String.valueOf(number).length());
            webview.clearCache(true);
            webview.loadUrl("https://wifireg-mobile.telco.example?seq="+number);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
        } else {
            // When there is no network, a dialog is shown and a local asset page loads instead of
            // the login site.
            HippoTools.showDialog(this,getString(R.string.no_internet_connection));
            webview.loadUrl("file:///android_asset/offline/ErrorApp.htm");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the WebView has history and the current URL is outside the registration site, back
        // reloads the registration start page instead of stepping back; otherwise the activity
        // finishes. The key is consumed either way.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webview.canGoBack() && !webview.getUrl().contains("wifireg-mobile.telco")) {
                        webview.clearView();
                        webview.loadUrl("https://wifireg-mobile.telco.example");
                    }else{
                        this.finish();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    WebViewClient mWebViewClient = new WebViewClient(){

        @Override
        public void onPageFinished(final WebView view, String url) {
            Log.i(this.getClass().getSimpleName(), "webview onPageFinished");
            // The page becomes visible one second after each load finishes, posted back to the UI
            // thread, while progress is stopped at once.
            new Thread(new Runnable() {
                public void run() {
                    try{Thread.sleep(1000);} catch (InterruptedException e) {Log.e("webview error",e.toString());}

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();

            showProgress(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(this.getClass().getSimpleName(), "webview shouldOverrideUrlLoading: "+url);

            // Returning true for every URL means this method decides each navigation, and ordinary
            // links are loaded explicitly with loadUrl.
            if (url.contains("login?status=")) {
                parseRedirectUrl(url);
            } else if ( url.equalsIgnoreCase("http://www.telco.example/media/PDF/TERMS/wifi_reg_tems.pdf")
                    || url.equalsIgnoreCase("http://my1.telco.example/allinclusive/index.html")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }else{
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e(this.getClass().getSimpleName(), "onReceivedSslError webview error:"+error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.e(this.getClass().getSimpleName(), "onReceivedHttpError webview error:"+errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            Log.e(this.getClass().getSimpleName(), "onReceivedError webview error:"+description);
        }

        // This newer overload also forwards the error to HippoLogger; the older one only logs it.
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.e(this.getClass().getSimpleName(), "webview error:"+error);
            HippoLogger.getInstance().log("error:"+error);
        }

    };

    private void showProgress(boolean show) {
        // Recording the wish first lets a hide that arrives inside the 1600 ms cancel the pending
        // start; for example, show at 0 ms and hide at 900 ms leaves progress off at 1600 ms.
        mProgressWanted = show;
        if (show) {
            if (!mIndicatorFlag) {
                mIndicatorFlag = true;
                new Thread(new Runnable() {
                    public void run() {
                        try{Thread.sleep(1600);} catch (InterruptedException e) {e.printStackTrace();}

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mProgressWanted)
                                    startProgress();
                            }
                        });
                    }
                }).start();


            }else{
                startProgress();
            }
        } else {
            stopProgress();
        }
    }

    private void parseRedirectUrl(String url) {
        Log.i("parseRedirectUrl",url);

        if (url.contains("status=success")) {
            AppsFlyerLib.getInstance().trackEvent(this, "af_login", null);
            // Expects "…identifier=A#B". customerId gets "A#B", CI gets "A", and TempUser gets A,
            // B and "A_B" plus the suffix twice; for example, "identifier=123#456" yields
            // "123_456" plus the suffix. If either "identifier=" or "#" is missing, the array
            // access throws ArrayIndexOutOfBoundsException.
            String[] tmpArr = url.split("identifier=");
            LocalPreferences.setParameter( this, "customerId", tmpArr[1]);
            String[] username = tmpArr[1].split("#");
            LocalPreferences.setParameter( this, "CI", username[0]);
            final TempUser tempUser = new TempUser(username[0], username[1], username[0] + "_" + username[1] + GeneralConstants.BEZEQ_USERNAME_END, username[0] + "_" + username[1] + GeneralConstants.BEZEQ_USERNAME_END);
            ApiManager.getInstance().createUserIfNeeded(tempUser, new ApiManager.createUserIfNeededListener() {
                @Override
                public void onTokesSaved() {
                    // A suspended SDK, as logOut leaves it, is resumed; otherwise background
                    // activation runs. A failing isSuspended call counts as not suspended.
                    boolean isSuspended = false;
                    try{
                        isSuspended = SMCCore.isSuspended();
                    } catch (SMCException e) {
                        Log.e(this.getClass().getSimpleName(), e.toString());
                    }
                    Log.i(this.getClass().getSimpleName(), "LOGIN -> SMCCore suspended: " + isSuspended);
                    if (isSuspended) {
                        try {
                            SMCCore.resume();
                            Log.i(this.getClass().getSimpleName(), "SMCCore resumed");
                            Log.i(this.getClass().getSimpleName(), "RESUME -> SMCCore suspended: " + isSuspended);
                        } catch (SMCException e) {
                            Log.e(this.getClass().getSimpleName(), e.toString());
                        }
                    }else{  //  Initializing SMCCore
                        AppDataRep.getInstance().activateIPassInBackground();
                    }
                    // The main screen opens without waiting for the background activation to
                    // finish.
                    LoginActivity.this.launchHippoMainActivity();
                }

                @Override
                public void onFail() {
                    // Stored login data is cleared, yet the main screen still opens.
                    AppDataRep.getInstance().deleteDataFromSP();
                    LoginActivity.this.launchHippoMainActivity();
                }

            });
        }else{
            // A redirect without "status=success" is logged, and also sent to HippoLogger in debug
            // builds; then the login page reloads with a new seq.
            if (AppDataRep.IS_DEBUG_VERSION)
                HippoLogger.getInstance().log("error: login?status=failure&errorId=100");
            Log.e(this.getClass().getSimpleName(), "error: login?status=failure&errorId=100");
            loadLoginUrl();
        }
    }

    /**
     * Finishing removes the login screen from the back stack behind the main screen.
     */
    private void launchHippoMainActivity() {
        Intent intent = new Intent(this, HippoMainActivity.class);
        startActivity(intent);
        finish();
    }

}
