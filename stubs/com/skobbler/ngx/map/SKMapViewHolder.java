/*
 * Stand-in for the Skobbler maps SDK's map view container, which no registry serves (its renderer is
 * native). It holds one SKMapSurfaceView and, once attached to a window, tells its listener that the
 * surface was created.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SKMapViewHolder extends FrameLayout {
    private final SKMapSurfaceView mapSurfaceView;
    private SKMapSurfaceListener listener;
    private boolean surfaceCreated;

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapSurfaceView = new SKMapSurfaceView(context, this);
        addView(mapSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMapSurfaceListener(SKMapSurfaceListener listener) {
        this.listener = listener;
    }

    SKMapSurfaceListener getListener() {
        return listener;
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                if (!surfaceCreated && listener != null) {
                    surfaceCreated = true;
                    listener.onSurfaceCreated(SKMapViewHolder.this);
                }
            }
        });
    }

    public void onPause() {
    }

    public void onResume() {
        mapSurfaceView.postInvalidate();
    }
}
