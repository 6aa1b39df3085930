/*
 * Replaces the stock progress dialog's content with a looping Lottie animation loaded from assets.
 * It keeps a cancelable, indeterminate, translucent dialog without a title bar. onCreate sets the
 * custom layout first and then starts the animation. Images the animation refers to are decoded
 * from the assets "images/" folder through a delegate.
 */
package bzq.mobile.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import bzq.mobile.R;
import bzq.mobile.utils.Log;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieImageAsset;

import java.io.IOException;
import java.io.InputStream;

public class CustomProgressDialog extends ProgressDialog {

	// Context, system
	private Context mContext;

	public CustomProgressDialog(Context context) {
		// The translucent, title-less theme lets only the layout's animation show over the current
		// screen.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mContext = context;
		this.setCancelable(true);
		this.setIndeterminate(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initLottieAnimation, since its findViewById needs
		// R.id.animation_view to exist.
		setContentView(R.layout.progress_dialog);
		initLottieAnimation();

	}

	private void initOlderAnim() {
	}

	private void initLottieAnimation() {
		LottieAnimationView animationView = (LottieAnimationView) findViewById(R.id.animation_view);

		// images referenced by the animation are loaded from the assets "images/" folder
		animationView.setImageAssetDelegate(new ImageAssetDelegate() {
			@Override
			public Bitmap fetchBitmap(LottieImageAsset asset) {
				return getBitmapFromAsset(mContext, asset.getFileName());
			}
		});

		animationView.setAnimation("loader.json");

		animationView.loop(true);
		animationView.playAnimation();
	}

	/**
	 * Opens "images/<filePath>" from the app's assets and decodes it. If the file cannot be opened
	 * the error is logged and null is returned, so that image is simply not drawn.
	 */
	private Bitmap getBitmapFromAsset(Context mContext, String filePath) {
		AssetManager assetManager = mContext.getAssets();

		InputStream  istr = null;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open("images/"+filePath);
			bitmap = BitmapFactory.decodeStream(istr);
		} catch (IOException e) {
			Log.e("SleepActivity", e.toString());
		}

		return bitmap;
	}

}
