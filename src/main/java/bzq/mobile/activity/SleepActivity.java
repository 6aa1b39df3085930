/*
 * Shows a looping Lottie animation as a sleep screen and leaves it for HippoMainActivity when the
 * user taps the wake-up button or comes back to the screen after it was paused. The animation's
 * images are loaded from the app's assets folder by an image delegate. An isPaused flag set in
 * onPause lets onResume tell a return to the screen from its first display.
 */
package bzq.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import bzq.mobile.R;
import bzq.mobile.common.LocalPreferences;
import bzq.mobile.utils.Log;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieImageAsset;
import com.ipass.smartconnect.SMCCore;
import com.ipass.smartconnect.SMCException;

import java.io.IOException;
import java.io.InputStream;

public class SleepActivity extends AppCompatActivity {
    /**
     * False until the first onPause, so the onResume that follows onCreate keeps the screen open.
     */
    private boolean isPaused;
    private TextView wakeupBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep);
        initTools();
    }

    private void initTools() {
        initLottieAnimation();
        wakeupBtn = (TextView)findViewById(R.id.wakeup_btn);
        wakeupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main activity is started and this screen finished, so back from the main
                // activity does not return here.
                startActivity(new Intent(SleepActivity.this, HippoMainActivity.class));
                finish();
            }
        });
    }

    private void initLottieAnimation() {
        LottieAnimationView animationView = (LottieAnimationView)findViewById(R.id.animation_view);
        animationView.setImageAssetDelegate(new ImageAssetDelegate() {
            @Override
            public Bitmap fetchBitmap(LottieImageAsset asset) {
              // Lottie asks for each image by the file name stored in the animation; it is looked
              // up under assets/images/.
              return getBitmapFromAsset(SleepActivity.this, asset.getFileName());
            }
        });
        animationView.setAnimation("t.json");
        animationView.loop(true);
        animationView.playAnimation();
    }

    /**
     * Returns null when the asset cannot be opened, after logging the error.
     */
    private Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open("images/" + filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            Log.e(SleepActivity.class.getSimpleName(),e.toString());
        }

        return bitmap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any pause, even one caused by a dialog or another activity partly covering the screen,
        // sends the user to HippoMainActivity on return.
        if (isPaused) {
            startActivity(new Intent(this,HippoMainActivity.class));
            finish();
        }
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    private void resumeIpass() {
        try {
            Log.i(this.getClass().getSimpleName(),"ONCREATE resumeIpass-> SMCCore suspended: " + SMCCore.isSuspended());
            if (SMCCore.isSuspended()) {
                SMCCore.resume();
                Log.i(this.getClass().getSimpleName(),"ONCREATE resumeIpass-> SMCCore resume: " + SMCCore.isSuspended());
                setStrongNetAutoConnect();
            }
        } catch (SMCException smcException) {
            Log.e(getClass().getSimpleName(),smcException.toString());
        }
    }

    private void setStrongNetAutoConnect() {
        LocalPreferences.setParameter(this,"netTypeNum", 1);
        LocalPreferences.setParameter(this,"isAutoConnect", true);
        LocalPreferences.setParameter(this,"autoConnectRank", 60);
    }
}
