/*
 * Shows a picture fetched by URL: setImageUrl adds a Volley image request to the shared queue from
 * RequestQueueManager and sets the decoded bitmap on the view once it arrives.
 */
package com.lorvivel.dashboard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.lorvivel.sync.RequestQueueManager;

/**
 * An image view that shows a picture loaded from a URL.
 */
public class CircleImageView extends ImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String imageUrl) {
        // Width and height limits of 0 keep the decoded size; earlier requests are not cancelled,
        // so whichever response arrives last sets the image.
        RequestQueueManager.getInstance(getContext()).getQueue().add(new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                setImageBitmap(bitmap);
            }
        }, 0, 0, ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, null));
    }
}
