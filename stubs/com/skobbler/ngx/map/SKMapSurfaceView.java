/*
 * Stand-in for the Skobbler maps SDK's map view, which no registry serves (its renderer is native).
 * A plain view: it keeps the camera (centre, zoom), the current position and the annotations added
 * and not yet deleted, draws the annotations' views and the position on a plain background, and turns
 * touches into the listener's calls as a map would (a drag pans the camera, a tap selects the
 * annotation under the finger). Ground scale: 156543 m per dp at zoom 0 on the equator, halved per
 * zoom level.
 */
package com.skobbler.ngx.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;

import java.util.ArrayList;
import java.util.List;

public class SKMapSurfaceView extends View {
    private static final double METRES_PER_DEGREE = 111320;

    private final SKMapViewHolder holder;
    private final SKMapSettings mapSettings = new SKMapSettings(this);
    private final List<SKAnnotation> annotations = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private double centerLatitude;
    private double centerLongitude;
    private float zoom = 5;
    private SKCoordinate currentPosition;
    private float downX, downY, lastX, lastY;
    private boolean panning;

    SKMapSurfaceView(Context context, SKMapViewHolder holder) {
        super(context);
        this.holder = holder;
        density = context.getResources().getDisplayMetrics().density;
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    public SKCoordinateRegion getCurrentMapRegion() {
        return new SKCoordinateRegion(new SKCoordinate(centerLatitude, centerLongitude), zoom);
    }

    /** Centres on the last position the positioner got, at the given zoom level. */
    public void centerOnCurrentPosition(float zoomLevel, boolean animate, int durationMillis) {
        // The animate flag and duration are ignored here, so the camera jumps straight to the
        // position, unlike the SDK, which animates the move when animate is true.
        SKPosition position = SKPositionerManager.getInstance().getCurrentGPSPosition();
        if (position != null) {
            currentPosition = position.getCoordinate();
            zoom = zoomLevel;
            moveTo(currentPosition);
        }
    }

    /** Shows the position as the current one, and centres on it if asked. */
    public void setPositionAsCurrent(SKCoordinate position, float accuracy, boolean center) {
        currentPosition = position;
        if (center) {
            moveTo(position);
        } else {
            postInvalidate();
        }
    }

    public void setZoom(float zoomLevel) {
        zoom = zoomLevel;
        regionChanged();
    }

    public void addAnnotation(SKAnnotation annotation, int animation) {
        synchronized (annotations) {
            annotations.add(annotation);
        }
        postInvalidate();
    }

    public void deleteAnnotation(int uniqueID) {
        synchronized (annotations) {
            for (int i = annotations.size() - 1; i >= 0; i--) {
                if (annotations.get(i).getUniqueID() == uniqueID) annotations.remove(i);
            }
        }
        postInvalidate();
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        synchronized (annotations) {
            annotations.clear();
        }
        postInvalidate();
    }

    /** The annotations on the map, in the order they were added. */
    public List<SKAnnotation> getAnnotations() {
        synchronized (annotations) {
            return new ArrayList<>(annotations);
        }
    }

    /** Where the coordinate is on this view, in pixels. */
    public SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double metresPerPixel = metresPerPixel();
        double dx = (coordinate.getLongitude() - centerLongitude) * METRES_PER_DEGREE
                * Math.cos(Math.toRadians(centerLatitude)) / metresPerPixel;
        double dy = (coordinate.getLatitude() - centerLatitude) * METRES_PER_DEGREE / metresPerPixel;
        return new SKScreenPoint((float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 - dy));
    }

    private double metresPerPixel() {
        return 156543.03392 * Math.cos(Math.toRadians(centerLatitude)) / Math.pow(2, zoom) / density;
    }

    private void moveTo(SKCoordinate center) {
        centerLatitude = center.getLatitude();
        centerLongitude = center.getLongitude();
        regionChanged();
    }

    private void regionChanged() {
        postInvalidate();
        SKMapSurfaceListener listener = holder.getListener();
        if (listener != null) listener.onMapRegionChanged(getCurrentMapRegion());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        SKMapSurfaceListener listener = holder.getListener();
        if (listener == null) return false;
        SKScreenPoint point = new SKScreenPoint(event.getX(), event.getY());
        // Only one-finger drags and taps are handled here: further pointers are ignored, and
        // onActionZoom, onDoubleTap, onLongPress and onRotateMap are never called, unlike the SDK,
        // which reports those gestures to the listener.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                panning = false;
                listener.onMapActionDown(point);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!panning && Math.hypot(event.getX() - downX, event.getY() - downY) > 8 * density) {
                    panning = true;
                    listener.onMapRegionChangeStarted(getCurrentMapRegion());
                }
                if (panning) {
                    double metresPerPixel = metresPerPixel();
                    centerLongitude -= (event.getX() - lastX) * metresPerPixel
                            / (METRES_PER_DEGREE * Math.cos(Math.toRadians(centerLatitude)));
                    centerLatitude += (event.getY() - lastY) * metresPerPixel / METRES_PER_DEGREE;
                    lastX = event.getX();
                    lastY = event.getY();
                    listener.onActionPan();
                    regionChanged();
                }
                return true;
            case MotionEvent.ACTION_UP:
                listener.onMapActionUp(point);
                if (panning) {
                    listener.onMapRegionChangeEnded(getCurrentMapRegion());
                } else {
                    SKAnnotation tapped = annotationAt(event.getX(), event.getY());
                    if (tapped != null) {
                        listener.onAnnotationSelected(tapped);
                    } else {
                        listener.onSingleTap(point);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private SKAnnotation annotationAt(float x, float y) {
        SKAnnotation nearest = null;
        double nearestDistance = 24 * density;
        for (SKAnnotation annotation : getAnnotations()) {
            if (annotation.getLocation() == null || zoom < annotation.getMininumZoomLevel()) continue;
            SKScreenPoint p = coordinateToPoint(annotation.getLocation());
            double distance = Math.hypot(p.getX() - x, p.getY() - y);
            if (distance <= nearestDistance) {
                nearest = annotation;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xF2, 0xE4));
        for (SKAnnotation annotation : getAnnotations()) {
            if (annotation.getLocation() == null || zoom < annotation.getMininumZoomLevel()) continue;
            SKScreenPoint p = coordinateToPoint(annotation.getLocation());
            View view = annotation.getAnnotationView() == null ? null : annotation.getAnnotationView().getView();
            if (view == null) {
                paint.setColor(Color.BLUE);
                canvas.drawCircle(p.getX(), p.getY(), 8 * density, paint);
            } else {
                canvas.save();
                canvas.translate(p.getX() - view.getWidth() / 2f, p.getY() - view.getHeight());
                view.draw(canvas);
                canvas.restore();
            }
        }
        if (mapSettings.isCurrentPositionShown() && currentPosition != null) {
            SKScreenPoint p = coordinateToPoint(currentPosition);
            paint.setColor(Color.rgb(0x00, 0x96, 0x88));
            canvas.drawCircle(p.getX(), p.getY(), 7 * density, paint);
        }
    }
}
