/*
 * Stand-in for the Skobbler maps SDK's map listener, which no registry serves. The stand-in map
 * calls onSurfaceCreated, the touch callbacks (action down/up, pan, region change started/changed/
 * ended, annotation selected, single tap) and onMapRegionChanged after a camera move in code.
 */
package com.skobbler.ngx.map;

import android.graphics.Bitmap;

public interface SKMapSurfaceListener {
    void onActionPan();

    void onActionZoom();

    void onSurfaceCreated(SKMapViewHolder mapHolder);

    void onMapRegionChanged(SKCoordinateRegion mapRegion);

    void onMapRegionChangeStarted(SKCoordinateRegion mapRegion);

    void onMapRegionChangeEnded(SKCoordinateRegion mapRegion);

    void onDoubleTap(SKScreenPoint point);

    void onSingleTap(SKScreenPoint point);

    void onRotateMap();

    void onLongPress(SKScreenPoint point);

    void onInternetConnectionNeeded();

    void onMapActionDown(SKScreenPoint point);

    void onMapActionUp(SKScreenPoint point);

    void onMapPOISelected(SKMapPOI mapPOI);

    void onAnnotationSelected(SKAnnotation annotation);

    void onCustomPOISelected(SKMapCustomPOI customPoi);

    void onPOIClusterSelected(SKPOICluster poiCluster);

    void onCompassSelected();

    void onCurrentPositionSelected();

    void onObjectSelected(int id);

    void onInternationalisationCalled(int result);

    void onBoundingBoxImageRendered(int i);

    void onGLInitializationError(String messsage);

    void onScreenshotReady(Bitmap screenshot);
}
