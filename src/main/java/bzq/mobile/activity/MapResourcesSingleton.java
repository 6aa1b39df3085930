package bzq.mobile.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import bzq.mobile.PWFApplication;
import bzq.mobile.download.SKToolsDownloadItem;
import bzq.mobile.download.SKToolsDownloadListener;
import bzq.mobile.download.SKToolsDownloadManager;
import bzq.mobile.download.database.DownloadResource;
import bzq.mobile.download.database.MapDataParser;
import bzq.mobile.download.database.MapDownloadResource;
import bzq.mobile.download.database.MapsDAO;
import bzq.mobile.download.database.ResourcesDAOHandler;
import bzq.mobile.ui.CustomProgressDialog;
import bzq.mobile.utils.ListItem;

import com.google.gson.Gson;
import com.skobbler.ngx.SKMapsInitializationException;
import com.skobbler.ngx.packages.SKPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Singleton that loads the map resources (countries, cities) and forwards
 * download events to a registered listener.
 */
public class MapResourcesSingleton  implements SKToolsDownloadListener {
	
	public final String TAG = MapResourcesSingleton.class.getSimpleName();
    public static final String MAP_RESOURCES_UPDATE_NEEDED = "mapResourcesUpdateNeeded";

    private SKToolsDownloadListener listener;
    private SKToolsDownloadManager downloadManager;
    private static MapResourcesSingleton instance = null;
    public boolean mIsHotspotsInstalled;


    /* key - download resource code, value - map download resource */
    public static Map<String, MapDownloadResource> allMapResources;
    public static Map<String, ListItem> codesMap = new HashMap<String, ListItem>();
    public static Map<String, ListItem> engSkobblerPackageMap = new HashMap<String, ListItem>();
    public static List<DownloadResource> activeDownloads = new ArrayList<DownloadResource>();
    public PWFApplication appContext;
    
    /* a list that contains previously listed list items used for the back
     * navigation */
    public static Stack<Integer> previousListIndexes = new Stack<Integer>();
    /* the current displayed list of items */
    public static List<ListItem> currentListItems;
    /* the currently processed download resource (downloading, cancelling etc.) */
    public static ListItem downloadResource;
    public Map<Long, Long> downloadChunksMap = new TreeMap<Long, Long>();
    public static MapsDAO mapsDAO;
    public static JSONObject locationsApiJson;
    public CustomProgressDialog mProgressDialog;
    private Context recievedContext;
    public static List<ListItem> mCitiesListItems; // contains the list of cities
    public static List<ListItem> mCountriesListItems; // contains the list of countries
    public static List<ListItem> mDownloadedListItems; // contains the list of all downloaded maps
     
    // Request codes
    public static final int REQUEST_EXTERNAL_STORAGE_TO_DOWNLOAD_MAPS = 2001;
    public static boolean MapResourceSingletonFinished = false;
    
    
    public static ListItem itemToDownloadAfterBuy;
    public static final double thePrice = 0.99;

    public boolean isDebug = true;
    public boolean refreshDownloadEstimates;
    public long downloadStartTime;
	/**
	 * Binary units, e.g. GIGA = 1024 × 1024 × 1024 = 1,073,741,824 bytes.
	 */
	public final static long KILO = 1024L;
	public final static long MEGA = KILO * KILO;
	public final static long GIGA = MEGA * KILO;
	public final static long TERRA  = GIGA * KILO;
		
	
	// constructor
	private MapResourcesSingleton (Context c, PWFApplication PWFApp) {
		recievedContext = c;
		appContext = PWFApp;
		handler = new Handler();
				
		// initialize the lists
        mCountriesListItems = new LinkedList<ListItem>();
        mCitiesListItems = new LinkedList<ListItem>();
        mDownloadedListItems = new ArrayList<ListItem>();
        // the main screen may have fetched the locations already
        if (locationsApiJson == null) locationsApiJson = new JSONObject();
        
        //initialize the download manager
        downloadManager = SKToolsDownloadManager.getInstance(this);
        
        
		final ListItem mapResourcesItem = new ListItem();
		// Loading runs on the thread pool, so the constructor returns before any list is filled;
		// check MapResourceSingletonFinished or register callback before relying on the lists. A
		// callback set after the task has finished is never called.
		new AsyncTask<Void, Void, Boolean>() {	
			
        	protected void onPreExecute() {
        	};
        	
			@Override
			protected void onPostExecute(Boolean result) {
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				
				boolean mapResourcesInitialized = false;
	        	
	            if (initializeMapResources()) {
	    			// initialize the resources in tree format; the allMapResources represents the resources stored in the database
	            	mapResourcesInitialized = true;
	        		// The update flag is cleared only after a non-empty load, so a failed or empty
	        		// load refetches on the next start.
	        		appContext.getAppPrefs().saveBooleanPreference(MAP_RESOURCES_UPDATE_NEEDED, false);
	        		populateWithChildMaps(mapResourcesItem);
			        currentListItems = mapResourcesItem.children;
			        // Countries are the children of the top-level items. Cities are the children
			        // of countries plus their children, so the tree is read to three levels below
			        // the top.
			        for ( ListItem item : currentListItems) {
			        	mCountriesListItems.addAll(item.children);	
			        }
			        
			        for ( ListItem item : mCountriesListItems) {
			        	mCitiesListItems.addAll(item.children); 
				        for (ListItem listItem1 : item.children) {
				        	mCitiesListItems.addAll(listItem1.children);
				        }
			        }
			        
			        // The displayed list is rebuilt as one flat, sorted list of countries and
			        // cities. Top-level items are left out.
			        currentListItems = new ArrayList<ListItem>();
			        currentListItems.addAll(mCountriesListItems);
			        currentListItems.addAll(mCitiesListItems);
			        Collections.sort(currentListItems);
			        buildCodesMap();
			        
                	if (!activeDownloads.isEmpty()) {
                		if (activeDownloads.get(0).getDownloadState() == SKToolsDownloadItem.DOWNLOADING) {
                		}
                	}  
                            
	            	MapResourceSingletonFinished = true;
	            	if (callback != null) {
						// This runs on the background thread, not the main thread.
						callback.onResultReceived(true);
	            		Log.e(TAG, "MapResourceSingleton callback Finished");
	            	}	
	            	Log.e(TAG, "MapResourceSingleton Finished");
				} else {
					// A failed or empty load ends the loading too, so a waiting screen gets its answer.
	            	MapResourceSingletonFinished = true;
	            	if (callback != null) {
						callback.onResultReceived(false);
	            	}
				}
	            
	            return mapResourcesInitialized;
				
			}}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}  
	
	    public SKToolsDownloadManager getDownloadManager() {
	        return downloadManager;
	    }
	
	    /**
	     * Only the first caller's context and application are kept; later arguments are ignored.
	     */
	    public static synchronized MapResourcesSingleton getInstance(Context c, PWFApplication PWFApp) {
	        if (instance == null) {
	            instance = new MapResourcesSingleton(c, PWFApp);
	        }
	        return instance;
	    }
	    
	    public void init(Context context) {
	     }
		 
		// Callback variable
		public DownloadMapsActivity.CallbackMapRes callback;
		public Handler handler;
			
		// Setter:
		public void setCallbackListenr(DownloadMapsActivity.CallbackMapRes Callback) {
			callback = Callback;
		    }	
		    
		    
    /**
     * This method initializes the map resources and returns true if the operation was successful and false otherwise
     */
	 private boolean initializeMapResources() {

		   mapsDAO = ResourcesDAOHandler.getInstance(recievedContext).getMapsDAO();

				
	        // Resources are reloaded only when nothing is cached yet or an update was requested.
	        // Otherwise the cached map is reused and active downloads are not re-read.
	        if (allMapResources == null
	        		|| appContext.getAppPrefs().getBooleanPreference(MAP_RESOURCES_UPDATE_NEEDED)) {
        		// map resources will be inserted
	        	
	        	if (appContext.getAppPrefs().getBooleanPreference(MAP_RESOURCES_UPDATE_NEEDED)) {
	        		// delete all the map resources 
	        		mapsDAO.deleteMaps();
	        	}
	
	        	// initialize the map from the map resources available in the dao; might be empty if there are no records
	        	allMapResources = mapsDAO.getAvailableMapsForACertainType(null);
	        	
	        	// With the update flag still set, the server list is always fetched, even though
	        	// the DAO read above succeeded.
	        	if (allMapResources == null
	        			|| appContext.getAppPrefs().getBooleanPreference(MAP_RESOURCES_UPDATE_NEEDED)) {
			    	 List<MapDownloadResource> mapResources = new ArrayList<MapDownloadResource>();
			    	 Map<String, String> mapsItemCodesWithUniqueParents = new HashMap<String, String>();
			    	 Map<String, String> regionItemCodesWithUniqueParents = new HashMap<String, String>();
			    	 
			    	 // I/O and SDK initialization failures are only printed. allMapResources then
			    	 // keeps the DAO result, which may be empty, and the method returns false.
			    	 try {
							// get maps JSON path
							String mapsJSONPath = SKPackageManager.getInstance().getMapsJSONPathForCurrentVersion();
							URL url = new URL(mapsJSONPath);
							HttpURLConnection con = (HttpURLConnection) url.openConnection();
							MapDataParser mMapDataParser = new MapDataParser();
							
							try (InputStream in = con.getInputStream()) {
								mMapDataParser.parseMapJsonData(mapResources, mapsItemCodesWithUniqueParents, 
					    			regionItemCodesWithUniqueParents, in);
							} finally {
								con.disconnect();
							}
							
							// insert the map resources in the database
					    	mapsDAO.insertMaps(mapResources, mapsItemCodesWithUniqueParents, 
					    			regionItemCodesWithUniqueParents, recievedContext);
					    	// The map is re-read from the DAO so that it matches the rows actually
					    	// stored.
					    	allMapResources = mapsDAO.getAvailableMapsForACertainType(null);
					    	
						} catch (IOException e) {
							e.printStackTrace();
						} catch (SKMapsInitializationException e) {
							e.printStackTrace();
						}
	        	}
	
	        	// check what is downloading at this time
	        	if (appContext.getAppPrefs().getBooleanPreference(MAP_RESOURCES_UPDATE_NEEDED)) {
		    		// After a requested update, the stored maps were deleted, so no earlier
		    		// download is carried over.
		    		activeDownloads = new ArrayList<DownloadResource>();
		    	}else{
		        // get all the currently active downloads
		    		activeDownloads = getActiveMapDownloads();
		    		// Only the head of the queue is checked. Its state is changed from downloading to paused and
		    		// stored, before anything can resume it.
		    		if (!activeDownloads.isEmpty()) {
		    			if (activeDownloads.get(0).getDownloadState() == SKToolsDownloadItem.DOWNLOADING) {
					    	Log.e(TAG, "pause downloadsmapsactivity " + activeDownloads.get(0).toString());
		    				activeDownloads.get(0).setDownloadState(SKToolsDownloadItem.PAUSED);
		    				mapsDAO.updateMapResource((MapDownloadResource) activeDownloads.get(0));
		    			}
		    		}
		    	}
	        }
	        // False for both a null and an empty resource map; the caller then builds no lists.
	        return allMapResources != null && allMapResources.size() > 0;
	        
	     }
	 
	 /**
 	 * Populates all children (including grandchildren etc.) of the provided resource
 	 * 
 	 * @param mapResource
 	 */
 	private void populateWithChildMaps(ListItem mapResource) {
 		// The root item has no resource, so the empty code is passed to select the top-level
 		// entries. Recursion depth equals the depth of the resource tree.
 		String resourceCode = mapResource.downloadResource == null ? "" : mapResource.downloadResource.getCode();
 		List<ListItem> children = getChildrenOf(resourceCode);
        	
		// Each child list is sorted in ListItem's natural order before recursion, so every level
		// of the tree is ordered.
		Collections.sort(children);
		
		for (ListItem listItem : children) {
			listItem.parent = mapResource;
			populateWithChildMaps(listItem);
		}
        // The children are attached only after the whole subtree is built.
        mapResource.children = children;
    }
 	
 	/**
 	 * This method builds the resource codes map and the name map; each maps a resource
 	 * code (or name) to its list item
 	 */
 	private void buildCodesMap() {
 	for (ListItem listItem : currentListItems) {
		 // Names act as the dedupe key: only the first item with a name, in sorted order, enters
		 // both maps. A later item with the same name gets no code entry either.
		 if (engSkobblerPackageMap.get(listItem.name) == null) {
		 	engSkobblerPackageMap.put(listItem.name, listItem);
		 	// Every item here came from getChildrenOf, so downloadResource is set.
		 	codesMap.put(listItem.downloadResource.getCode(), listItem);
		 }	
 	}
 		
 	}
 	
 	
 	
     /**
      * @return the list of currently active downloads
      */
     private List<DownloadResource> getActiveMapDownloads() {
     	List<DownloadResource> activeDownloads = new ArrayList<DownloadResource>();
     	
     	Gson gson = new Gson();
     	// The queue preference is read as a JSON array of resource codes. If it is absent, the
     	// result is an empty list.
     	String[] activeDownloadsResourceCodeArray = gson.fromJson(appContext.getAppPrefs().getStringPreference("downloadQueue"), 
     			String[].class);;
     	
     	if (activeDownloadsResourceCodeArray == null) {
     		return activeDownloads;
     	}
     	
         for (String resourceCode : activeDownloadsResourceCodeArray) {
         	// A code that is not in allMapResources is left out, so the list holds no null entry.
         	DownloadResource mMapDownloadResource = allMapResources.get(resourceCode);
         	if (mMapDownloadResource != null)
         		activeDownloads.add(mMapDownloadResource);
         }
         
         return activeDownloads;
     }
	
	/**
	 * Returns a {@link List} of {@link ListItem} that are the children of the parent identified
	 * by the provided parentResourceCode; this method will return a list of continents if the 
	 * parentResourceCode is empty
	 * 
	 * @param parentResourceCode
	 */
	private List<ListItem> getChildrenOf(String parentResourceCode) {
		List<ListItem> mapResourcesFinal = new ArrayList<ListItem>();
		for (MapDownloadResource resource : allMapResources.values()) {
			if (resource.getParentCode().equals(parentResourceCode)) {
	        	ListItem listItem = new ListItem();
	        	listItem.name = resource.getName();
	        	listItem.downloadResource = resource;
	        	mapResourcesFinal.add(listItem);
	        }
	     }
		
		return mapResourcesFinal;
	}		
    
    @Override
	public void onDownloadProgress(SKToolsDownloadItem currentDownloadItem) {
		// Download events are dropped while no listener is registered.
		if (listener != null) {
			listener.onDownloadProgress(currentDownloadItem);
		}
	}

	@Override
	public void onDownloadCancelled(String currentDownloadItemCode) {
		if (listener != null) {
			listener.onDownloadCancelled(currentDownloadItemCode);
		}
	}

	@Override
	public void onDownloadPaused(SKToolsDownloadItem currentDownloadItem) {
		if (listener != null) {
			listener.onDownloadPaused(currentDownloadItem);
		}
	}

	@Override
	public void onInternetConnectionFailed(SKToolsDownloadItem currentDownloadItem, boolean responseReceivedFromServer) {
		if (listener != null) {
			listener.onInternetConnectionFailed(currentDownloadItem, responseReceivedFromServer);
		}
	}

	@Override
	public void onAllDownloadsCancelled() {
		if (listener != null) {
			listener.onAllDownloadsCancelled();
		}
	}

	@Override
	public void onNotEnoughMemoryOnCurrentStorage(SKToolsDownloadItem currentDownloadItem) {
		if (listener != null) {
			listener.onNotEnoughMemoryOnCurrentStorage(currentDownloadItem);
		}
	}

	@Override
	public void onInstallStarted(SKToolsDownloadItem currentInstallingItem) {
		if (listener != null) {
			listener.onInstallStarted(currentInstallingItem);
		}
	}

	@Override
	public void onInstallFinished(SKToolsDownloadItem currentInstallingItem) {
		if (listener != null) {
			listener.onInstallFinished(currentInstallingItem);
		}
	}

    public void setDownloadMapListener(SKToolsDownloadListener lisetner) {
        this.listener = lisetner;
    }


}
