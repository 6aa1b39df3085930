/*
 * Shows a map with hotspot markers read from the local database, starting either on the device's
 * position or on a stored location. onCreate wires the views, reads the map name and stored
 * coordinates from shared preferences and asks for one location update. Once the map surface
 * exists, and again when a fix arrives, setCurrPositionMarker picks the start view and may start a
 * background load. setHotspotsFromDB queries on a worker thread and rebuilds all markers and the
 * ID-to-hotspot map on the main thread; onMapActionUp starts later loads after a pan of more than
 * 100 m at zoom 12 or closer. Tapping a marker highlights it and fills the details panel, and
 * touching or moving the map puts it back, while a looping Lottie loader shows during moves and
 * pending loads.
 */
package bzq.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bzq.mobile.DB.DB_Manager;
import bzq.mobile.R;
import bzq.mobile.utils.Hotspot;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieImageAsset;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKCoordinateRegion;
import com.skobbler.ngx.map.SKMapCustomPOI;
import com.skobbler.ngx.map.SKMapPOI;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKMapViewHolder;
import com.skobbler.ngx.map.SKPOICluster;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.positioner.SKCurrentPositionProvider;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class offlineMapView extends Activity implements SKMapSurfaceListener, SKCurrentPositionListener {

    /**
     * Hosts the map surface; its onPause and onResume follow the activity's, and it reports
     * surface and gesture events to this activity.
     */
    private SKMapViewHolder mapHolder;
    private SKCurrentPositionProvider currentPositionProvider;
    /**
     * Null until onSurfaceCreated assigns it, which is why setCurrPositionMarker and clearHotspots
     * check it before use.
     */
    private SKMapSurfaceView mapView;
    /**
     * Latest fix from onCurrentPositionUpdate, or null until one arrives; setCurrPositionMarker
     * tests it to choose between the bounding-box check and the stored location.
     */
    private SKPosition currentPosition;
    private static final String[] REQUIRED_SDK_PERMISSIONS = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    double currentPosition_Lat;
    double currentPosition_Lon;

    /**
     * Start point and load center used when the device's position can't be used; set once in
     * onCreate.
     */
    double Chosen_Location_Lat;
    double Chosen_Location_Lon;
    /**
     * Bounds of the stored map area, read again on each setCurrPositionMarker call; all four are
     * set to 0 if any of them fails to parse.
     */
    double coord_TopLeft_lat, coord_BottomRight_lat, coord_BottomRight_lon, coord_TopLeft_lon;

    private boolean isInit = true;

    /**
     * Region state from the latest onMapRegionChanged; onMapActionUp reads it to decide whether to
     * reload and how wide.
     */
    SKCoordinate center;
    float zoomLevel;


    LinearLayout OfflineMapLinearLayout;
    RelativeLayout mapViewRelativelayoutWrapper;

    private ArrayList<Hotspot> mHotspotsList;
    private ArrayList<Hotspot> hotspotsListForRemovalOfMartkers;

    private int updatesCounter = 0;

    RelativeLayout hotspotMarkerDetails;
    RelativeLayout hotspots_details_cancel_button;
    TextView hotspot_details_hotspot_location_name;
    TextView hotspot_details_hotspot_location_details;

    /**
     * Maps each annotation's unique ID to its hotspot. A load clears and refills it, and
     * onAnnotationSelected reads it on a tap.
     */
    HashMap<Integer, Hotspot> HashMap_hotspot_details_hotspot_location;

    LottieAnimationView animationView;

    /**
     * The one marker drawn with the highlighted view, or null when none is highlighted.
     */
    private SKAnnotation currentAnnotation;



    /**
     * Output array for Location.distanceBetween, whose first element is the distance in metres.
     */
    float[] results=new float[2];
    /**
     * Center of the latest region; distance is measured from mCenter to this point and is reset to
     * 0 on each region change.
     */
    double lat,lng;
    float distance;
    /**
     * Map center at the previous action-up, which reload distances are measured against.
     */
    private SKCoordinate mCenter;


    /**
     * One file holds the chosen map's name; the other holds coordinates stored under key prefixes
     * followed by that name.
     */
    SharedPreferences sharedPrefIndicateDownloadedOfflineMap;
    SharedPreferences sharedPrefLocationCoordinates;

    /**
     * Appended to every coordinate key so the values for the chosen map are read.
     */
    String Name_of_downloaded_offline_map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map_view);

        // The exit button just finishes the activity.
        ImageView  goBackToHotspotAddressFilteringActivity = (ImageView)findViewById(R.id.exit);
        goBackToHotspotAddressFilteringActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mapViewRelativelayoutWrapper = (RelativeLayout) findViewById(R.id.mapViewRelativelayoutWrapper);
        hotspotMarkerDetails = (RelativeLayout)findViewById(R.id.hotspotMarkerDetails);
        hotspots_details_cancel_button = (RelativeLayout)findViewById(R.id.hotspots_details_cancel_button);
        hotspot_details_hotspot_location_name = (TextView)findViewById(R.id.hotspot_details_hotspot_location_name);
        hotspot_details_hotspot_location_details = (TextView)findViewById(R.id.hotspot_details_hotspot_location_details);
        HashMap_hotspot_details_hotspot_location = new HashMap<>();

        OfflineMapLinearLayout = (LinearLayout) findViewById(R.id.OfflineMapLinearLayout);

        // The loader is visible from the start; setCurrPositionMarker or a finished load hides it.
        animateStart();

        // The details panel stays hidden until a marker is tapped.
        hotspotMarkerDetails.setVisibility(View.INVISIBLE);
        hotspots_details_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the panel and gives the highlighted marker its normal look again. The new
                // view is applied by deleting the annotation by ID and adding it back; the ID is
                // kept, so its entry in the details map still matches.
                hotspotMarkerDetails.setVisibility(View.INVISIBLE);

                if (currentAnnotation != null) {
                    SKAnnotationView annotationView = new SKAnnotationView();
                    annotationView.setView(setupMarkerView(1));
                    currentAnnotation.setAnnotationView(annotationView);
                    mapView.deleteAnnotation(currentAnnotation.getUniqueID());
                    mapView.addAnnotation(currentAnnotation, SKAnimationSettings.ANIMATION_POP_OUT);
                    currentAnnotation = null;
                }
            }
        });

        hotspotsListForRemovalOfMartkers= new ArrayList<>();

        sharedPrefIndicateDownloadedOfflineMap = getSharedPreferences("shared_Pref_Indicate_Downloaded_Offline_Map", Context.MODE_PRIVATE);
        sharedPrefLocationCoordinates = getSharedPreferences("shared_Pref_Location_Coordinates", Context.MODE_PRIVATE);

        Name_of_downloaded_offline_map = sharedPrefIndicateDownloadedOfflineMap.getString("Name_of_ownloaded_offline_map","");


        // Three key pairs are tried in order: the hotspots pair, then the plain pair, then the
        // calculated pair. A pair that doesn't parse throws and the next is tried, and if none
        // parses fixed fallback coordinates are used. Each later step sets both values, so the
        // result always comes from a single pair or from the fallback.
        try {
            Chosen_Location_Lon = Double.valueOf(sharedPrefLocationCoordinates.getString("Lon_Location_hotspots" + Name_of_downloaded_offline_map, "")) ;
            Chosen_Location_Lat = Double.valueOf(sharedPrefLocationCoordinates.getString("Lat_Location_hotspots" + Name_of_downloaded_offline_map, "")) ;
        }catch (NumberFormatException e){
            try {
                Chosen_Location_Lon = Double.valueOf(sharedPrefLocationCoordinates.getString("Lon_Location" + Name_of_downloaded_offline_map, "")) ;
                Chosen_Location_Lat = Double.valueOf(sharedPrefLocationCoordinates.getString("Lat_Location" + Name_of_downloaded_offline_map, "")) ;
            }catch (NumberFormatException e1){
                try {
                    Chosen_Location_Lon = Double.valueOf(sharedPrefLocationCoordinates.getString("Lon_Location_Calculated" + Name_of_downloaded_offline_map, "")) ;
                    Chosen_Location_Lat = Double.valueOf(sharedPrefLocationCoordinates.getString("Lat_Location_Calculated" + Name_of_downloaded_offline_map, "")) ;
                }catch (NumberFormatException e2){
                    Chosen_Location_Lon=34.851612;
                    Chosen_Location_Lat=31.046051;
                }
            }
        }


        // mapView only exists after the surface callback, so setCurrPositionMarker calls made
        // earlier change nothing on screen.
        mapHolder = (SKMapViewHolder) this.findViewById(R.id.mapView);
        mapHolder.setMapSurfaceListener(this);
        setupCurrentPositionProvider();

    }

    /**
     * Supplies the loader animation's images from the images folder of the assets; returns null
     * when the file can't be opened.
     */
    private Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        Bitmap bitmap = null;
        try {
            InputStream istr = assetManager.open("images/" + filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Chooses the start view and may start the first load. It runs from onSurfaceCreated and from
     * the position update, so it may run twice; with mapView still null it only reads the bounds.
     */
    public void setCurrPositionMarker() {
        if  (currentPosition != null) {
            if (isInit) {
                isInit = false;
            }

            currentPosition_Lat= currentPosition.getCoordinate().getLatitude();
            currentPosition_Lon= currentPosition.getCoordinate().getLongitude();

            // Top-left latitude comes from the max-latitude key and bottom-right latitude from the
            // min key; the right and left longitudes come from the max and min longitude keys, all
            // under the Lat_Location_ prefix.
            try {
                coord_TopLeft_lat = Double.valueOf(sharedPrefLocationCoordinates.getString("Lat_Location_maxlat" + Name_of_downloaded_offline_map, "")) ;
                coord_BottomRight_lat = Double.valueOf(sharedPrefLocationCoordinates.getString("Lat_Location_minlat" + Name_of_downloaded_offline_map, "")) ;
                coord_BottomRight_lon= Double.valueOf(sharedPrefLocationCoordinates.getString("Lat_Location_maxlon" + Name_of_downloaded_offline_map, "")) ;
                coord_TopLeft_lon= Double.valueOf(sharedPrefLocationCoordinates.getString("Lat_Location_minlon" + Name_of_downloaded_offline_map, "")) ;
            }catch (NumberFormatException e){
                coord_TopLeft_lat=0;
                coord_BottomRight_lat=0;
                coord_BottomRight_lon=0;
                coord_TopLeft_lon=0;
            }

            // The test includes all four edges. With bounds of lat 10 to 12 and lon 20 to 22, a
            // fix at 11, 21 passes both checks, while 13, 21 fails the latitude check and takes
            // the outer else. If the bounds fell back to 0, only the point 0, 0 passes.
            if(coord_BottomRight_lat<=currentPosition_Lat && currentPosition_Lat<=coord_TopLeft_lat){
                if(coord_TopLeft_lon<=currentPosition_Lon && currentPosition_Lon<=coord_BottomRight_lon){
                    Log.i("PWF", "setCurrPositionMarker| currentPosition: " + currentPosition.getCoordinate().getLatitude() + " , " + currentPosition.getCoordinate().getLongitude());

                    if (mapView != null) {
                        // Shows the device's marker and centres on it. This path starts no load,
                        // so markers first appear after an onMapActionUp load.
                        mapView.getMapSettings().setCurrentPositionShown(true);
                        mapView.centerOnCurrentPosition(15, true, 500);
                        // No load starts here, so the loader started in onCreate is stopped.
                        animateStop();
                    }
                }else{
                    // Longitude outside the box: same fallback as for a latitude outside it.
                    if (mapView != null) {

                        // Fallback: the loader shows, and the map moves to the stored location at
                        // zoom 15 with the position marker hidden. The load starts 2000 ms later
                        // on a background task.
                        SKCoordinate defaultStartupLocationm = new SKCoordinate(Chosen_Location_Lat, Chosen_Location_Lon);

                        animateStart();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                new AsyncTask<Void, Void, Boolean>() {

                                    @Override
                                    protected Boolean doInBackground(Void... voids) {

                                        // Zoom 15 gives a radius of 100 + (19 - 15) * 414 = 1756 m
                                        // around the stored location.
                                        return setHotspotsFromDB(Chosen_Location_Lat, Chosen_Location_Lon, 15.0f);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean status) {
                                        // setHotspotsFromDB returns true once the marker work is
                                        // queued, so the loader is hidden here.
                                        if (status) {
                                            animateStop();
                                        }
                                    }
                                }.execute();
                            }
                        }, 2000);

                        mapView.setPositionAsCurrent(defaultStartupLocationm, 0, true);
                        mapView.setZoom(15);
                        mapView.getMapSettings().setCurrentPositionShown(false);

                    }

                }


            }else{
                // Latitude outside the box: the same steps as the longitude case.
                if (mapView != null) {

                    SKCoordinate defaultStartupLocationm = new SKCoordinate(Chosen_Location_Lat, Chosen_Location_Lon);

                    animateStart();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected Boolean doInBackground(Void... voids) {

                                    return setHotspotsFromDB(Chosen_Location_Lat, Chosen_Location_Lon, 15.0f);
                                }

                                @Override
                                protected void onPostExecute(Boolean status) {
                                    if (status) {
                                        animateStop();
                                    }
                                }
                            }.execute();
                        }
                    }, 2000);

                    mapView.setPositionAsCurrent(defaultStartupLocationm, 0, true);
                    mapView.setZoom(15);
                    mapView.getMapSettings().setCurrentPositionShown(false);
                }


            }


        }else{
            // No fix yet, as on the call from onSurfaceCreated before any update: fall back to the
            // stored location.
            Log.i("PWF", "setCurrPositionMarker| currentPosition: NULL ");

            if (mapView != null) {

                SKCoordinate defaultStartupLocationm = new SKCoordinate(Chosen_Location_Lat, Chosen_Location_Lon);

                animateStart();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... voids) {

                                return setHotspotsFromDB(Chosen_Location_Lat, Chosen_Location_Lon, 15.0f);
                            }

                            @Override
                            protected void onPostExecute(Boolean status) {
                                if (status) {
                                    animateStop();
                                }
                            }
                        }.execute();
                    }
                }, 2000);

                mapView.setPositionAsCurrent(defaultStartupLocationm, 0, true);
                mapView.setZoom(15);
                mapView.getMapSettings().setCurrentPositionShown(false);
            }

        }
    }

    /**
     * Starts location updates; whether GPS and network are used depends on AppDataRep's module
     * checks. onCurrentPositionUpdate stops the updates after the first one.
     */
    public void setupCurrentPositionProvider() {
        currentPositionProvider = new SKCurrentPositionProvider(this);
        currentPositionProvider.setCurrentPositionListener(this);
        currentPositionProvider.requestLocationUpdates(AppDataRep.hasGpsModule(this),AppDataRep.hasNetworkModule(this), false);
    }

    /**
     * Runs on the main thread inside a load, after that load cleared the map and the details map.
     */
    private void addMarkerToMap(Hotspot hotspot) {

        // IDs count the markers added by the current load (each load clears the details map with
        // the map's markers), so no two markers share one.
        SKAnnotation annotation = new SKAnnotation(HashMap_hotspot_details_hotspot_location.size() + 1);
        SKCoordinate annotationCoordinate = new SKCoordinate(hotspot.getLatitude(), hotspot.getLongitude());

        annotation.setLocation(annotationCoordinate);
        // Markers are hidden below zoom 12, the same level below which onMapActionUp skips
        // reloads.
        annotation.setMininumZoomLevel(12);
        annotation.setAnnotationType(38);

        SKAnnotationView annotationView = new SKAnnotationView();

        annotationView.setView(setupMarkerView(1));

        annotation.setAnnotationView(annotationView);
        mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_POP_OUT);

        // The map is keyed by the ID read back from the annotation, which is the one
        // onAnnotationSelected receives.
        HashMap_hotspot_details_hotspot_location.put(annotation.getUniqueID(),hotspot);

    }

    private View setupMarkerView(int index){
        return setupMarkerView(index, false);
    }

    /**
     * Builds a marker view that is never attached to a window. Measuring with zero specs
     * (unspecified) lets it take its wrap_content size, and layout plus the drawing cache give the
     * map a drawn image of it. largerBB swaps in the highlighted drawable.
     */
    private View setupMarkerView(int index, boolean largerBB){


        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customMarkerView = inflater.inflate(R.layout.item_marker, null);

        if(largerBB){
            ImageView img = (ImageView) customMarkerView.findViewById(R.id.profile_image);
            img.setImageDrawable(ContextCompat.getDrawable(offlineMapView.this, R.drawable.largerbb));
        }

        customMarkerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        customMarkerView.measure(0,0);
        customMarkerView.layout(0,0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
        customMarkerView.buildDrawingCache();
        return customMarkerView;
    }

    @Override
    public void onPause() {
        super.onPause();
        mapHolder.onPause();

        // Markers are removed on pause, and onResume does not put them back; they return with the
        // next load.
        clearHotspots();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapHolder.onResume();
    }

    @Override
    public void onDestroy() {
        // Left before the first fix: the updates that fix would have stopped end here.
        currentPositionProvider.stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActionPan() {

    }

    @Override
    public void onActionZoom() {

    }

    @Override
    public void onSurfaceCreated(SKMapViewHolder skMapViewHolder) {

        Log.i("PWF", "onSurfaceCreated");
        // Assigned first, because setCurrPositionMarker and every later marker call work on
        // mapView.
        this.mapView = mapHolder.getMapSurfaceView();
        setCurrPositionMarker();

        // Returning false declines drag-and-drop events on the map.
        mapView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return false;
            }
        });


        Log.i("PWF", "onSurfaceCreated FINISHED");
        // The map wrapper is made visible only once the surface exists.
        mapViewRelativelayoutWrapper.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMapRegionChanged(SKCoordinateRegion skCoordinateRegion) {

        // Records the region for onMapActionUp. distance is reset so a value from an earlier
        // gesture isn't reused.
        center = skCoordinateRegion.getCenter();
         lat = center.getLatitude();
         lng = center.getLongitude();
        zoomLevel = skCoordinateRegion.getZoomLevel();

        results=new float[2];
        distance = 0;
    }

    @Override
    public void onMapRegionChangeStarted(SKCoordinateRegion skCoordinateRegion) {

        Log.d("onMapRegionChangeStart", "Start");

        // A move closes the details panel and restores the highlighted marker, the same way the
        // cancel button does.
        hotspotMarkerDetails.setVisibility(View.INVISIBLE);

        if (currentAnnotation != null) {
            SKAnnotationView annotationView = new SKAnnotationView();
            annotationView.setView(setupMarkerView(1));
            currentAnnotation.setAnnotationView(annotationView);
            mapView.deleteAnnotation(currentAnnotation.getUniqueID());
            mapView.addAnnotation(currentAnnotation, SKAnimationSettings.ANIMATION_POP_OUT);
            currentAnnotation = null;
        }

        // This loader is stopped by onMapActionUp, either at once or when the load it starts
        // finishes.
        animateStart();
    }

    @Override
    public void onMapActionUp(SKScreenPoint skScreenPoint) {
        // A release also closes the panel and restores any highlighted marker before the reload
        // check.
        hotspotMarkerDetails.setVisibility(View.INVISIBLE);

        if (currentAnnotation != null) {
            SKAnnotationView annotationView = new SKAnnotationView();
            annotationView.setView(setupMarkerView(1));
            currentAnnotation.setAnnotationView(annotationView);
            mapView.deleteAnnotation(currentAnnotation.getUniqueID());
            mapView.addAnnotation(currentAnnotation, SKAnimationSettings.ANIMATION_POP_OUT);
            currentAnnotation = null;
        }
        // On the first action-up there is no previous center, so distance stays 0, nothing loads,
        // and only the center is recorded.
        if(mCenter!=null) {
            Location.distanceBetween(mCenter.getLatitude(), mCenter.getLongitude(), lat, lng, results);
            distance = results[0];
        }else{
            mCenter=center;
        }
        // Reload only if the center moved more than 100 m and the zoom is 12 or closer. For
        // example, a 250 m pan at zoom 14 loads within 100 + 5 * 414 = 2170 m, while an 80 m pan,
        // or any pan at zoom 11, just stops the loader.
        if(distance>100.0)
            if(zoomLevel>=12.0) {

                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... voids) {

                        return setHotspotsFromDB(lat, lng, zoomLevel);
                    }

                    @Override
                    protected void onPostExecute(Boolean status) {
                        if (status) {
                            animateStop();
                        }
                    }
                }.execute();
            }
            else
                animateStop();

        else
            animateStop();

        // Updated on every release, so small moves don't add up: three 60 m pans in a row never
        // reach 100 m.
        mCenter=center;

    }

    @Override
    public void onMapActionDown(SKScreenPoint skScreenPoint) {
        // Touching the map closes the details and restores the marker, so a tap outside a marker
        // clears the selection.
        hotspotMarkerDetails.setVisibility(View.INVISIBLE);

        if (currentAnnotation != null) {
            SKAnnotationView annotationView = new SKAnnotationView();
            annotationView.setView(setupMarkerView(1));
            currentAnnotation.setAnnotationView(annotationView);
            mapView.deleteAnnotation(currentAnnotation.getUniqueID());
            mapView.addAnnotation(currentAnnotation, SKAnimationSettings.ANIMATION_POP_OUT);
            currentAnnotation = null;
        }

    }

    @Override
    public void onMapRegionChangeEnded(SKCoordinateRegion skCoordinateRegion) {
        Log.d("onMapRegionChangeEnded", "Works");
    }

    private void animateStart()
    {
        // Each call finds the view again, sets the image source for the loader's assets and
        // restarts the looping animation. Calls don't nest, so one animateStop hides it however
        // many starts came before.
        animationView = (LottieAnimationView)findViewById(R.id.animation_view_offline_map_view);

        animationView.setImageAssetDelegate(new ImageAssetDelegate() {
            @Override
            public Bitmap fetchBitmap(LottieImageAsset asset) {
                return getBitmapFromAsset(offlineMapView.this, asset.getFileName());
            }
        });

        animationView.setAnimation("loader.json");
        animationView.loop(true);

        animationView.playAnimation();
        animationView.setVisibility(View.VISIBLE);
        Log.d("anim", "is running");
    }


    private void animateStop()
    {
        animationView = (LottieAnimationView)findViewById(R.id.animation_view_offline_map_view);
        // GONE takes the loader out of the layout as well as out of sight.
        animationView.cancelAnimation();
        animationView.setVisibility(View.GONE);
        Log.d("anim", "is stopping");
    }

    // The search radius grows as the map zooms out; at most about 50 markers are drawn.
    private boolean setHotspotsFromDB(double lat, double lng, float zoomLevel)
    {
        // Each zoom step out from 19 adds 414 m to a 100 m base: zoom 19 gives 100 m, and zoom 12
        // gives 100 + 7 * 414 = 2998 m.
        double RADIUS_METERS_partial = 414.0;
        double RADIUS_METERS = 100.0 + (19.0f - zoomLevel) * RADIUS_METERS_partial;

        // Runs on the caller's thread, since each call site is a doInBackground; the result also
        // stays in mHotspotsList.
        mHotspotsList = DB_Manager.getDbManager(this).getHotspotFromDB(lat, lng, RADIUS_METERS);
        final ArrayList<Hotspot> hotspots = mHotspotsList;

        // The query runs on the caller's worker thread; the markers are made and the map and the
        // details map changed on the main thread, where taps read them. The previous load's
        // markers and details are replaced, not added to.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapView.deleteAllAnnotationsAndCustomPOIs();
                HashMap_hotspot_details_hotspot_location.clear();

                int size = hotspots.size();
                int count = 0;
                int jump = 1;
                // Above 50 results only every jump-th entry is drawn, with jump = size / 50
                // rounded down. For example, 120 hotspots give jump 2 and 60 markers, and 160 give
                // jump 3 and 54 markers.
                if(size > 50)
                    jump = size / 50;

                for(int i = 0; i < size; i += jump) {
                    count++;
                    Hotspot hotspot = hotspots.get(i);
                    // The list index becomes the hotspot's number.
                    hotspot.setNum(i);
                    addMarkerToMap(hotspot);
                }

                Log.d("the count is " + count, "");
            }
        });
        // Returns before the queued marker work has run.
        return true;
    }

    @Override
    public void onLongPress(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onInternetConnectionNeeded() {

    }

    @Override
    public void onMapPOISelected(SKMapPOI skMapPOI) {

    }

    @Override
    public void onAnnotationSelected(SKAnnotation skAnnotation) {
        // Shows the tapped hotspot's details. The hotspot is found by annotation ID in the details
        // map, which holds only markers from the current load.
        animateStop();
        hotspotMarkerDetails.setVisibility(View.VISIBLE);

        Integer UniqueID_skAnnotation_hotspot = skAnnotation.getUniqueID();

        Hotspot item = HashMap_hotspot_details_hotspot_location.get(UniqueID_skAnnotation_hotspot);

        // An address stored as the text null, in any case, shows Not Available in both fields and
        // leaves the highlight as it was.
        if(!item.getSiteAddress().equalsIgnoreCase("null")){

            // The previous marker is restored first so that at most one is highlighted; tapping
            // the same marker again restores it and then highlights it again.
            if (currentAnnotation != null) {
                SKAnnotationView annotationView = new SKAnnotationView();
                annotationView.setView(setupMarkerView(1, false));
                currentAnnotation.setAnnotationView(annotationView);
                mapView.deleteAnnotation(currentAnnotation.getUniqueID());
                mapView.addAnnotation(currentAnnotation, SKAnimationSettings.ANIMATION_POP_OUT);
                currentAnnotation = null;

            }

            SKAnnotationView highlightedView = new SKAnnotationView();
            // The tapped annotation gets the larger drawable through the same delete-and-add step
            // and becomes the one later restored.
            currentAnnotation = skAnnotation;
            highlightedView.setView(setupMarkerView(1, true));
            currentAnnotation.setAnnotationView(highlightedView);
            mapView.deleteAnnotation(skAnnotation.getUniqueID());
            mapView.addAnnotation(currentAnnotation, SKAnimationSettings.ANIMATION_POP_OUT);

            hotspot_details_hotspot_location_name.setText(item.getSiteName());
            hotspot_details_hotspot_location_details.setText(item.getSiteAddress());


            // Both fields start at 20sp on each selection, so a shrink from an earlier item
            // doesn't carry over.
            hotspot_details_hotspot_location_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            hotspot_details_hotspot_location_details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);


            // Posted so the line count is read after the new text has been laid out; a name that
            // wraps onto two or more lines drops to 15sp.
            hotspot_details_hotspot_location_name.post(new Runnable() {
                @Override
                public void run() {
                    int lineCount = hotspot_details_hotspot_location_name.getLineCount();
                    Log.d("count is ", String.valueOf(lineCount));

                        if(lineCount>1)
                            hotspot_details_hotspot_location_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        else
                            hotspot_details_hotspot_location_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                }
            });

            // The address gets the same check for wrapping.
            hotspot_details_hotspot_location_details.post(new Runnable() {
                @Override
                public void run() {
                    int lineCount = hotspot_details_hotspot_location_details.getLineCount();
                    Log.d("count is ", String.valueOf(lineCount));
                        if(lineCount>1)
                            hotspot_details_hotspot_location_details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        else
                            hotspot_details_hotspot_location_details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                }
            });
        }else{
            hotspot_details_hotspot_location_details.setText("Not Available");
            hotspot_details_hotspot_location_name.setText("Not Available");
        }

    }

    @Override
    public void onCustomPOISelected(SKMapCustomPOI skMapCustomPOI) {

    }

    @Override
    public void onCompassSelected() {

    }

    @Override
    public void onCurrentPositionSelected() {

    }

    @Override
    public void onObjectSelected(int i) {

    }

    @Override
    public void onInternationalisationCalled(int i) {

    }

    @Override
    public void onDoubleTap(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onSingleTap(SKScreenPoint skScreenPoint) {

    }

    @Override
    public void onRotateMap() {

    }

    @Override
    public void onBoundingBoxImageRendered(int i) {

    }


    @Override
    public void onGLInitializationError(String s) {

    }

    @Override
    public void onScreenshotReady(Bitmap bitmap) {

    }

    @Override
    public void onPOIClusterSelected(SKPOICluster skpoiCluster) {

    }

    @Override
    public void onCurrentPositionUpdate(SKPosition skPosition) {

        // A single fix is used: it goes to the SDK positioner, updates stop after this first one,
        // and the start view is chosen again with the fix.
        this.currentPosition = skPosition;

        if (currentPosition != null) {
            SKPositionerManager.getInstance().reportNewGPSPosition(currentPosition);
        }

        currentPositionProvider.stopLocationUpdates();

        setCurrPositionMarker();
    }

    private void clearHotspots() {
        // Posted to the main looper, so the markers go after onPause returns rather than during
        // it. The details map is left as it is until the next load clears it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // Paused before the map surface was created: there are no markers yet.
                if (mapView != null)
                    mapView.deleteAllAnnotationsAndCustomPOIs();

            }
        });

    }



}
