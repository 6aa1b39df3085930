package bzq.mobile.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bzq.mobile.DB.DB_Handler;
import bzq.mobile.DB.DB_Manager;
import bzq.mobile.PWFApplication;
import bzq.mobile.R;
import bzq.mobile.api.ApiListener;
import bzq.mobile.api.OfflineMapDownload;
import bzq.mobile.api.Utils;
import bzq.mobile.common.HippoTools;
import bzq.mobile.custom.ArrayAdapterCustom;
import bzq.mobile.download.SKToolsDownloadItem;
import bzq.mobile.download.SKToolsDownloadListener;
import bzq.mobile.download.database.DownloadResource;
import bzq.mobile.download.database.MapDataParser;
import bzq.mobile.download.database.MapDownloadResource;
import bzq.mobile.download.database.ResourcesDAOHandler;
import bzq.mobile.ui.CustomProgressDialog;
import bzq.mobile.utils.Hotspot;
import bzq.mobile.utils.ListItem;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationException;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity where the user picks a location and downloads its offline map and hotspots.
 */
public class DownloadMapsActivity extends AppCompatActivity implements SKToolsDownloadListener {
    /**
     * Registered on MapResourcesSingleton in onCreate. Its one use there stops and hides the
     * Lottie animation and clears doWeNeedToAnimate, after which a pick with no matching package
     * no longer restarts the animation.
     */
    public interface CallbackMapRes {
        void onResultReceived(boolean mDataReady);
    }

    /**
     * Passed to OfflineMapDownload.POST. It receives the hotspots JSON and an int that
     * StartThreadHotspotsAndLocationApi treats as a ready flag, where only the value 1 marks the
     * hotspots job as finished.
     */
    public interface Callback {
        void onResultReceived(JSONObject result, int size);
    }

    /**
     * True once the hotspots for the current item are stored. The same value is written under the
     * key finishedThreadHotspots in sharedHotspotsAndSearchedLocation, and the completion check
     * trusts that stored copy rather than this field.
     */
    boolean finishedThreadHotspots;

    /**
     * Binary unit sizes, each a power of 1024, used by convertBytesToStringRepresentation and by
     * the size label. MEGA is 1,048,576, and TERRA is 1024 to the fourth power, which still fits
     * in a long.
     */
    public static final long KILO = 1024;

    public static final long MEGA = KILO * KILO;

    public static final long GIGA = KILO * KILO * KILO;

    public static final long TERRA = KILO * KILO * KILO * KILO;

    /**
     * Boolean app-preference key. When it is set, initializeMapResources deletes the stored maps,
     * fetches and parses the catalogue again, and starts with an empty download queue instead of
     * the saved one.
     */
    public static final String MAP_RESOURCES_UPDATE_NEEDED = "mapResourcesUpdateNeeded";

    /**
     * Request code handled only in onRequestPermissionsResult. There, a non-zero sum of the grant
     * results shows a storage toast while isDebug is set.
     */
    public static final int REQUEST_EXTERNAL_STORAGE_TO_DOWNLOAD_MAPS = 2001;

    /**
     * Filled once by the static initializer at the end of the class. checkPermissions tests each
     * entry and requests the ones that are missing.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS;

    /* Request code used for the required permissions */
    final int REQUEST_CODE_ASK_PERMISSIONS = 5714;

    /**
     * Process-wide holder of the catalogue, the lookup maps, the DAO, the download queue and the
     * download manager. onCreate assigns it after buildUI, and the listeners built in buildUI use
     * it only when they fire, which is after onCreate has returned.
     */
    MapResourcesSingleton singMapResources;

    /**
     * Set true on the UI thread when an item from codesMap finishes installing, and persisted
     * under the key mapDownloadComplete. It is the second of the two completion flags.
     */
    boolean mapDownloadComplete;

    String ChosenLocationForOfflineMap;

    private DownloadResource mMapResource;

    /* Item chosen for download */
    private ListItem itemToDownloadAfterBuy;

    /**
     * Written by onInstallFinished and read in the runnable that method posts. Other callbacks
     * declare a local of the same name, which hides this field inside them.
     */
    ListItem affectedListItem;

    /**
     * Starts true. The resources-ready callback sets it false, and the item-click handler plays
     * the loading animation only while it is still true.
     */
    public boolean doWeNeedToAnimate;

    /**
     * Loading animation shown while the map resources are still loading. The field is static, and
     * buildUI assigns it on every creation, so it refers to the view of the most recently created
     * instance.
     */
    public static LottieAnimationView animationView;

    ImageView confirmation_tick;

    /**
     * The static view fields here are reassigned by buildUI on each creation, so they always point
     * at the views of the newest instance of this activity.
     */
    public static LinearLayout linearLayoutInnerDownloadProgress1;

    public static LinearLayout MapShowBottomButton;

    public static LinearLayout Saved_Map;

    public static LinearLayout MapShowUpperButtonLayout;

    public static LinearLayout LinearLayout_autocomplete;

    LinearLayout linearLayoutButtonMapss;

    LinearLayout linearLayoutInnerButton;

    RelativeLayout id111;

    /**
     * Search box. Its adapter offers only names that do not start with a Basic Latin character,
     * and its trimmed text is the key looked up in hebEng and hebEngParent when a suggestion is
     * picked.
     */
    public static AutoCompleteTextView autocomplete_country;

    public static ImageView imageViewDownloadProgress1;

    ImageView imageViewDownloadProgress2;

    /**
     * Panel that animContentDroplist slides up and down. buildUI keeps it invisible while it wires
     * the listeners, and its height sets the height of the dropdown.
     */
    LinearLayout id444;

    TextView MapName1;

    TextView textView2;

    TextView textView2_1;

    TextView imageViewDownloadProgressText1;

    TextView text_General1_1;

    TextView text_General1;

    TextView title;

    TextView textView5;

    TextView textView3;

    TextView text_General2;

    TextView text_General3;

    ImageView x_pink_english;

    ImageView x_pink_hebrew;

    /**
     * Created on the main thread in onCreate, so updater runs on that thread about once a second
     * while periodic updates are active.
     */
    private Handler handler;

    // return from api call of the locations
    final ArrayList<String> AutoCompleteListKeys = new ArrayList<>();

    // return from api call of the locations
    final ArrayList<String> AutoCompleteListValues = new ArrayList<>();

    // return from api call of the locations
    final ArrayList<String> AutoCompleteListBoth = new ArrayList<>();

    /**
     * Maps each inner location name to its trimmed inner value. The item-click handler uses that
     * value as the key into engSkobblerPackageMap.
     */
    HashMap<String, String> hebEng = new HashMap<>();

    /**
     * Maps each inner location name to the outer key it was nested under. It is the fallback key
     * when hebEng has no value, or only an empty one, for the picked name.
     */
    HashMap<String, String> hebEngParent = new HashMap<>();

    private final String TAG = DownloadMapsActivity.class.getSimpleName();

    private CustomProgressDialog mProgressDialog;

    private PWFApplication appContext;

    /**
     * Maps a timestamp in milliseconds to the bytes received since the previous progress event.
     * The TreeMap keeps entries in time order, and calculateDownloadEstimates drops the ones older
     * than its window. Two events in the same millisecond share one key, so the later one replaces
     * the earlier.
     */
    private Map<Long, Long> downloadChunksMap = new TreeMap<Long, Long>();

    /**
     * Set by startPeriodicUpdates. While a download is younger than the reference period, it
     * shortens the averaging window in calculateDownloadEstimates.
     */
    private long downloadStartTime;

    private boolean refreshDownloadEstimates;

    /**
     * Re-posts itself every 1000 ms on handler until stopPeriodicUpdates removes it. Each run sets
     * refreshDownloadEstimates.
     */
    private Runnable updater = new Runnable() {
        @Override
        public void run() {
            refreshDownloadEstimates = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            // Rescheduling from inside run keeps the loop going. Only handler.removeCallbacks in
            // stopPeriodicUpdates ends it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Gates the uninstall toast and the storage-permission toast. It is true as initialised and is
     * never changed here.
     */
    private boolean isDebug = true;

    private boolean mIsHotspotsInstalled;

    /**
     * Holds Downloaded_offline_map, Name_of_ownloaded_offline_map, name_to_continue_download and
     * the key itemToDownloadAfterBuy.name. The name_to_continue_download entry lets callbacks
     * restore the current item after it has been cleared.
     */
    SharedPreferences sharedPrefIndicateDownloadedOfflineMap;

    /**
     * Coordinate store. Each key is a fixed prefix followed by the item name, for example
     * Lat_Location_Calculated plus the name, so every map keeps its own set of values.
     */
    SharedPreferences sharedPrefLocationCoordinates;

    /**
     * Holds the picked Hebrew name, its _reentry copy, the hotspots location name and the two
     * completion flags. All of these outlive the activity instance.
     */
    SharedPreferences sharedHotspotsAndSearchedLocation;

    /**
     * Cached copy of the downloaded-map preference. Only the exact text True counts, because
     * String.matches must match the whole value. It is refreshed in buildUI and onResume.
     */
    String Downloaded_offline_map;

    String Name_of_downloaded_offline_map;

    String Name_of_downloaded_offline_map_Hebrew;

    View LineView1;

    /**
     * Non-cancelable wait dialog shown when the map is installed but the hotspots are still
     * pending. The completion check dismisses it and sets it to null once both flags are true.
     * Being static, it is shared by all instances.
     */
    public static AlertDialog alertDialog;
    /**
     * Name as picked in the search box, trimmed. onInstallFinished saves it as the installed map's
     * display name and falls back to the _reentry preference when it is empty.
     */
    String HebrewName;
    AlertDialog.Builder builderDialog;

    /**
     * The order matters here: buildUI runs before the singleton is fetched, and the resources
     * callback and the download listener are registered last, so both refer to this instance's
     * views.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_maps_download);
        // Created here so that getProgressBar and animateStart already have a dialog to work with.
        mProgressDialog = new CustomProgressDialog(this);
        appContext = (PWFApplication) getApplication();
        handler = new Handler();
        buildUI();
        Log.e(TAG, "buildUI finished");
        // The singleton receives this activity and the application object. Its download listener
        // is replaced by this instance a few lines below.
        singMapResources = MapResourcesSingleton.getInstance(this, appContext);

        doWeNeedToAnimate = true;
        // The view changes are posted with runOnUiThread, so the callback can be invoked from any
        // thread.
        singMapResources.setCallbackListenr(new CallbackMapRes() {
            @Override
            public void onResultReceived(boolean mDataReady) {
                doWeNeedToAnimate = false;
                Log.e(TAG, "MapResourceSingleton animateStop");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animationView.cancelAnimation();
                        animationView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        // Makes this activity the SKToolsDownloadListener for the shared download manager.
        // Progress, pause, cancel and install events therefore arrive in the callbacks further
        // down.
        singMapResources.setDownloadMapListener(this);
    }

    /**
     * Binds the views, reads the preferences, builds the suggestion list from the locations JSON
     * and installs every listener. id444 is hidden at the start and made visible only at the end.
     */
    private void buildUI() {

        x_pink_english = (ImageView) findViewById(R.id.x_english);
        x_pink_hebrew = (ImageView) findViewById(R.id.x_hebrew);

        Saved_Map = (LinearLayout) findViewById(R.id.Saved_Map);
        LineView1 = findViewById(R.id.view3);
        title = (TextView) findViewById(R.id.title);
        text_General2 = (TextView) findViewById(R.id.text_General2);
        text_General3 = (TextView) findViewById(R.id.text_General3);
        linearLayoutButtonMapss = (LinearLayout) findViewById(R.id.linearLayoutButtonMapss);
        MapName1 = (TextView) findViewById(R.id.MapName1);
        imageViewDownloadProgress1 = (ImageView) findViewById(R.id.imageViewDownloadProgress1);
        linearLayoutInnerDownloadProgress1 = (LinearLayout) findViewById(R.id.linearLayoutInnerDownloadProgress1);
        confirmation_tick = (ImageView) findViewById(R.id.confirmation_tick);
        linearLayoutInnerButton = (LinearLayout) findViewById(R.id.linearLayoutInnerButton);
        textView5 = (TextView) findViewById(R.id.textView5);
        MapShowBottomButton = (LinearLayout) findViewById(R.id.MapShowBottomButton);

        LinearLayout_autocomplete = (LinearLayout) findViewById(R.id.LinearLayout_autocomplete);

        textView2 = (TextView) findViewById(R.id.textView2);
        textView2_1 = (TextView) findViewById(R.id.textView2_1);

        id444 = (LinearLayout) findViewById(R.id.id444);
        id111 = (RelativeLayout) findViewById(R.id.id111);
        imageViewDownloadProgressText1 = (TextView) findViewById(R.id.imageViewDownloadProgressText1);
        imageViewDownloadProgress2 = (ImageView) findViewById(R.id.imageViewDownloadProgress2);
        MapShowUpperButtonLayout = (LinearLayout) findViewById(R.id.MapShowUpperButtonLayout);

        text_General1_1 = (TextView) findViewById(R.id.text_General1_1);
        text_General1 = (TextView) findViewById(R.id.text_General1_1);
        textView3 = (TextView) findViewById(R.id.textView3);
        animationView = (LottieAnimationView) findViewById(R.id.animation_view_Maps_Download);
        id444.setVisibility(View.INVISIBLE);
        // All three preference files are private to the app. Their keys are shared with the
        // download callbacks and with other instances of this activity.
        sharedPrefIndicateDownloadedOfflineMap = getSharedPreferences("shared_Pref_Indicate_Downloaded_Offline_Map", Context.MODE_PRIVATE);
        sharedPrefLocationCoordinates = getSharedPreferences("shared_Pref_Location_Coordinates", Context.MODE_PRIVATE);
        sharedHotspotsAndSearchedLocation = getSharedPreferences("shared_Hotspots_And_Searched_Location", Context.MODE_PRIVATE);

        // An empty HebrewName means nothing has been picked in this instance. onInstallFinished
        // and installCompleted test for exactly that case.
        HebrewName = "";
        MapName1.setText("");
        text_General1_1.setText("");
        textView5.setText("");

        MapName1.setClickable(false);
        MapName1.setEnabled(false);

        textView3.setClickable(false);
        textView3.setEnabled(false);

        title.setClickable(false);
        title.setEnabled(false);

        text_General1.setClickable(false);
        text_General1.setEnabled(false);

        text_General1_1.setClickable(false);
        text_General1_1.setEnabled(false);

        // Runs before the listeners are set. If every permission is present, it calls
        // onRequestPermissionsResult directly with an all-granted result; otherwise it asks the
        // system, and any denial later finishes the activity.
        checkPermissions();


        // The bottom button and the saved-map row both open offlineMapView.
        MapShowBottomButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent MapActivityIntent = new Intent(DownloadMapsActivity.this, offlineMapView.class);
                startActivity(MapActivityIntent);
            }
        });
        Saved_Map.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent MapActivityIntent = new Intent(DownloadMapsActivity.this, offlineMapView.class);
                startActivity(MapActivityIntent);
            }
        });

        ImageView backBtn = (ImageView) findViewById(R.id.exit);
        // The back arrow starts HippoMainActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes the
        // activities above an existing instance of it, and then finishes this one.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HippoMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // Expected shape: an object under data whose values are JSON strings of inner objects.
        // Both outer and inner keys become suggestion entries, and each inner key is mapped to its
        // value and to its parent key.
        try {
            JSONObject responseData = null;
            JSONObject data = MapResourcesSingleton.locationsApiJson;
            // A missing cached response, or one whose text is shorter than 10 characters, starts a
            // new request. The re-read that follows picks up the new response only if the callback
            // has already stored it.
            if (data == null || data.toString().length() < 10) {
                apiCallLocations();
                data = MapResourcesSingleton.locationsApiJson;
                if (data == null) {
                    Log.e(TAG, "Apicall for locations failed in main activity and downloadmap activity");
                }
            }
            if (data != null) {
                // getJSONObject throws when data is missing. The outer catch swallows that, and
                // all lists stay empty.
                responseData = data.getJSONObject("data");
                @SuppressWarnings("unchecked") Iterator<String> iter = responseData.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    AutoCompleteListKeys.add(key);
                    // A value that does not parse as a JSON object throws and is skipped by this
                    // catch. Its outer key and raw value stay in the lists, but it adds no inner
                    // entries.
                    try {
                        String value = responseData.getString(key);
                        value = value.trim();
                        AutoCompleteListValues.add(value);
                        // Example: data {"X":"{\"Y\":\"Z\"}"} adds the keys X and Y, the values
                        // for X and Z, hebEng Y→Z and hebEngParent Y→X.
                        JSONObject responseData_Inner = new JSONObject(value);

                        @SuppressWarnings("unchecked") Iterator<String> iter_Inner = responseData_Inner.keys();
                        while (iter_Inner.hasNext()) {
                            String key_Inner = iter_Inner.next();
                            // Inner keys are trimmed before being stored. The item-click handler
                            // looks up the picked text against these keys, so the stored names are
                            // the trimmed forms.
                            key_Inner = key_Inner.trim();
                            AutoCompleteListKeys.add(key_Inner);
                            try {
                                String value_Inner = responseData_Inner.getString(key_Inner);
                                value_Inner = value_Inner.trim();
                                hebEng.put(key_Inner, value_Inner);
                                hebEngParent.put(key_Inner, key);
                                AutoCompleteListValues.add(value_Inner);
                            } catch (JSONException e1) {
                            }
                        }
                    } catch (JSONException e2) {
                    }
                }
            }
        } catch (JSONException e) {
        }

        // The suggestions are built from the keys alone, outer and inner together. The values are
        // used only through the two lookup maps.
        AutoCompleteListBoth.addAll(AutoCompleteListKeys);

        autocomplete_country = (AutoCompleteTextView) findViewById(R.id.autocomplete_country);
        // Drops every key that contains a brace. Decrementing i after remove makes the loop
        // recheck the element that shifted into slot i.
        for (int i = 0; i < AutoCompleteListBoth.size(); i++) {
            if (AutoCompleteListBoth.get(i).toString().toLowerCase().contains("{")) {
                AutoCompleteListBoth.remove(i);
                i--;
            }
        }

        // Then drops every name whose first character is in the Basic Latin block, so only names
        // starting in another script, such as Hebrew, stay. An empty string stays as well, because
        // the length test fails.
        for (int i = 0; i < AutoCompleteListBoth.size(); i++) {
            char[] letters = AutoCompleteListBoth.get(i).toString().toCharArray();
            if (letters.length > 0 && Character.UnicodeBlock.of(letters[0]) == Character.UnicodeBlock.BASIC_LATIN) {
                // Its english
                AutoCompleteListBoth.remove(i);
                i--;
            }
        }

        // ArrayAdapterCustom supplies the suggestion rows from the filtered list, using the
        // R.layout.row layout.
        ArrayAdapterCustom<String> adapter_better = new ArrayAdapterCustom<>(this, R.layout.row, AutoCompleteListBoth);
        autocomplete_country.setAdapter(adapter_better);


        // Name_of_ownloaded_offline_map is the exact key that onInstallFinished writes, so reads
        // and writes must keep this spelling.
        Downloaded_offline_map = sharedPrefIndicateDownloadedOfflineMap.getString("Downloaded_offline_map", "");
        Name_of_downloaded_offline_map =
                sharedPrefIndicateDownloadedOfflineMap.getString("Name_of_ownloaded_offline_map", "");
        Name_of_downloaded_offline_map_Hebrew =
                sharedHotspotsAndSearchedLocation.getString("HotspotsSearchedLocationHebrew", "");

        // matches is a whole-string regex test, so only the exact text True shows the saved-map
        // row and its divider.
        if (Downloaded_offline_map.matches("True")) {
            text_General1_1.setText(Name_of_downloaded_offline_map_Hebrew);
            Saved_Map.setVisibility(View.VISIBLE);
            text_General3.setVisibility(View.VISIBLE);
            LineView1.setVisibility(View.VISIBLE);
        } else {
            Saved_Map.setVisibility(View.GONE);
            LineView1.setVisibility(View.INVISIBLE);
            text_General3.setVisibility(View.INVISIBLE);
        }


        linearLayoutButtonMapss.setVisibility(View.INVISIBLE);
        linearLayoutInnerDownloadProgress1.setVisibility(View.INVISIBLE);
        confirmation_tick.setVisibility(View.INVISIBLE);
        MapShowBottomButton.setVisibility(View.INVISIBLE);

        // When the dropdown closes, this toggles the soft keyboard, clears a single typed
        // character and slides the panel back down.
        autocomplete_country.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
            @Override
            public void onDismiss() {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown,
                // so the result depends on the keyboard's state at that moment.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                if (autocomplete_country.getText().length() == 1) {
                    autocomplete_country.setText("");
                }
                animContentDroplist(false, findViewById(R.id.id444), DownloadMapsActivity.this);
            }
        });

        autocomplete_country.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit first slides the panel up. An empty text then slides it back down in
                // the else branch.
                animContentDroplist(true, findViewById(R.id.id444), DownloadMapsActivity.this);
                if (s.toString().length() > 0) {

                    text_General2.setVisibility(View.INVISIBLE);
                    text_General3.setVisibility(View.INVISIBLE);

                    try {
                        // The scan stops at the first character outside Basic Latin. Latin
                        // characters before it show the English clear icon, and that character
                        // shows the Hebrew one, so "ab" followed by a Hebrew letter leaves both
                        // icons visible.
                        for (char letter : s.toString().toCharArray()) {
                            if (Character.UnicodeBlock.of(letter) != Character.UnicodeBlock.BASIC_LATIN) {
                                x_pink_hebrew.setVisibility(View.VISIBLE);
                                x_pink_hebrew.setClickable(true);
                                break;
                            } else {
                                x_pink_english.setVisibility(View.VISIBLE);
                                x_pink_english.setClickable(true);
                            }
                        }

                        // These listeners are created again on every edit. Both clear the text,
                        // which calls onTextChanged again with an empty string.
                        x_pink_english.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                autocomplete_country.setText("");
                            }
                        });
                        x_pink_hebrew.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                autocomplete_country.setText("");
                            }
                        });

                    } catch (Exception e) {

                    }
                } else {
                    // For empty text, both clear icons are hidden and the hint texts come back.
                    // text_General3 follows the cached downloaded-map flag.
                    animContentDroplist(false, findViewById(R.id.id444), DownloadMapsActivity.this);
                    x_pink_english.setVisibility(View.INVISIBLE);
                    x_pink_hebrew.setVisibility(View.INVISIBLE);
                    LineView1.setVisibility(View.VISIBLE);
                    text_General2.setVisibility(View.VISIBLE);

                    if (Downloaded_offline_map.matches("True")) {
                        text_General3.setVisibility(View.VISIBLE);
                    } else {
                        text_General3.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                text_General2.setVisibility(View.VISIBLE);
            }
        });



        // Picking a suggestion resolves it to a download item. Depending on the result, it then
        // shows the OK button with the size label, the not-available state or the installed state.
        autocomplete_country.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                linearLayoutButtonMapss.setVisibility(View.VISIBLE);
                String changed = autocomplete_country.getText().toString();
                changed = changed.trim();
                // HebrewName is also saved under the _reentry key, so callbacks in a later
                // instance can restore the display name of this pick.
                HebrewName = changed;

                SharedPreferences.Editor sharedHotspotsAndSearchedLocationEditor = sharedHotspotsAndSearchedLocation.edit();
                sharedHotspotsAndSearchedLocationEditor.putString(
                        "HotspotsSearchedLocationHebrew_reentry", HebrewName);
                sharedHotspotsAndSearchedLocationEditor.apply();

                animContentDroplist(false, findViewById(R.id.id444), DownloadMapsActivity.this);
                String pickedText = autocomplete_country.getText().toString();
                MapName1.setText(changed);
                ChosenLocationForOfflineMap = MapName1.getText().toString();
                MapShowBottomButton.setVisibility(View.INVISIBLE);
                linearLayoutInnerDownloadProgress1.setVisibility(View.INVISIBLE);
                confirmation_tick.setVisibility(View.INVISIBLE);
                linearLayoutInnerButton.setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);


                if (Downloaded_offline_map.matches("True")) {
                    text_General3.setVisibility(View.VISIBLE);
                } else {
                    text_General3.setVisibility(View.INVISIBLE);
                }
                // Lookup chain: the inner value from hebEng is the key into the package map, with
                // the parent key as fallback. A picked Y with hebEng Y→Z gives key Z. For an outer
                // key, both maps miss and englishName stays null.
                String englishName = hebEng.get(pickedText);
                if (englishName == null || englishName.isEmpty()) {
                    englishName = hebEngParent.get(pickedText);
                }

                // engSkobblerPackageMap is filled by buildCodesMap, keyed by ListItem name.
                itemToDownloadAfterBuy = singMapResources.engSkobblerPackageMap.get(englishName);
                SharedPreferences.Editor name_to_continue_download = sharedPrefIndicateDownloadedOfflineMap.edit();
                if (itemToDownloadAfterBuy == null) {
                    // fall back to the package of the parent location
                    itemToDownloadAfterBuy = singMapResources.engSkobblerPackageMap.get(hebEngParent.get(pickedText));
                    // Even the parent has no package. Once the singleton reports it has finished,
                    // the pick is marked Not Available and the OK button is hidden. While it is
                    // still loading, the pick is undone and the animation plays, unless the ready
                    // callback has already cleared doWeNeedToAnimate.
                    if (itemToDownloadAfterBuy == null) {

                        if (singMapResources.MapResourceSingletonFinished == true) {
                            name_to_continue_download.putString("name_to_continue_download", "Not Available");
                            name_to_continue_download.apply();
                            linearLayoutButtonMapss.setVisibility(View.INVISIBLE);
                        } else {
                            // map resources are still loading
                            if (doWeNeedToAnimate == true) {
                                animationView.playAnimation();
                                animationView.setVisibility(View.VISIBLE);
                                Log.e(TAG, "MapResourceSingleton animateStart");
                                autocomplete_country.setText("");
                                linearLayoutButtonMapss.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        name_to_continue_download.putString("name_to_continue_download", itemToDownloadAfterBuy.name);
                        name_to_continue_download.apply();
                    }
                }
                // Any resolved item is saved as name_to_continue_download, so callbacks can
                // restore it later even after the field has been cleared.
                if (itemToDownloadAfterBuy != null) {
                    name_to_continue_download.putString("name_to_continue_download", itemToDownloadAfterBuy.name);
                    name_to_continue_download.apply();
                    textView5.setVisibility(View.VISIBLE);
                    // Shows the skm and zip size in whole MiB, truncated by integer division, so
                    // 52,428,799 bytes shows as 49M.
                    int mapSize = (int) (((MapDownloadResource) itemToDownloadAfterBuy.downloadResource).getSkmAndZipFilesSize() / MEGA);
                    textView5.setText(mapSize + "M");
                }

                // the chosen location is the one whose map is already installed
                String checkForInstalledMap =
                        sharedHotspotsAndSearchedLocation.getString("HotspotsSearchedLocationHebrew", "");
                // pickedText is used as the pattern and must match the whole stored name; for names
                // without regex metacharacters this is plain equality. A match shows the installed
                // state and hides the OK button.
                if (checkForInstalledMap.matches(pickedText) == true) {
                    installCompleted();
                    linearLayoutInnerButton.setVisibility(View.INVISIBLE);
                }
                MapName1.setText(changed);
            }
        });
        // Tapping the progress row cancels a running download through the manager, or deletes an
        // installed package, and then returns the screen to its pick state.
        linearLayoutInnerDownloadProgress1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                linearLayoutButtonMapss.setVisibility(View.INVISIBLE);
                autocomplete_country.setText("");
                MapShowBottomButton.setVisibility(View.INVISIBLE);
                linearLayoutInnerDownloadProgress1.setVisibility(View.INVISIBLE);
                confirmation_tick.setVisibility(View.INVISIBLE);
                linearLayoutInnerButton.setVisibility(View.VISIBLE);
                textView5.setVisibility(View.INVISIBLE);
                // cancel the download if it is still running
                if (itemToDownloadAfterBuy.downloadResource.getDownloadState() != SKToolsDownloadItem.INSTALLED) {
                    // If the manager had nothing to cancel, the resource is reset by hand:
                    // NOT_QUEUED, zero bytes, removed from the queue and the queue saved again,
                    // the same steps onDownloadCancelled takes.
                    boolean downloadCancelled = singMapResources.getDownloadManager().cancelDownload(itemToDownloadAfterBuy.downloadResource.getCode());
                    if (!downloadCancelled) {
                        itemToDownloadAfterBuy.downloadResource.setDownloadState(SKToolsDownloadItem.NOT_QUEUED);
                        itemToDownloadAfterBuy.downloadResource.setNoDownloadedBytes(0L);
                        singMapResources.mapsDAO.updateMapResource((MapDownloadResource) itemToDownloadAfterBuy.downloadResource);
                        singMapResources.activeDownloads.remove(itemToDownloadAfterBuy.downloadResource);
                        appContext.getAppPrefs().saveDownloadQueuePreference(singMapResources.activeDownloads);
                    }
                }
                // otherwise delete the installed package
                else {
                    // deleteOfflinePackage receives the package code. The resource is reset to
                    // NOT_QUEUED and saved even when the delete reports failure.
                    boolean packageDeleted =
                            SKPackageManager.getInstance().deleteOfflinePackage(itemToDownloadAfterBuy.downloadResource.getCode());
                    if (packageDeleted) {
                        if (isDebug)
                            Toast.makeText(appContext, (((MapDownloadResource) itemToDownloadAfterBuy.downloadResource).getName() + " was uninstalled"),
                                    Toast.LENGTH_SHORT).show();

                    }
                    itemToDownloadAfterBuy.downloadResource.setDownloadState(SKToolsDownloadItem.NOT_QUEUED);
                    itemToDownloadAfterBuy.downloadResource.setNoDownloadedBytes(0L);
                    singMapResources.mapsDAO.updateMapResource((MapDownloadResource) itemToDownloadAfterBuy.downloadResource);
                }
                imageViewDownloadProgressText1.setText("");
                MapShowBottomButton.setVisibility(View.INVISIBLE);
                linearLayoutInnerDownloadProgress1.setVisibility(View.INVISIBLE);
                confirmation_tick.setVisibility(View.INVISIBLE);
                linearLayoutInnerButton.setVisibility(View.VISIBLE);
                autocomplete_country.setEnabled(true);
                MapShowUpperButtonLayout.setClickable(true);
                MapShowUpperButtonLayout.setEnabled(true);
                linearLayoutButtonMapss.setVisibility(View.INVISIBLE);
            }
        });

        // Every layout pass sets the dropdown to half of id444's current height, so the dropdown
        // follows any change in that panel's size.
        id444.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                autocomplete_country.setDropDownHeight(id444.getHeight() / 2);
            }
        });
        id444.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                animContentDroplist(false, findViewById(R.id.id444), DownloadMapsActivity.this);
                InputMethodManager input = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
            }
        });

        final View activityRootView = findViewById(R.id.id111);
        // Keyboard detection: the gap between the root view's height and this layout's height
        // grows when the soft keyboard takes space. A gap of 100 pixels or less slides the panel
        // back down; for example, root 1920 and layout 1880 give 40.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // a small height difference means the keyboard is hidden
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff <= 100) {
                    animContentDroplist(false, findViewById(R.id.id444), DownloadMapsActivity.this);
                }
            }
        });

        // this is OK Button
        LinearLayout confirmation = (LinearLayout) findViewById(R.id.linearLayoutInnerButton);
        // The OK button greys out and disables the search controls and starts the spinner. It then
        // either shows a warning, when there is no network or no package, or starts the map
        // download and both request threads.
        confirmation.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View view) {
                confirmation_tick.setVisibility(View.GONE);
                linearLayoutInnerButton.setVisibility(View.GONE);
                linearLayoutInnerDownloadProgress1.setVisibility(View.VISIBLE);

                LinearLayout_autocomplete.setAlpha(0.5f);
                LinearLayout_autocomplete.setClickable(false);

                textView2.setAlpha(0.5f);
                textView2_1.setAlpha(0.5f);

                Saved_Map.setAlpha(0.5f);
                Saved_Map.setClickable(false);

                autocomplete_country.setEnabled(false);
                MapShowUpperButtonLayout.setClickable(false);
                MapShowUpperButtonLayout.setEnabled(false);
                x_pink_english.setVisibility(View.INVISIBLE);
                x_pink_english.setClickable(false);
                x_pink_hebrew.setVisibility(View.INVISIBLE);
                x_pink_hebrew.setClickable(false);

                if (Downloaded_offline_map.matches("True")) {
                    text_General3.setVisibility(View.VISIBLE);
                } else {
                    text_General3.setVisibility(View.INVISIBLE);
                }


                // The spinner turns once around the view centre every 700 ms, at constant speed,
                // repeating without end.
                RotateAnimation Animation_imageViewDownloadProgress1 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                Animation_imageViewDownloadProgress1.setInterpolator(new LinearInterpolator());
                Animation_imageViewDownloadProgress1.setRepeatCount(Animation.INFINITE);
                Animation_imageViewDownloadProgress1.setDuration(700);
                imageViewDownloadProgress1.startAnimation(Animation_imageViewDownloadProgress1);
                ChosenLocationForOfflineMap = MapName1.getText().toString();


                // The network is checked only after the UI is locked, so each dialog branch below
                // unlocks the UI again.
                if (HippoTools.isNetworkAvailable(DownloadMapsActivity.this)) {
                    // No package was resolved for the pick. The positive answer resets the screen
                    // for a new search, and the negative answer closes the activity.
                    if (itemToDownloadAfterBuy == null) {
                        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    MapShowBottomButton.setVisibility(View.INVISIBLE);
                                    linearLayoutInnerDownloadProgress1.setVisibility(View.INVISIBLE);
                                    confirmation_tick.setVisibility(View.INVISIBLE);
                                    linearLayoutInnerButton.setVisibility(View.VISIBLE);
                                    textView5.setVisibility(View.INVISIBLE);

                                    LinearLayout_autocomplete.setAlpha(1f);
                                    LinearLayout_autocomplete.setClickable(true);

                                    textView2.setAlpha(1f);
                                    textView2_1.setAlpha(1f);

                                    Saved_Map.setAlpha(1f);
                                    Saved_Map.setClickable(true);

                                    autocomplete_country.setEnabled(true);
                                    MapShowUpperButtonLayout.setClickable(true);
                                    MapShowUpperButtonLayout.setEnabled(true);
                                    autocomplete_country.setText("");
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    finish();
                                    break;
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setMessage("מיקום אינו זמין, האם להמשיך בחיפוש חדש?").setPositiveButton("כן", dialogClickListener)
                                .setNegativeButton("לא", dialogClickListener).show();

                    } else {

                        // Both completion flags are reset in memory and in preferences before the
                        // two jobs start, so a true value left from an earlier download cannot
                        // satisfy the completion check.
                        finishedThreadHotspots = false;
                        mapDownloadComplete = false;
                        SharedPreferences.Editor sharedHotspotsAndSearchedLocationEditor = sharedHotspotsAndSearchedLocation.edit();
                        sharedHotspotsAndSearchedLocationEditor.putBoolean("finishedThreadHotspots", finishedThreadHotspots);
                        sharedHotspotsAndSearchedLocationEditor.putBoolean("mapDownloadComplete", mapDownloadComplete);
                        sharedHotspotsAndSearchedLocationEditor.apply();

                        // setupDownload hands the item to the shared download manager.
                        // StartThreadHotspotsAndLocationApi runs the hotspots and geocoding
                        // requests on two new threads at the same time.
                        setupDownload(itemToDownloadAfterBuy);
                        StartThreadHotspotsAndLocationApi();
                    }
                } else {
                    // Offline: the negative answer only unlocks the screen. The positive answer
                    // unlocks it and restarts the activity, so buildUI runs again from scratch.
                    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                MapShowBottomButton.setVisibility(View.INVISIBLE);
                                linearLayoutInnerDownloadProgress1.setVisibility(View.INVISIBLE);
                                confirmation_tick.setVisibility(View.INVISIBLE);
                                linearLayoutInnerButton.setVisibility(View.VISIBLE);
                                textView5.setVisibility(View.INVISIBLE);

                                LinearLayout_autocomplete.setAlpha(1f);
                                LinearLayout_autocomplete.setClickable(true);

                                textView2.setAlpha(1f);
                                textView2_1.setAlpha(1f);

                                Saved_Map.setAlpha(1f);
                                Saved_Map.setClickable(true);

                                autocomplete_country.setEnabled(true);
                                MapShowUpperButtonLayout.setClickable(true);
                                MapShowUpperButtonLayout.setEnabled(true);
                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                MapShowBottomButton.setVisibility(View.INVISIBLE);
                                linearLayoutInnerDownloadProgress1.setVisibility(View.INVISIBLE);
                                confirmation_tick.setVisibility(View.INVISIBLE);
                                linearLayoutInnerButton.setVisibility(View.VISIBLE);
                                textView5.setVisibility(View.INVISIBLE);

                                LinearLayout_autocomplete.setAlpha(1f);
                                LinearLayout_autocomplete.setClickable(true);

                                textView2.setAlpha(1f);
                                textView2_1.setAlpha(1f);

                                Saved_Map.setAlpha(1f);
                                Saved_Map.setClickable(true);

                                autocomplete_country.setEnabled(true);
                                MapShowUpperButtonLayout.setClickable(true);
                                MapShowUpperButtonLayout.setEnabled(true);

                                // restart the activity
                                finish();
                                // Zero-duration transitions make the finish and restart look like
                                // a reload in place.
                                overridePendingTransition(0, 0);
                                startActivity(getIntent());
                                overridePendingTransition(0, 0);
                                break;
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage("האינטרנט אינו זמין לצורך הורדת מפה, אם ברצונך להוריד מפה חדשה נא להתחבר לאינטרנט וללחוץ אישור.").setPositiveButton("אישור", dialogClickListener)
                            .setNegativeButton("ביטול", dialogClickListener).show();
                }
            }

        });

        id444.setVisibility(View.VISIBLE);

    }

    /**
     * Slides the view vertically with a 350 ms translationY animation. Open moves it up by the
     * screen height divided by 3.5, and closed returns it to 0; a 1920-pixel screen gives -548
     * when open.
     */
    void animContentDroplist(boolean open, final View view, Context context) {
        int DROPLIST_HEIGHT;
        if (open) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            DROPLIST_HEIGHT = (int) -(metrics.heightPixels / 3.5);
        } else {
            DROPLIST_HEIGHT = 0;
        }
        ObjectAnimator.ofFloat(view, "translationY", DROPLIST_HEIGHT).setDuration(350).start();
    }

    /**
     * Starts two threads. One posts the item name to OfflineMapDownload and stores the returned
     * hotspots; the other asks the geocoding endpoint for the name's coordinates. Only the first
     * one affects completion. itemToDownloadAfterBuy must be set when this is called.
     */
    @SuppressWarnings("ConstantConditions")
    private void StartThreadHotspotsAndLocationApi() {
        // hotspots download
        new Thread(new Runnable() {
            @Override
            public void run() {
                final OfflineMapDownload post = new OfflineMapDownload();
                // The hotspots thread reads itemToDownloadAfterBuy when it runs and again inside
                // the callback, whereas the geocoding thread uses the name captured below.
                post.POST(itemToDownloadAfterBuy.name, new Callback() {
                    @Override
                    public void onResultReceived(JSONObject result, int mDataReady) {
                        Log.e(TAG, "initHotspots Hotspots size " + mDataReady);
                        // initHotspots runs on the thread that delivers the callback. Only the
                        // completion check is moved to the UI thread.
                        initHotspots(result);
                        Log.e(TAG, "initHotspots Hotspots size " + mDataReady + " completed");
                        // Only a value of 1 marks the hotspots as done. The flag is persisted, so
                        // the check sees it even when the map finished first or the activity was
                        // recreated in between.
                        if (mDataReady == 1) {
                            finishedThreadHotspots = true;
                            Log.e(TAG, "checkMap Hotspots" + "finishedThreadHotspots " + finishedThreadHotspots);

                            SharedPreferences.Editor sharedHotspotsAndSearchedLocationEditor = sharedHotspotsAndSearchedLocation.edit();
                            sharedHotspotsAndSearchedLocationEditor.putString(
                                    "HotspotsSearchedLocation", itemToDownloadAfterBuy.name);

                            sharedHotspotsAndSearchedLocationEditor.putBoolean("finishedThreadHotspots", finishedThreadHotspots);
                            sharedHotspotsAndSearchedLocationEditor.apply();
                            // The completion check changes views and dialogs, so it is posted to
                            // the UI thread.
                            DownloadMapsActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    checkMapDownloadAndHotspotsDownload_Done();
                                }
                            });
                        }
                    }
                });
            }
        }).start();
        // apicall to get geocordinates with location name then save it for later use
        // the name is taken now: a cancel clears the chosen item before the reply may come
        final String name = itemToDownloadAfterBuy.name;
        new Thread(new Runnable() {

            @Override
            public void run() {
                ApiListener callback = new ApiListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // The fixed defaults are stored when the response lacks lng or lat. A
                        // missing lng throws before lat is read, so both keep their defaults in
                        // that case.
                        String LocationLon = "34.851612";
                        String LocationLat = "31.046051";
                        try {
                            LocationLon = jsonObject.getString("lng");
                            LocationLat = jsonObject.getString("lat");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        SharedPreferences.Editor sharedHotspotsAndSearchedLocationEditor = sharedHotspotsAndSearchedLocation.edit();
                        // HotspotsSearchedLocation is also written by the hotspots thread, so
                        // whichever finishes last sets it; both write the same name.
                        sharedHotspotsAndSearchedLocationEditor.putString("HotspotsSearchedLocation", name);
                        sharedHotspotsAndSearchedLocationEditor.apply();
                        SharedPreferences.Editor SharedLocationCoordinates = sharedPrefLocationCoordinates.edit();
                        // The keys are a prefix followed by the name. handleLastMapShared later
                        // blanks these same keys for the previous map's name.
                        SharedLocationCoordinates.putString("Lon_Location" + name, String.valueOf(LocationLon));
                        SharedLocationCoordinates.putString("Lat_Location" + name, String.valueOf(LocationLat));
                        SharedLocationCoordinates.apply();
                    }

                    @Override
                    public void onFail() {

                    }
                };
                JSONObject addressToRequest = new JSONObject();
                try {
                    addressToRequest.put("address", name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The base URL comes from the server.url system property, with a built-in default.
                // The request body is a JSON object with a single address field.
                Utils.performAPI(getApplicationContext(), Request.Method.POST, addressToRequest, System.getProperty("server.url", "https://api.example") + "/api/geo/getgeo", callback);
            }
        }).start();


    }


    //check when finish download if both hotspots and downloadmap finished or not
    private void checkMapDownloadAndHotspotsDownload_Done() {
        // Both flags are read back from preferences instead of trusting the fields, because either
        // one may have been written by the other job or by an earlier instance.
        boolean finishedThreadHotspots_reentry = sharedHotspotsAndSearchedLocation.getBoolean("finishedThreadHotspots", false);
        boolean mapDownloadComplete_reentry = sharedHotspotsAndSearchedLocation.getBoolean("mapDownloadComplete", false);
        finishedThreadHotspots = finishedThreadHotspots_reentry;
        mapDownloadComplete = mapDownloadComplete_reentry;
        Log.e(TAG, "reached checkMap");
        // Three outcomes: both done ends the flow; map done alone shows a blocking wait dialog
        // that the later hotspots call dismisses; otherwise the state is only logged, and the
        // install callback runs the check again later.
        if (finishedThreadHotspots == true && mapDownloadComplete == true) {
            // both are done: remove the hotspots of this name and the other installed maps
            DB_Manager.getDbManager(this).removeHotspot(itemToDownloadAfterBuy.name);
            // uninstall_last_saved_map reads itemToDownloadAfterBuy, so it must run before the
            // item is cleared below.
            uninstall_last_saved_map();
            Log.e(TAG, "checkMap " + "finishedThreadHotspots " + finishedThreadHotspots + " mapDownloadComplete " + mapDownloadComplete);
            Saved_Map.setAlpha(1f);
            // Clearing the current item marks the flow as finished. Later callbacks restore it
            // from name_to_continue_download when they need it.
            itemToDownloadAfterBuy = null;
            Saved_Map.setClickable(true);
            Saved_Map.setVisibility(View.VISIBLE);
            MapShowBottomButton.setVisibility(View.VISIBLE);
            MapShowUpperButtonLayout.setClickable(true);
            MapShowUpperButtonLayout.setEnabled(true);
            LinearLayout_autocomplete.setAlpha(1f);
            LinearLayout_autocomplete.setClickable(true);
            autocomplete_country.setEnabled(true);
            if (alertDialog != null) {
                Log.e(TAG, "checkMap alertDialog dismiss");
                alertDialog.dismiss();
                alertDialog = null;
                builderDialog = null;
            }
            Log.e(TAG, "checkMap after alertDialog dismiss checkup");
        } else if (mapDownloadComplete == true) {
            Log.e(TAG, "checkMap " + "finishedThreadHotspots " + finishedThreadHotspots + " mapDownloadComplete " + mapDownloadComplete);
            // The dialog cannot be cancelled, so the user waits until the hotspots finish. It is
            // kept in the static alertDialog so the branch above can dismiss it.
            builderDialog = new AlertDialog.Builder(DownloadMapsActivity.this);
            builderDialog.setCancelable(false);
            alertDialog = builderDialog.setMessage("מאמת נתונים, נא להמתין").show();
        } else {
            Log.e(TAG, "checkMap " + "finishedThreadHotspots " + finishedThreadHotspots + " mapDownloadComplete " + mapDownloadComplete);
        }

    }

    /**
     * Deletes every installed package whose name differs, ignoring case, from the current item's
     * code, so only the new map stays installed. With packages A and B installed and code b, only
     * A is deleted.
     */
    private void uninstall_last_saved_map() {
        SKPackage[] packages = SKPackageManager.getInstance().getInstalledPackages();
        int size = packages.length;
        for (int i = 0; i < size; i++) {
            if (!packages[i].getName().equalsIgnoreCase(itemToDownloadAfterBuy.downloadResource.getCode())) {
                boolean packageDeletedTest = SKPackageManager.getInstance().deleteOfflinePackage(packages[i].getName());
                Log.e(DownloadMapsActivity.class.getCanonicalName(), "delete " + packageDeletedTest);
            }
        }
    }


    private void handleNoHotspots() {
        if (!mIsHotspotsInstalled) {
        }
    }

    /**
     * Writes each entry of the hotspots array to the database inside one transaction. It also
     * stores the middle hotspot's coordinates, both under keys suffixed with the item name and
     * under the plain keys.
     */
    private void initHotspots(JSONObject jString) {
        JSONObject jsonForFirstLatLonCoordinates = null;
        try {
            try {
                // The transaction is always ended in finally, and marked successful there as well,
                // so rows added before a parse error are kept.
                DB_Handler.getInstance(this).getDB().beginTransaction();
                JSONArray jsonArray = jString.getJSONArray("hotspots");
                if (jsonArray.length() > 0) {
                    // itemToDownloadAfterBuy may have been cleared by a completion or a cancel; it
                    // is restored from the name saved under "name_to_continue_download" before its
                    // name is used for the rows and as a key suffix.
                    if (itemToDownloadAfterBuy == null) {
                        String englishName = sharedPrefIndicateDownloadedOfflineMap.getString("name_to_continue_download", "");
                        itemToDownloadAfterBuy = singMapResources.engSkobblerPackageMap.get(englishName);
                    }
                    // Lat and Long are required: getDouble throws and stops the loop. The other
                    // fields use optString and become empty strings when absent.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        Hotspot hotspot = new Hotspot(
                                json.optString("SSID"),
                                json.getDouble("Lat"),
                                json.getDouble("Long"),
                                json.optString("City"),
                                json.optString("SA"),
                                json.optString("SN"),
                                itemToDownloadAfterBuy.name,
                                json.optString("STe"));
                        DB_Manager.getDbManager(this).addHotspot(hotspot);
                    }

                    // coordinates of the middle hotspot of the list
                    jsonForFirstLatLonCoordinates = (JSONObject) jsonArray.get(jsonArray.length() / 2);
                    // jsonArray.length() / 2 picks the middle entry: index 2 for 5 hotspots, and
                    // also index 2 for 4.
                    double latHot = jsonForFirstLatLonCoordinates.getDouble("Lat");
                    double lonHot = jsonForFirstLatLonCoordinates.getDouble("Long");

                    SharedPreferences.Editor SharedLocationCoordinates = sharedPrefLocationCoordinates.edit();
                    SharedLocationCoordinates.putString("Lon_Location_hotspots" + itemToDownloadAfterBuy.name, String.valueOf(lonHot));
                    SharedLocationCoordinates.putString("Lat_Location_hotspots" + itemToDownloadAfterBuy.name, String.valueOf(latHot));
                    SharedLocationCoordinates.apply();
                }

            } catch (JSONException e) {
                Log.e(getClass().getSimpleName() + " PARSING ERROR ", e.toString());
                return;
            }
        } finally {
            // This also runs after a parse error or an empty array. The plain keys are written
            // only when a middle hotspot was found, and they always hold the most recent map's
            // values.
            DB_Handler.getInstance(this).getDB().setTransactionSuccessful();
            DB_Handler.getInstance(this).getDB().endTransaction();
            SharedPreferences.Editor SharedLocationCoordinates = sharedPrefLocationCoordinates.edit();
            if (jsonForFirstLatLonCoordinates != null) {
                try {
                    SharedLocationCoordinates.putString("Lon_Location_hotspots", String.valueOf(jsonForFirstLatLonCoordinates.getDouble("Long")));
                    SharedLocationCoordinates.putString("Lon_Location_hotspots" + itemToDownloadAfterBuy.name, String.valueOf(jsonForFirstLatLonCoordinates.getDouble("Long")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    SharedLocationCoordinates.putString("Lat_Location_hotspots", String.valueOf(jsonForFirstLatLonCoordinates.getDouble("Lat")));
                    SharedLocationCoordinates.putString("Lat_Location_hotspots" + itemToDownloadAfterBuy.name, String.valueOf(jsonForFirstLatLonCoordinates.getDouble("Lat")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            SharedLocationCoordinates.apply();
        }
    }

    /**
     * Records the start time for the estimate window and schedules updater after 3 seconds.
     * onDownloadProgress calls it when the state changes while the item is DOWNLOADING.
     */
    private void startPeriodicUpdates() {
        downloadStartTime = System.currentTimeMillis();

        handler.postDelayed(updater, 3000);
    }

    /**
     * Drops the speed samples and stops updater. It is called on every non-downloading progress
     * event, and on pause, cancel and connection failure.
     */
    private void stopPeriodicUpdates() {
        downloadChunksMap.clear();
        handler.removeCallbacks(updater);
    }

    /**
     * Loads the map resources from the database, or parses and stores them when they are missing or
     * an update is needed.
     *
     * @return true iff at least one map resource is available
     */
    private boolean initializeMapResources() {
        // retrieve MapsDAO object for loading data about maps
        singMapResources.mapsDAO = ResourcesDAOHandler.getInstance(this).getMapsDAO();
        // The catalogue is reloaded only when nothing is cached or an update is flagged. Otherwise
        // the cached catalogue and the existing queue are kept as they are.
        if (singMapResources.allMapResources == null
                || appContext.getAppPrefs().getBooleanPreference(MAP_RESOURCES_UPDATE_NEEDED)) {

            if (appContext.getAppPrefs().getBooleanPreference(MAP_RESOURCES_UPDATE_NEEDED)) {
                // When an update is flagged, the stored maps are deleted first, so the parse below
                // starts from an empty table.
                singMapResources.mapsDAO.deleteMaps();
            }

            // The result is keyed by map code. Lookups with allMapResources.get(code) elsewhere
            // depend on that.
            singMapResources.allMapResources = singMapResources.mapsDAO.getAvailableMapsForACertainType(null);
            if (singMapResources.allMapResources == null
                    || appContext.getAppPrefs().getBooleanPreference(MAP_RESOURCES_UPDATE_NEEDED)) {
                List<MapDownloadResource> parsedMapResources = new ArrayList<MapDownloadResource>();

                Map<String, String> parsedMapItemsCodes = new HashMap<>();
                Map<String, String> regionItemsCodes = new HashMap<>();
                try {
                    // The catalogue JSON for the current map version is fetched over HTTP, parsed
                    // into resources and two code maps, inserted, and then read back. Errors are
                    // only printed, and allMapResources keeps what the DAO returned.
                    String jsonUrl = SKPackageManager.getInstance().getMapsJSONPathForCurrentVersion();
                    HttpURLConnection connection = (HttpURLConnection) new URL(jsonUrl).openConnection();
                    MapDataParser parser = new MapDataParser();
                    parser.parseMapJsonData(parsedMapResources, parsedMapItemsCodes, regionItemsCodes,
                            connection.getInputStream());

                    singMapResources.mapsDAO.insertMaps(parsedMapResources, parsedMapItemsCodes, regionItemsCodes, this);
                    singMapResources.allMapResources = singMapResources.mapsDAO.getAvailableMapsForACertainType(null);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SKMapsInitializationException e) {
                    e.printStackTrace();
                }
            }

            // After an update the queue starts empty. Otherwise it is rebuilt from the saved
            // codes.
            if (appContext.getAppPrefs().getBooleanPreference(MAP_RESOURCES_UPDATE_NEEDED)) {
                singMapResources.activeDownloads = new ArrayList<>();
            } else {
                singMapResources.activeDownloads = getActiveMapDownloads();

                // pause the first queued download if it is downloading
                if (!singMapResources.activeDownloads.isEmpty() && singMapResources.activeDownloads.get(0).getDownloadState() == SKToolsDownloadItem.DOWNLOADING) {
                    Log.e(TAG, "pause downloadsmapsactivity " + singMapResources.activeDownloads.get(0).toString());
                    // Marking it PAUSED means startDownloadMap will not add it to the queue again,
                    // and createDownloadItemsFromDownloadResources resumes it from the saved step
                    // index.
                    singMapResources.activeDownloads.get(0).setDownloadState(SKToolsDownloadItem.PAUSED);
                    singMapResources.mapsDAO.updateMapResource((MapDownloadResource) singMapResources.activeDownloads.get(0));
                }
            }
        }

        // True only when the catalogue holds at least one map.
        return !(singMapResources.allMapResources == null || singMapResources.allMapResources.size() <= 0);
    }

    /**
     * Builds and returns a list containing the map resources in the download queue saved in the
     * preferences
     *
     * @return a list of download resources for the maps that are in the download queue
     */
    private List<DownloadResource> getActiveMapDownloads() {
        List<DownloadResource> activeMapDownloads = new ArrayList<>();
        // The downloadQueue preference is parsed as a JSON array of map codes. A missing value
        // makes Gson return null, and the list stays empty.
        String[] mapCodesArray =
                new Gson().fromJson(appContext.getAppPrefs().getStringPreference("downloadQueue"),
                        String[].class);
        if (mapCodesArray != null) {
            for (String mapCode : mapCodesArray) {
                // a code the catalogue no longer has is left out, not added as null
                MapDownloadResource mapResource = singMapResources.allMapResources.get(mapCode);
                if (mapResource != null)
                    activeMapDownloads.add(mapResource);
            }
        }
        return activeMapDownloads;
    }

    /**
     * This method finds the child maps for the given parent map, attaches them in the
     * {@code children} field of the parent and assigns to each child its parent map.
     *
     * @param mapItem the parent map item
     */
    private void populateWithChildMaps(ListItem mapItem) {
        // A null resource is treated as the root, whose children are the maps with an empty parent
        // code.
        String code = mapItem.downloadResource == null ? "" : mapItem.downloadResource.getCode();
        List<ListItem> childrenItems = getChildrenOf(code);
        // Collections.sort uses ListItem's natural order, so the children are sorted before they
        // are filled in turn.
        Collections.sort(childrenItems);

        // Each child gets its parent link before its own children are filled, and the recursion
        // goes as deep as the parent-code tree.
        for (ListItem childItem : childrenItems) {
            childItem.parent = mapItem;
            populateWithChildMaps(childItem);
        }

        mapItem.children = childrenItems;
    }

    /**
     * ---List the children items of a certain map---
     *
     * @param parentCode the code of the parent map
     * @return a list of children items of the given parent
     */
    private List<ListItem> getChildrenOf(String parentCode) {
        List<ListItem> children = new ArrayList<ListItem>();
        // Scans the whole catalogue once per parent, so building the full tree costs the catalogue
        // size times the number of nodes. getParentCode must not return null, or equals throws.
        for (MapDownloadResource mapResource : singMapResources.allMapResources.values()) {
            if (mapResource.getParentCode().equals(parentCode)) {
                ListItem listItem = new ListItem();
                listItem.name = mapResource.getName();
                listItem.downloadResource = mapResource;
                children.add(listItem);
            }
        }

        return children;
    }

    /**
     * Indexes currentListItems by name into engSkobblerPackageMap and by code into codesMap. A
     * later item with the same name or code replaces the earlier one.
     */
    private void buildCodesMap() {
        for (ListItem item : singMapResources.currentListItems) {
            singMapResources.engSkobblerPackageMap.put(item.name, item);
            singMapResources.codesMap.put(item.downloadResource.getCode(), item);
        }
    }

    /**
     * Starts the download of the given item, or pauses the download thread if the item is
     * downloading. Does nothing for items in state 6.
     *
     * @param currentItem the item to download
     */
    private void setupDownload(ListItem currentItem) {
        if (currentItem.downloadResource.getDownloadState() != SKToolsDownloadItem.INSTALLED) {
            // For a DOWNLOADING item, all downloads are cancelled first. The state is read again
            // right after, so the branch taken depends on whether a cancel callback has already
            // changed it: a reset item is restarted, otherwise the download thread is paused.
            if (currentItem.downloadResource.getDownloadState() == SKToolsDownloadItem.DOWNLOADING) {
                singMapResources.getDownloadManager().cancelAllDownloads();
            }
            if (currentItem.downloadResource.getDownloadState() != SKToolsDownloadItem.DOWNLOADING) {
                Log.e(TAG, "setDownloadListener setupDownload");
                startDownloadMap(currentItem);
            } else {
                Log.e(TAG, "pause pauseDownloadThread ");
                singMapResources.getDownloadManager().pauseDownloadThread();
            }
        }
    }

    /**
     * Adds the item to the download queue (unless it is paused) and starts the download. If a download
     * process is already running, only the given item is passed to the download manager.
     *
     * @param currentItem the map item on which the action was called
     */
    private void startDownloadMap(ListItem currentItem) {
        // A PAUSED item skips this setup and goes to the manager with its existing state. A new
        // item is appended to the queue, marked QUEUED, saved, and given the downloads folder.
        if (currentItem.downloadResource.getDownloadState() != SKToolsDownloadItem.PAUSED) {
            singMapResources.activeDownloads.add(currentItem.downloadResource);
            currentItem.downloadResource.setDownloadState(SKToolsDownloadItem.QUEUED);
            appContext.getAppPrefs().saveDownloadQueuePreference(singMapResources.activeDownloads);

            // The maps path is joined to "downloads/" with no separator added, so it must end with
            // one for the folder to land inside it.
            String destinationPath = SKMaps.getInstance().getMapInitSettings().getMapsPath() + "downloads/";
            File destinationFile = new File(destinationPath);
            // create the downloads folder if it is missing
            if (!destinationFile.exists()) {
                destinationFile.mkdirs();
            }

            currentItem.downloadResource.setDownloadPath(destinationPath);
            // update the record in the database
            singMapResources.mapsDAO.updateMapResource((MapDownloadResource) currentItem.downloadResource);
        }
        List<SKToolsDownloadItem> downloadItems;
        // With no download running, the whole queue is handed to the manager. With one running,
        // only this item is added.
        if (!singMapResources.getDownloadManager().isDownloadProcessRunning()) {
            downloadItems = createDownloadItemsFromDownloadResources(singMapResources.activeDownloads);
        } else {
            List<DownloadResource> mapDownloadResources = new ArrayList<>();
            mapDownloadResources.add(currentItem.downloadResource);
            downloadItems = createDownloadItemsFromDownloadResources(mapDownloadResources);
        }
        singMapResources.getDownloadManager().startDownload(downloadItems);
    }

    /**
     * Method used to calculate the download speed and the estimated time remaining for the download to
     * finish
     *
     * @param resource                 the currently downloaded resource for which we make the
     *                                 calculations
     * @param referencePeriodInSeconds the reference period in seconds which is also used to calculate the
     *                                 download speed and the download estimates
     * @return the pair of download speed and estimated time for download completion
     */
    private Pair<String, String> calculateDownloadEstimates(DownloadResource resource, int referencePeriodInSeconds) {
        // referencePeriodInSeconds * 1000 is computed in int before it is widened, so values above
        // about 2.1 million seconds overflow.
        long referencePeriod = referencePeriodInSeconds * 1000;
        long currentTimestamp = System.currentTimeMillis();
        long downloadPeriod;
        // The window is the reference period, shortened to the time since the download started
        // when that is less. With a 5 s period and a start 2 s ago, the window is 2000 ms.
        if (currentTimestamp - referencePeriod < downloadStartTime) {
            downloadPeriod = currentTimestamp - downloadStartTime;
        } else {
            downloadPeriod = referencePeriod;
        }

        long totalBytesDownloaded = 0;
        // Samples older than the reference period are removed during this scan, so the map holds
        // at most one period's worth of samples.
        Iterator<Map.Entry<Long, Long>> iterator = downloadChunksMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> entry = iterator.next();
            long timestamp = entry.getKey();
            long bytesDownloaded = entry.getValue();

            if (currentTimestamp - timestamp > referencePeriod) {
                iterator.remove();
            } else {
                totalBytesDownloaded += bytesDownloaded;
            }
        }

        float downloadPeriodSec = downloadPeriod / 1000.0f;
        // Speed is the bytes summed over the window divided by its length in seconds. 3,000,000
        // bytes over 2000 ms gives 1,500,000 B/s, shown as 1.4 MB/s.
        long bytesPerSecond = Math.round(totalBytesDownloaded / downloadPeriodSec);
        String formattedTimeLeft = "";
        // No bytes in the window gives a dash and avoids a division by zero. A resource of another
        // type gets an empty string.
        if (totalBytesDownloaded == 0) {
            formattedTimeLeft = "-";
        } else if (resource instanceof MapDownloadResource) {
            MapDownloadResource mapResource = (MapDownloadResource) resource;
            long remainingBytes =
                    mapResource.getSkmAndZipFilesSize() + mapResource.getTXGFileSize()
                            - mapResource.getNoDownloadedBytes();
            // Time left scales the window by the ratio of remaining to downloaded bytes. 6,000,000
            // bytes left at 3,000,000 per 2000 ms gives 4000 ms, formatted as 00:00:04.
            long timeLeft = (downloadPeriod * remainingBytes) / totalBytesDownloaded;
            formattedTimeLeft = getFormattedTime(timeLeft);
        }

        return new Pair<>(convertBytesToStringRepresentation(bytesPerSecond) + "/s", formattedTimeLeft);
    }

    /**
     * By default super finishes the activity first. The text is then cleared and HippoMainActivity
     * is started with CLEAR_TOP, the same route as the back arrow.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        autocomplete_country.setText("");
        Intent intent = new Intent(getApplicationContext(), HippoMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Method used for getting a String representation for a byte number.
     *
     * @param value the number of bytes
     * @return the String representation for the given number of bytes, as follows: if its more than
     * 1024*1024*1024*1024 bytes, then the number is displayed in TBs, if it's more than 1024*1024*1024
     * bytes, then it is displayed in GBs, if its more than 1024*1024 bytes, then in MBs, if its more
     * than 1024 bytes, then in KBs, else in bytes.
     */
    public static String convertBytesToStringRepresentation(long value) {
        // Units are tried from largest to smallest, and the first divider not above the value
        // wins. 1536 bytes gives 1.5 KB; 0 or a negative value matches none and becomes 0 B.
        long[] dividers = new long[]{TERRA, GIGA, MEGA, KILO, 1};
        String[] units = new String[]{"TB", "GB", "MB", "KB", "B"};
        String result = null;

        for (int i = 0; i < dividers.length; i++) {
            long divider = dividers[i];
            if (value >= divider) {
                result = formatDecimals(value, divider, units[i]);
                break;
            }
        }

        if (result == null) {
            result = "0 B";
        }

        return result;
    }

    /**
     * Method used to get formatted time spent from a time period expressed in milliseconds
     * (hours:minutes:seconds)
     *
     * @param time time expressed in milliseconds
     * @return formatted time spent in hours:minutes:seconds
     */
    public static String getFormattedTime(long time) {
        // The format string built here is %02d, so each part is padded to two digits. Hours are
        // not capped, so 90,061,000 ms gives 25:01:01.
        @SuppressWarnings("SpellCheckingInspection") String format = String.format("%%0%dd", 2);
        long totalSeconds = (time / 1000);
        String seconds = String.format(format, totalSeconds % 60);
        String minutes = String.format(format, (totalSeconds % 3600) / 60);
        String hours = String.format(format, totalSeconds / 3600);
        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * Creates a string representation of a number, using one decimal place (e.g. 223.45678 -> 223.5 KB)
     *
     * @param value   the initial value
     * @param divider used for determining the value's magnitude
     * @param unit    the unit of measure, e.g. KB, TB
     * @return the formatted string
     */
    private static String formatDecimals(final long value, final long divider, final String unit) {
        // The pattern adds grouping and at most one decimal, with DecimalFormat's default
        // half-even rounding. 1,310,720,000 bytes with divider MEGA gives 1,250 MB.
        @SuppressWarnings("SpellCheckingInspection") DecimalFormat formatter = new DecimalFormat("#,##0.#");
        // A divider of 1 leaves the value as it is, so plain byte counts print without decimals,
        // as in 512 B.
        double result = divider > 1 ? (double) value / (double) divider : (double) value;

        return formatter.format(result) + " " + unit;
    }

    /**
     * Returns a list of download items created from the given list of download resources.
     *
     * @param downloadResources the list of download resources
     * @return the created list of download items
     */
    private List<SKToolsDownloadItem> createDownloadItemsFromDownloadResources(
            List<DownloadResource> downloadResources) {
        List<SKToolsDownloadItem> downloadItems = new ArrayList<>();
        for (DownloadResource currentDownloadResource : downloadResources) {
            SKToolsDownloadItem currentItem = currentDownloadResource.toDownloadItem();
            if (currentDownloadResource.getDownloadState() == SKToolsDownloadItem.QUEUED) {
                currentItem.setCurrentStepIndex((byte) 0);
            } else if (currentDownloadResource.getDownloadState() == SKToolsDownloadItem.PAUSED
                    || currentDownloadResource.getDownloadState() == SKToolsDownloadItem.DOWNLOADING) {
                int downloadStepIndex = appContext.getAppPrefs().getIntPreference("downloadStepIndex");
                currentItem.setCurrentStepIndex((byte) downloadStepIndex);
            }

            downloadItems.add(currentItem);
        }

        return downloadItems;
    }

    /**
     * Callback called on click events for the cancel all downloads button
     */
    @SuppressWarnings("UnusedParameters")
    public void onClick(View view) {
        // Only the cancel-all button id is handled, and any other view is ignored.
        if (view.getId() == R.id.cancel_all_button) {
            boolean cancelled = singMapResources.getDownloadManager().cancelAllDownloads();
            // in this case there was no download in progress, so manually update the download queue
            if (!cancelled) {
                for (DownloadResource resource : singMapResources.activeDownloads) {
                    resource.setNoDownloadedBytes(0);
                    resource.setDownloadState(SKToolsDownloadItem.NOT_QUEUED);
                }

                singMapResources.activeDownloads.clear();
                appContext.getAppPrefs().saveDownloadQueuePreference(singMapResources.activeDownloads);
                // Clears the queue in memory, in preferences and in the database, matching what
                // onAllDownloadsCancelled does on the callback path.
                singMapResources.mapsDAO.clearResourcesInDownloadQueue();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog before the activity is torn down.
        stopProgress();
        super.onDestroy();
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startProgress() {
        if (getProgressBar() != null && getProgressBar() != null && !getProgressBar().isShowing()) {
            getProgressBar().show();
        }
    }

    public void stopProgress() {
        if (getProgressBar() != null) {
            getProgressBar().dismiss();
        }
    }

    /**
     * Creates the dialog again only when it is null. onCreate already sets it, so this normally
     * returns the existing dialog.
     */
    private ProgressDialog getProgressBar() {
        if (mProgressDialog == null) {
            mProgressDialog = new CustomProgressDialog(this);
        }
        return mProgressDialog;
    }

    /**
     * Marks the resource INSTALLING and saves it, through the list item when codesMap has the code
     * and otherwise straight from allMapResources, which must then contain that code.
     */
    @Override
    public void onInstallStarted(SKToolsDownloadItem currentInstallingItem) {
        ListItem affectedListItem = singMapResources.codesMap.get(currentInstallingItem.getItemCode());
        if (affectedListItem != null) {
            affectedListItem.downloadResource.setDownloadState(SKToolsDownloadItem.INSTALLING);
            singMapResources.mapsDAO.updateMapResource((MapDownloadResource) affectedListItem.downloadResource);
        } else {
            DownloadResource downloadResource = singMapResources.allMapResources.get(currentInstallingItem.getItemCode());
            downloadResource.setDownloadState(SKToolsDownloadItem.INSTALLING);
            singMapResources.mapsDAO.updateMapResource((MapDownloadResource) downloadResource);
        }
    }

    /**
     * Compares the reported item with the stored resource to get the bytes received since the
     * previous event and whether the state changed, then copies the new values in. Stored
     * 1,000,000 and reported 1,250,000 bytes give a chunk of 250,000.
     */
    @Override
    public void onDownloadProgress(SKToolsDownloadItem currentDownloadItem) {
        Log.e(TAG, "onDownloadProgress enter " + currentDownloadItem.toString());
        DownloadResource resource;
        ListItem affectedListItem = singMapResources.codesMap.get(currentDownloadItem.getItemCode());
        boolean stateChanged = false;
        long bytesDownloadedSinceLastUpdate;
        if (affectedListItem != null) {
            stateChanged = currentDownloadItem.getDownloadState() != affectedListItem.downloadResource.getDownloadState();
            bytesDownloadedSinceLastUpdate =
                    currentDownloadItem.getNoDownloadedBytes() - affectedListItem.downloadResource.getNoDownloadedBytes();
            affectedListItem.downloadResource.setNoDownloadedBytes(currentDownloadItem.getNoDownloadedBytes());
            affectedListItem.downloadResource.setDownloadState(currentDownloadItem.getDownloadState());
            resource = affectedListItem.downloadResource;
            // Only items found in codesMap update the progress views.
            ondDwonloadProgressUI(currentDownloadItem);
        } else {
            resource = singMapResources.allMapResources.get(currentDownloadItem.getItemCode());
            bytesDownloadedSinceLastUpdate = currentDownloadItem.getNoDownloadedBytes() - resource.getNoDownloadedBytes();
            stateChanged = currentDownloadItem.getDownloadState() != resource.getDownloadState();
            resource.setNoDownloadedBytes(currentDownloadItem.getNoDownloadedBytes());
            resource.setDownloadState(currentDownloadItem.getDownloadState());
        }
        // A DOWNLOADED item leaves the queue at once. While DOWNLOADING, each chunk is sampled for
        // the estimates, and an event that changes the state starts the periodic timer.
        if (resource.getDownloadState() == SKToolsDownloadItem.DOWNLOADED) {
            // remove the item from the download queue
            singMapResources.activeDownloads.remove(resource);
            appContext.getAppPrefs().saveDownloadQueuePreference(singMapResources.activeDownloads);
        } else if (resource.getDownloadState() == SKToolsDownloadItem.DOWNLOADING) {
            // keep the timestamp and the size of the downloaded chunk
            long currentTimeStamp = System.currentTimeMillis();
            downloadChunksMap.put(currentTimeStamp, bytesDownloadedSinceLastUpdate);
            if (stateChanged) {
                startPeriodicUpdates();
            }
        }

        // Any state other than DOWNLOADING stops the timer and drops the samples.
        if (resource.getDownloadState() != SKToolsDownloadItem.DOWNLOADING) {
            stopPeriodicUpdates();
        }
        // The database is written only when the state changes, so byte counts between changes are
        // not saved here. The step index is saved on every event.
        if (stateChanged) {
            singMapResources.mapsDAO.updateMapResource((MapDownloadResource) resource);
        }

        appContext.getAppPrefs().saveDownloadStepPreference(currentDownloadItem.getCurrentStepIndex());
    }

    /**
     * Runs on the UI thread. With a current item, it refreshes the percentage and the size.
     * Without one, it restores the item from name_to_continue_download and rebuilds the locked
     * downloading screen. The shared tail then locks the search controls in both cases.
     */
    private void ondDwonloadProgressUI(SKToolsDownloadItem currentDownloadItem) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, "onDownloadProgress UI");
                if (itemToDownloadAfterBuy != null) {
                    Log.e(TAG, "onDownloadProgress UI itemToDownloadAfterBuy not null");

                    imageViewDownloadProgressText1.setText(
                            getPercentage(itemToDownloadAfterBuy.downloadResource) + "%");
                    int mapSize = (int) (((MapDownloadResource) itemToDownloadAfterBuy.downloadResource).getSkmAndZipFilesSize() / MEGA);
                    textView5.setText(mapSize + "M");

                    Log.e(TAG, "onDownloadProgress UI" + getPercentage(itemToDownloadAfterBuy.downloadResource) + "%");
                } else {
                    // restore the item and the UI of a download that is still running
                    Log.e(TAG, "onDownloadProgress UI itemToDownloadAfterBuy is null");
                    // The saved English name is looked up in engSkobblerPackageMap, with the same
                    // key the item-click handler used.
                    String englishName = sharedPrefIndicateDownloadedOfflineMap.getString("name_to_continue_download", "");
                    itemToDownloadAfterBuy = singMapResources.engSkobblerPackageMap.get(englishName);
                    imageViewDownloadProgressText1.setText(
                            getPercentage(itemToDownloadAfterBuy.downloadResource) + "%");
                    int mapSize = (int) (((MapDownloadResource) itemToDownloadAfterBuy.downloadResource).getSkmAndZipFilesSize() / MEGA);
                    textView5.setText(mapSize + "M");

                    Log.e(TAG, "onDownloadProgress UI" + getPercentage(itemToDownloadAfterBuy.downloadResource) + "%");


                    String ChosenLocationForOfflineMapInHebrew = sharedHotspotsAndSearchedLocation.getString("HotspotsSearchedLocationHebrew", "");
                    text_General1_1.setText(ChosenLocationForOfflineMapInHebrew);

                    // HebrewName and the cached name both take the _reentry value written when the
                    // item was picked, so onInstallFinished can save it as the display name.
                    HebrewName = Name_of_downloaded_offline_map_Hebrew = sharedHotspotsAndSearchedLocation.getString("HotspotsSearchedLocationHebrew_reentry", "");
                    MapName1.setText(HebrewName);

                    ChosenLocationForOfflineMap = HebrewName;

                    confirmation_tick.setVisibility(View.GONE);
                    linearLayoutInnerButton.setVisibility(View.GONE);
                    linearLayoutInnerDownloadProgress1.setVisibility(View.VISIBLE);


                    LinearLayout_autocomplete.setAlpha(0.5f);
                    LinearLayout_autocomplete.setClickable(false);

                    textView2.setAlpha(0.5f);
                    textView2_1.setAlpha(0.5f);

                    Saved_Map.setAlpha(0.5f);
                    Saved_Map.setClickable(false);

                    autocomplete_country.setEnabled(false);
                    MapShowUpperButtonLayout.setClickable(false);
                    MapShowUpperButtonLayout.setEnabled(false);
                    x_pink_english.setVisibility(View.INVISIBLE);
                    x_pink_english.setClickable(false);
                    x_pink_hebrew.setVisibility(View.INVISIBLE);
                    x_pink_hebrew.setClickable(false);

                    if (Downloaded_offline_map.matches("True")) {
                        text_General3.setVisibility(View.VISIBLE);
                    } else {
                        text_General3.setVisibility(View.INVISIBLE);
                    }

                    RotateAnimation Animation_imageViewDownloadProgress1 = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    Animation_imageViewDownloadProgress1.setInterpolator(new LinearInterpolator());
                    Animation_imageViewDownloadProgress1.setRepeatCount(Animation.INFINITE);
                    Animation_imageViewDownloadProgress1.setDuration(700);
                    imageViewDownloadProgress1.startAnimation(Animation_imageViewDownloadProgress1);
                }
                MapName1.setVisibility(View.VISIBLE);
                linearLayoutButtonMapss.setVisibility(View.VISIBLE);
                linearLayoutInnerButton.setVisibility(View.GONE);
                linearLayoutInnerDownloadProgress1.setVisibility(View.VISIBLE);

                LinearLayout_autocomplete.setAlpha(0.5f);
                LinearLayout_autocomplete.setClickable(false);

                textView2.setAlpha(0.5f);
                textView2_1.setAlpha(0.5f);

                Saved_Map.setAlpha(0.5f);

                autocomplete_country.setEnabled(false);
                MapShowUpperButtonLayout.setClickable(false);
                MapShowUpperButtonLayout.setEnabled(false);
                x_pink_english.setVisibility(View.INVISIBLE);
                x_pink_english.setClickable(false);
                x_pink_hebrew.setVisibility(View.INVISIBLE);
                x_pink_hebrew.setClickable(false);

                if (Downloaded_offline_map.matches("True")) {
                    text_General3.setVisibility(View.VISIBLE);
                } else {
                    text_General3.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Resets the cancelled resource to NOT_QUEUED with zero bytes, removes it from the queue and
     * saves it. Only items found in codesMap also restore the pick screen on the UI thread.
     */
    @Override
    public void onDownloadCancelled(String currentDownloadItemCode) {
        stopPeriodicUpdates();
        ListItem affectedListItem = singMapResources.codesMap.get(currentDownloadItemCode);

        if (affectedListItem != null) {
            affectedListItem.downloadResource.setNoDownloadedBytes(0);
            affectedListItem.downloadResource.setDownloadState(SKToolsDownloadItem.NOT_QUEUED);
            singMapResources.activeDownloads.remove(affectedListItem.downloadResource);
            singMapResources.mapsDAO.updateMapResource((MapDownloadResource) affectedListItem.downloadResource);
            this.runOnUiThread(new Runnable() {
                public void run() {
                    linearLayoutButtonMapss.setVisibility(View.INVISIBLE);
                    LinearLayout_autocomplete.setAlpha(1f);
                    LinearLayout_autocomplete.setClickable(true);
                    textView2.setAlpha(1f);
                    textView2_1.setAlpha(1f);
                    Saved_Map.setAlpha(1f);
                    Saved_Map.setClickable(true);
                    imageViewDownloadProgressText1.setText("");
                    MapShowBottomButton.setVisibility(View.INVISIBLE);
                    linearLayoutInnerDownloadProgress1.setVisibility(View.INVISIBLE);
                    confirmation_tick.setVisibility(View.INVISIBLE);
                    linearLayoutInnerButton.setVisibility(View.VISIBLE);
                    autocomplete_country.setEnabled(true);
                    MapShowUpperButtonLayout.setClickable(true);
                    MapShowUpperButtonLayout.setEnabled(true);

                    if (Downloaded_offline_map.matches("True")) {
                        text_General3.setVisibility(View.VISIBLE);
                    } else {
                        text_General3.setVisibility(View.INVISIBLE);
                    }

                }
            });
        } else {
            DownloadResource downloadResource = singMapResources.allMapResources.get(currentDownloadItemCode);
            downloadResource.setNoDownloadedBytes(0);
            downloadResource.setDownloadState(SKToolsDownloadItem.NOT_QUEUED);
            singMapResources.activeDownloads.remove(downloadResource);
            singMapResources.mapsDAO.updateMapResource((MapDownloadResource) downloadResource);
        }

        // The queue preference is saved in both branches. The current item is then cleared, so
        // later callbacks fall back to the saved name.
        appContext.getAppPrefs().saveDownloadQueuePreference(singMapResources.activeDownloads);

        itemToDownloadAfterBuy = null;
    }

    /**
     * Resets the step index to 0 and every queued resource in memory, clears the queue rows in the
     * database, and then empties and saves the queue.
     */
    @Override
    public void onAllDownloadsCancelled() {
        stopPeriodicUpdates();

        appContext.getAppPrefs().saveDownloadStepPreference(0);

        for (DownloadResource downloadResource : singMapResources.activeDownloads) {
            downloadResource.setDownloadState(SKToolsDownloadItem.NOT_QUEUED);
            downloadResource.setNoDownloadedBytes(0);
        }

        singMapResources.mapsDAO.clearResourcesInDownloadQueue();
        // The list is cleared only after the loop above, because that loop walks this same list.
        singMapResources.activeDownloads.clear();
        appContext.getAppPrefs().saveDownloadQueuePreference(singMapResources.activeDownloads);

        itemToDownloadAfterBuy = null;
    }

    /**
     * Copies the reported state and byte count into the stored resource and saves it. It then
     * saves the step index, so a later resume through createDownloadItemsFromDownloadResources
     * starts at the same step.
     */
    @Override
    public void onDownloadPaused(SKToolsDownloadItem currentDownloadItem) {
        stopPeriodicUpdates();

        ListItem affectedListItem = singMapResources.codesMap.get(currentDownloadItem.getItemCode());
        Log.e(TAG, "pause onDownloadPaused " + affectedListItem);

        if (affectedListItem != null) {
            affectedListItem.downloadResource.setDownloadState(currentDownloadItem.getDownloadState());
            affectedListItem.downloadResource.setNoDownloadedBytes(currentDownloadItem.getNoDownloadedBytes());
            singMapResources.mapsDAO.updateMapResource((MapDownloadResource) affectedListItem.downloadResource);
            Log.e(TAG, "pause onDownloadPaused not null" + affectedListItem.downloadResource.toString());
        } else {
            DownloadResource downloadResource = singMapResources.allMapResources.get(currentDownloadItem.getItemCode());
            downloadResource.setDownloadState(currentDownloadItem.getDownloadState());
            downloadResource.setNoDownloadedBytes(currentDownloadItem.getNoDownloadedBytes());
            singMapResources.mapsDAO.updateMapResource((MapDownloadResource) downloadResource);
        }

        appContext.getAppPrefs().saveDownloadStepPreference(currentDownloadItem.getCurrentStepIndex());
    }


    @Override
    public void onInstallFinished(SKToolsDownloadItem currentInstallingItem) {
        Log.e(TAG, "onInstallFinished enter " + currentInstallingItem.toString());
        affectedListItem = singMapResources.codesMap.get(currentInstallingItem.getItemCode());
        // An item missing from codesMap takes its bounding box from allMapResources.
        MapDownloadResource lat_lon_of_downloaded_map = affectedListItem != null
                ? (MapDownloadResource) affectedListItem.downloadResource
                : singMapResources.allMapResources.get(currentInstallingItem.getItemCode());
        // The centre is the mean of each pair of bounds: latitudes 31.0 to 33.0 and longitudes
        // 34.0 to 35.0 give 32.0 and 34.5.
        double maxlat = lat_lon_of_downloaded_map.getBbLatMax();
        double minlat = lat_lon_of_downloaded_map.getBbLatMin();
        double maxlon = lat_lon_of_downloaded_map.getBbLongMax();
        double minlon = lat_lon_of_downloaded_map.getBbLongMin();
        double Lat_Location_Calculated = (maxlat + minlat) / 2;
        double Lon_Location_Calculated = (maxlon + minlon) / 2;
        // The item may have been cleared by a cancel or a finished flow. It is restored from
        // name_to_continue_download because its name is the suffix of the keys written below.
        if (itemToDownloadAfterBuy == null) {
            Log.e(TAG, "onInstallFinished  itemToDownloadAfterBuy is null");
            String englishName = sharedPrefIndicateDownloadedOfflineMap.getString("name_to_continue_download", "");
            itemToDownloadAfterBuy = singMapResources.engSkobblerPackageMap.get(englishName);
            Log.e(TAG, "onInstallFinished  itemToDownloadAfterBuy is not null now");
        }

        SharedPreferences.Editor SharedLocationCoordinates = sharedPrefLocationCoordinates.edit();
        SharedLocationCoordinates.putString("Lon_Location_Calculated" + itemToDownloadAfterBuy.name, String.valueOf(Lon_Location_Calculated));
        SharedLocationCoordinates.putString("Lat_Location_Calculated" + itemToDownloadAfterBuy.name, String.valueOf(Lat_Location_Calculated));
        SharedLocationCoordinates.putString("Lat_Location_maxlat" + itemToDownloadAfterBuy.name, String.valueOf(maxlat));
        SharedLocationCoordinates.putString("Lat_Location_minlat" + itemToDownloadAfterBuy.name, String.valueOf(minlat));
        SharedLocationCoordinates.putString("Lat_Location_maxlon" + itemToDownloadAfterBuy.name, String.valueOf(maxlon));
        SharedLocationCoordinates.putString("Lat_Location_minlon" + itemToDownloadAfterBuy.name, String.valueOf(minlon));
        SharedLocationCoordinates.apply();
        // Must run before Downloaded_offline_map is set to True below, because it reads that
        // stored flag to decide whether a previous map's keys need to be blanked.
        handleLastMapShared();

        SharedPreferences.Editor downloadedMapEditor = sharedPrefIndicateDownloadedOfflineMap.edit();
        downloadedMapEditor.putString("Downloaded_offline_map", "True");
        String Name_of_downloaded_offline_map = itemToDownloadAfterBuy.name;
        downloadedMapEditor.putString("Name_of_ownloaded_offline_map", Name_of_downloaded_offline_map);
        downloadedMapEditor.apply();

        SharedPreferences.Editor sharedHotspotsAndSearchedLocationEditor = sharedHotspotsAndSearchedLocation.edit();

        // HebrewName is empty in a recreated activity. In that case the _reentry value saved at
        // pick time is used instead.
        if (HebrewName != null && !HebrewName.isEmpty()) {
            sharedHotspotsAndSearchedLocationEditor.putString(
                    "HotspotsSearchedLocationHebrew", HebrewName);
            sharedHotspotsAndSearchedLocationEditor.apply();
        } else {
            Name_of_downloaded_offline_map_Hebrew = sharedHotspotsAndSearchedLocation.getString("HotspotsSearchedLocationHebrew_reentry", "");
            HebrewName = Name_of_downloaded_offline_map_Hebrew;
            sharedHotspotsAndSearchedLocationEditor.putString(
                    "HotspotsSearchedLocationHebrew", HebrewName);
            sharedHotspotsAndSearchedLocationEditor.apply();
        }

        DownloadResource resource;
        // Only items found in codesMap finish on the UI thread with installCompleted, the
        // persisted mapDownloadComplete flag and the completion check. An item not in codesMap
        // clears the current item instead and never sets the flag.
        if (affectedListItem != null) {
            resource = affectedListItem.downloadResource;
            singMapResources.mapsDAO.updateMapResource((MapDownloadResource) affectedListItem.downloadResource);
            runOnUiThread(new Runnable() {
                public void run() {
                    installCompleted();
                    // The flag is written to preferences before the check runs, because the check
                    // reads it back from there.
                    mapDownloadComplete = true;
                    SharedPreferences.Editor sharedHotspotsAndSearchedLocationEditor = sharedHotspotsAndSearchedLocation.edit();
                    sharedHotspotsAndSearchedLocationEditor.putBoolean("mapDownloadComplete", mapDownloadComplete);
                    sharedHotspotsAndSearchedLocationEditor.apply();
                    Log.e(TAG, "checkMap mapdownload" + " mapDownloadComplete " + mapDownloadComplete);
                    checkMapDownloadAndHotspotsDownload_Done();

                }
            });
        } else {
            resource = singMapResources.allMapResources.get(currentInstallingItem.getItemCode());
            itemToDownloadAfterBuy = null;
        }
        mMapResource = resource;


    }

    /**
     * Switches the screen to the installed state: the tick is visible, and the progress row and
     * size label are hidden. The name comes from HebrewName when it is set, otherwise from the
     * stored Hebrew name when the cached flag says a map was downloaded.
     */
    private void installCompleted() {
        Log.e(TAG, "onInstallFinished enter UI");
        textView5.setVisibility(View.INVISIBLE);
        text_General3.setVisibility(View.VISIBLE);

        LineView1.setVisibility(View.VISIBLE);

        linearLayoutButtonMapss.setVisibility(View.VISIBLE);
        linearLayoutInnerDownloadProgress1.setVisibility(View.INVISIBLE);
        confirmation_tick.setVisibility(View.VISIBLE);

        if (HebrewName != null && !HebrewName.isEmpty()) {
            text_General1_1.setText(HebrewName);
            text_General1_1.setVisibility(View.VISIBLE);
        } else if (Downloaded_offline_map.matches("True")) {
            Name_of_downloaded_offline_map_Hebrew = sharedHotspotsAndSearchedLocation.getString("HotspotsSearchedLocationHebrew", "");
            text_General1_1.setText(Name_of_downloaded_offline_map_Hebrew);
            text_General1_1.setVisibility(View.VISIBLE);
            MapName1.setText(Name_of_downloaded_offline_map_Hebrew);
            MapName1.setVisibility(View.VISIBLE);

        }


        textView2.setAlpha(1f);
        textView2_1.setAlpha(1f);


        imageViewDownloadProgressText1.setText("");
    }

    /**
     * When a map was downloaded before, blanks the geocoded, hotspot and calculated coordinate
     * keys for the previous map's name, then records the new name. On the first download it only
     * records the name.
     */
    void handleLastMapShared() {

        if (sharedPrefIndicateDownloadedOfflineMap.getString("Downloaded_offline_map", "").matches("True")) {
            // clear the saved coordinates of the previously downloaded map
            String Old_Downloaded_Map_Name = sharedPrefIndicateDownloadedOfflineMap.getString("itemToDownloadAfterBuy.name", "");
            SharedPreferences.Editor SharedLocationCoordinates = sharedPrefLocationCoordinates.edit();

            // The same editor is reused for all three apply calls. Together they write six empty
            // values under the previous name.
            SharedLocationCoordinates.putString("Lon_Location" + Old_Downloaded_Map_Name, "");
            SharedLocationCoordinates.putString("Lat_Location" + Old_Downloaded_Map_Name, "");
            SharedLocationCoordinates.apply();

            SharedLocationCoordinates.putString("Lon_Location_hotspots" + Old_Downloaded_Map_Name, "");
            SharedLocationCoordinates.putString("Lat_Location_hotspots" + Old_Downloaded_Map_Name, "");
            SharedLocationCoordinates.apply();

            SharedLocationCoordinates.putString("Lon_Location_Calculated" + Old_Downloaded_Map_Name, "");
            SharedLocationCoordinates.putString("Lat_Location_Calculated" + Old_Downloaded_Map_Name, "");
            SharedLocationCoordinates.apply();

            SharedPreferences.Editor SharedPrefIndicateDownloadedOfflineMap = sharedPrefIndicateDownloadedOfflineMap.edit();
            SharedPrefIndicateDownloadedOfflineMap.putString("itemToDownloadAfterBuy.name", itemToDownloadAfterBuy.name);
            SharedPrefIndicateDownloadedOfflineMap.apply();

        } else {
            SharedPreferences.Editor SharedPrefIndicateDownloadedOfflineMap = sharedPrefIndicateDownloadedOfflineMap.edit();
            SharedPrefIndicateDownloadedOfflineMap.putString("itemToDownloadAfterBuy.name", itemToDownloadAfterBuy.name);
            SharedPrefIndicateDownloadedOfflineMap.apply();
        }
    }

    /**
     * Downloaded bytes divided by the skm, zip and TXG sizes together, times 100 and truncated:
     * 30,000,000 of 40,000,000 gives 75. Other resource types give 0. A zero total yields NaN or
     * infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
     */
    private int getPercentage(DownloadResource downloadResource) {
        int percentage = 0;

        if (downloadResource instanceof MapDownloadResource) {
            MapDownloadResource mapDownloadResource = ((MapDownloadResource) downloadResource);
            percentage =
                    (int) ((float) mapDownloadResource.getNoDownloadedBytes() / (mapDownloadResource
                            .getSkmAndZipFilesSize() + mapDownloadResource.getTXGFileSize()) * 100.0f);
        }

        return percentage;
    }

    /**
     * Stops the estimate timer and saves the step index, so the download can resume at that step.
     * The resource state is left unchanged.
     */
    @Override
    public void onInternetConnectionFailed(SKToolsDownloadItem currentDownloadItem,
                                           boolean responseReceivedFromServer) {
        stopPeriodicUpdates();

        appContext.getAppPrefs().saveDownloadStepPreference(currentDownloadItem.getCurrentStepIndex());
    }

    @Override
    public void onNotEnoughMemoryOnCurrentStorage(SKToolsDownloadItem currentDownloadItem) {

    }

    private void animateStart() {
        mProgressDialog.show();
        Log.d("anim", "is running");
    }

    //hides the progress dialog
    public void animateStop() {
        mProgressDialog.hide();
        Log.d("anim", "is stopping");
    }

    /**
     * Decodes a bitmap from the images folder of the app assets, and returns null when the file
     * cannot be opened.
     */
    private Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open("images/" + filePath);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Clears the search text and stops the loading animation whenever the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        autocomplete_country.setText("");
        animationView.cancelAnimation();
        animationView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        autocomplete_country.setText("");
    }

    /**
     * Reads the downloaded flag and the stored Hebrew name again, so the saved-map row reflects an
     * install that finished while this activity was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        Downloaded_offline_map = sharedPrefIndicateDownloadedOfflineMap.getString("Downloaded_offline_map", "");

        Name_of_downloaded_offline_map_Hebrew =
                sharedHotspotsAndSearchedLocation.getString("HotspotsSearchedLocationHebrew", "");

        if (Downloaded_offline_map.matches("True")) {
            text_General1_1.setText(Name_of_downloaded_offline_map_Hebrew);
            Saved_Map.setVisibility(View.VISIBLE);
            text_General3.setVisibility(View.VISIBLE);
            LineView1.setVisibility(View.VISIBLE);
        } else {

            Saved_Map.setVisibility(View.GONE);
            LineView1.setVisibility(View.INVISIBLE);
            text_General3.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Requests the location list. On success, the response is cached in the static
     * MapResourcesSingleton.locationsApiJson, which buildUI reads. A failure leaves the cache
     * unchanged.
     */
    private void apiCallLocations() {
        ApiListener callback = new ApiListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                MapResourcesSingleton.locationsApiJson = jsonObject;
            }

            @Override
            public void onFail() {

            }
        };
        JSONObject addressToRequest = new JSONObject();
        try {
            addressToRequest.put("", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Utils.performAPI(getApplicationContext(), Request.Method.POST, addressToRequest,
                System.getProperty("server.url", "https://api.example") + "/api/cities/getcities",
                callback);
    }

    protected void checkPermissions() {
        final List<String> missingPermissions = new ArrayList<String>();
        // check all required dynamic permissions
        for (final String permission : REQUIRED_SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            // When nothing is missing, an all-granted result is passed straight to
            // onRequestPermissionsResult, so both paths end in the same handler.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS, grantResults);
        }
    }

    /**
     * The grant results are summed. PERMISSION_GRANTED is 0 and a denial is -1, so any denial
     * makes the sum non-zero.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        int result = 0;
        for (int grantResult : grantResults) {
            result += grantResult;
        }
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_TO_DOWNLOAD_MAPS:
                if (result != 0 && isDebug) {
                    Toast.makeText(this, "The storage permission is necessary for download maps.", Toast.LENGTH_LONG)
                            .show();
                }
                break;

            case REQUEST_CODE_ASK_PERMISSIONS:

                // Walks from the last permission to the first. The first denial found shows a
                // toast naming it and finishes the activity, and break stops any further toasts.
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        // exit the activity if one permission is not granted
                        Toast.makeText(this, "Required permission '" + permissions[index] + "' not granted, exiting",
                                Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    }
                }


                break;
            default:
                break;
        }
    }


    static {
        // Runs once when the class is loaded. The order here is the order in which
        // checkPermissions checks the permissions and requests any that are missing.
        List<String> permissionsList = new ArrayList<String>();

        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        REQUIRED_SDK_PERMISSIONS = permissionsList.toArray(new String[permissionsList.size()]);
    }
}
