package bzq.mobile.activity.base;

import android.support.v7.app.AppCompatActivity;

import bzq.mobile.ui.CustomProgressDialog;

/**
 * Base of the app's screens: each sets its layout, then calls initializeViews itself; startProgress
 * and stopProgress show and hide the app's progress dialog.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private CustomProgressDialog progressDialog;

    protected abstract void initializeViews();

    public void startProgress() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(this);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void stopProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        stopProgress();
        super.onDestroy();
    }
}
