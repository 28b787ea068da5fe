/*
 * Static bridge between native code and Android helper objects. initAppConfig parses the JSON
 * returned by the native getAppConfig and keeps its features bitmask; setup must run after it,
 * with the activity, to turn that bitmask into per-module flags and to create or reuse the file,
 * network, GUI, game service and store helpers. The public static methods then forward calls to
 * whichever helper exists and do nothing, or return an empty default, when it does not. The native
 * declarations carry results back, and the lifecycle methods record activityState and switch event
 * logging on and off.
 */
package com.company.ahxinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.BundleJSONConverter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.common.ConnectionResult;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AHXInterface {
    /**
     * Shared lifecycle state, rewritten by onStart, onResume, onPause, onStop and onDestroy; it
     * starts as STARTING before any of them run.
     */
    public static int activityState = AHXInterface.CODE_ACTIVITY_STARTING;
    public final static int CODE_ACTIVITY_STARTING = 0;
    public final static int CODE_ACTIVITY_RUNNING = 1;
    public final static int CODE_ACTIVITY_PAUSED = 2;
    public final static int CODE_ACTIVITY_STOPPED = 3;
    
    private static String sFileDirectory;
    private static AssetManager sAssetManager;
    private static Context sContext = null;
    /**
     * Held weakly so these static fields do not keep the activity alive; every mActivity.get()
     * call below needs setup to have run first, or mActivity is still null.
     */
    private static WeakReference<Activity> mActivity;
    public static String sPackageName;
    private static AHXObject sNative;
    public static AppEventsLogger fbLog = null;
    public static JSONObject config = null;
    
    private static NetworkObject networkObject;
    private static StoreObject storeObject;
    private static FileObject fileObject;
    private static GuiObject guiObject;
    private static GameServiceObject gsObject;
    private static Bundle _bundle;

    /**
     * Stays 0 until initAppConfig reads it, so calling setup first enables only the file helper
     * and leaves every flag false.
     */
    private static int features;
    /**
     * Debug flags, derived from features in setup and passed as the first argument to the Log
     * calls of the matching module.
     */
    private static boolean feature_DEBUG_LOG_EVENTS;
    private static boolean feature_DEBUG_NETWORK;
    private static boolean feature_DEBUG_GUI;
    private static boolean feature_DEBUG_FILE;
    private static boolean feature_DEBUG_STORE;
    private static boolean feature_DEBUG_GAME_SERVICE;

    /**
     * Feature flags, also set in setup; each decides whether that module's helper is created.
     */
    private static boolean feature_LOG_EVENTS;
    private static boolean feature_NETWORK;
    private static boolean feature_GUI;
    private static boolean feature_STORE;
    private static boolean feature_GAME_SERVICE;

    /**
     * On a JSONException the failure is only logged: if the JSON does not parse, config keeps its
     * previous value; if it parses but has no int "features", config is replaced and features
     * keeps its old value.
     */
    public static void initAppConfig () {
        Log.d(true, TAG, "initAppConfig");
        String jsonConfig = getAppConfig();
        Log.d(true, TAG, "getAppConfig:" + jsonConfig);
        
        try {
            AHXInterface.config = new JSONObject(jsonConfig);
            features = AHXInterface.config.getInt("features");
        } catch (JSONException e) {
            Log.d(true, TAG, "getAppConfig failed");
            e.printStackTrace();
        }
    }
    /**
     * Clears the bits only when all of them are set in option. Example: bitmask 0x6, option 0x7
     * gives 0x1; bitmask 0x6, option 0x4 gives 0x4 unchanged, because 0x4 & 0x6 is not 0x6.
     */
    public static int unsetBitmask(final int bitmask, final int option) {
        return (option & bitmask) == bitmask ? option & ~bitmask : option;
    }

    public static int setBitmask(final int bitmask, final int option) {
        return option | bitmask;
    }

    /**
     * True only when every bit of bitmask is present in option; with bitmask 0 it is always true.
     * Example: features 0x4402 makes DEBUG_LOG_EVENTS (0x2), FEATURE_LOG_EVENTS (0x400) and
     * FEATURE_NETWORK (0x4000) true.
     */
    public static boolean isBitmaskSet(final int bitmask, final int option) {
        return (option & bitmask) == bitmask;
    }


    /**
     * Safe to call again with a new activity: the static references are replaced, and helpers that
     * already exist are reused with setup(features) instead of being rebuilt. A helper created
     * earlier is not discarded if its feature bit is later off, so the forwarding methods can
     * still reach it.
     */
    public static void setup(Activity activity, Bundle b) {
        // Initialises the Facebook SDK before AppEventsLogger.newLogger is called further down.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        
        feature_DEBUG_LOG_EVENTS = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_LOG_EVENTS, features);
        feature_DEBUG_NETWORK = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_NETWORK, features);
        feature_DEBUG_GUI = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_GUI, features);
        feature_DEBUG_FILE = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_FILE, features);
        feature_DEBUG_STORE = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_STORE, features);
        feature_DEBUG_GAME_SERVICE = AHXInterface.isBitmaskSet(AHXCodes.DEBUG_GAME_SERVICE, features);

        feature_LOG_EVENTS = AHXInterface.isBitmaskSet(AHXCodes.FEATURE_LOG_EVENTS, features);
        feature_NETWORK = AHXInterface.isBitmaskSet(AHXCodes.FEATURE_NETWORK, features);
        feature_GUI = AHXInterface.isBitmaskSet(AHXCodes.FEATURE_GUI, features);
        feature_STORE = AHXInterface.isBitmaskSet(AHXCodes.FEATURE_STORE, features);
        feature_GAME_SERVICE = AHXInterface.isBitmaskSet(AHXCodes.FEATURE_GAME_SERVICE, features);
        
        Log.i(true, TAG, "setup");

        ApplicationInfo appInfo = activity.getApplicationContext().getApplicationInfo();
        
        mActivity = new WeakReference<Activity>(activity);
        _bundle = b;
        sContext = activity.getApplicationContext();
        fbLog = AppEventsLogger.newLogger(mActivity.get());
        sPackageName = appInfo.packageName;
        sAssetManager = sContext.getAssets();
        // A new AHXObject is built on every setup call, unlike the helpers below.
        sNative = new AHXObject(activity);
        
        // The file helper is created whatever the feature bits are, because the network helper
        // needs it as a constructor argument.
        if ((fileObject) == null) {
            fileObject = new FileObject(mActivity.get(), features);
        } else {
            fileObject.setup(features);
        }

        // A newly constructed network helper gets features through its constructor; only an
        // existing one gets setup(features).
        if (feature_NETWORK) {
            if (networkObject == null) {
                networkObject = new NetworkObject(activity, features, fileObject);
            } else {
                networkObject.setup(features);
            }
        }

        // GUI, game service and store helpers run setup(features) both right after construction
        // and when reused.
        if (feature_GUI) {
            if (guiObject == null) {
                guiObject = new GuiObject(mActivity.get());
            }
            guiObject.setup(features);
        }
        
        if (feature_GAME_SERVICE) {
            if (gsObject == null) {
                gsObject = new GameServiceObject(mActivity.get());
            }
            gsObject.setup(features);
        }
        
        if (feature_STORE) {
            if (storeObject == null) {
                storeObject = new StoreObject(mActivity.get());
            }
            storeObject.setup(features);
        }
    }
    
    
     //<editor-fold desc="ENTITIES">
    public static void setNetworkDelegate(long callback_address){
        // The callback address is an opaque long kept by the helper for later native callbacks; if
        // the network feature was off or setup has not run, the address is silently dropped, so
        // delegates must be set after setup.
        if (networkObject != null) {
            networkObject.setNetworkDelegate(callback_address);
        }
    }
    

    public static void setFileDelegate(long callback_address) {
        if (fileObject != null) {
            fileObject.setFileDelegate(callback_address) ;
        }
    }
    
    public static void setGameServiceDelegate(long callback_address) {
        if (gsObject != null) {
            gsObject.setGameServiceDelegate(callback_address) ;
        }
    }
    
    public static void setStoreDelegate(long callback_address) {
        if (storeObject != null)
            storeObject.setStoreDelegate(callback_address);
    }

    /**
     * Does nothing unless the game service feature created gsObject.
     */
    public static void signIn (boolean showUI) {
        if (gsObject != null) gsObject.signIn(showUI);
    }
    
    /**
     * Returns an empty string when there is no game service helper.
     */
    public static String getPlayerId () {
        String pId = "";
        if(gsObject != null) pId = gsObject.getPlayerId();
        Log.e(feature_DEBUG_GAME_SERVICE, TAG, "AHXI getPlayerId:" + pId + " " + pId.length());
        return pId;
    }
    
    public static String getPlayerName () {
        String pName = "";
        if(gsObject != null) pName = gsObject.getPlayerName();
        Log.e(feature_DEBUG_GAME_SERVICE, TAG, "AHXI getPlayerName:" + pName + " " + pName.length());
        return pName;
    }
    /**
     * Returns 0 when there is no game service helper.
     */
    public static int isSigned () {
        int ss = 0;
        if(gsObject != null) ss = gsObject.isSigned();
        Log.d(true, TAG, "isSigned return " + ss);
        return ss;
    }
    
    /**
     * The name is first rewritten through logEventReaplacements, e.g. "NameRated" becomes
     * "fb_mobile_rate"; fbLog exists only after setup.
     */
    public static void logEvent(final String eventName) {
        String finalString = stringByReplacingStringsFromArray(logEventReaplacements, eventName);
        Log.d(true, TAG, "logEvent final String eventName " + finalString);
        fbLog.logEvent(finalString);
    }

    public static void logEvent(final String eventName, final double valueToSum) {
        String finalString = stringByReplacingStringsFromArray(logEventReaplacements, eventName);
        Log.d(true, TAG, "logEvent final String eventName " + finalString + " " + valueToSum);
        fbLog.logEvent(finalString, valueToSum);
    }

    /**
     * parameters must be JSON object text. The replacements run over the whole text, keys and
     * values alike, e.g. {"ParameterNameLevel":5} becomes {"fb_level":5} before conversion to a
     * Bundle. If the JSON is invalid, the event is not logged at all.
     */
    public static void logEvent(final String eventName, final String parameters) {
        String tempParam = stringByReplacingStringsFromArray(logEventReaplacements, parameters);
        String finalString = stringByReplacingStringsFromArray(logEventReaplacements, eventName);

        Log.d(true, TAG, "logEvent lparameters " + tempParam);

        try {
            JSONObject jsonObj = new JSONObject(tempParam);
            Log.d(true, TAG, "logEvent final String eventName, final String parameters");
            Log.d(true, TAG, finalString + " " + jsonObj.toString(1));
            Bundle bundle = BundleJSONConverter.convertToBundle(jsonObj);
            fbLog.logEvent(finalString, bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, with valueToSum also sent; invalid JSON again drops the whole
     * event.
     */
    public static void logEvent(final String eventName, final String parameters, final double valueToSum) {
        String tempParam = stringByReplacingStringsFromArray(logEventReaplacements, parameters);
        String finalString = stringByReplacingStringsFromArray(logEventReaplacements, eventName);

        Log.d(true, TAG, "logEvent lparameters " + tempParam);

        try {
            JSONObject jsonObj = new JSONObject(tempParam);
            Log.d(true, TAG, "logEvent final String eventName, final String parameters final double valueToSum");
                Log.d(true, TAG, finalString + " " + jsonObj.toString(1));
            Bundle bundle = BundleJSONConverter.convertToBundle(jsonObj);
            fbLog.logEvent(finalString, valueToSum, bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the GUI feature created guiObject; the callback address goes to the GUI
     * helper.
     */
    public static void showDialog(String did, String title, String message, String buttonTitles, long callback_address) {
            if (guiObject != null) guiObject.showDialog(did, title, message, buttonTitles, callback_address);
    }
    
    public static void showEditDialog(String did, String title, String message, String oklButtonTitle, String cancelButtonTitle, int minChars, int maxChars, int validator, long callback_address) {
            if (guiObject != null) guiObject.showEditDialog(did, title, message, oklButtonTitle, cancelButtonTitle, minChars, maxChars, validator, callback_address);
    }
    
    public static void openUrl(String url) {
        if (guiObject != null) guiObject.openURL(url);
    }
    
    
    //</editor-fold>
    
	public static void onDestroy() {
		// The static network callback address is cleared before the helpers are destroyed, so
		// ConnectivityChangeReceiver, which skips a zero address, stops sending state changes to
		// native code.
		Log.i(true, TAG, "onDestroy");
                if (networkObject != null) {
                    NetworkObject.network_callback_address = 0;
                }
                activityState = AHXInterface.CODE_ACTIVITY_STOPPED;
                
                if (networkObject != null) networkObject.onDestroy();
                if (storeObject != null) storeObject.onDestroy();
	}

	public static void onPause() {
		Log.i(true, TAG, "onPause");
		// deactivateApp here pairs with the activateApp call in onResume.
		activityState = AHXInterface.CODE_ACTIVITY_PAUSED;
                AppEventsLogger.deactivateApp(mActivity.get());
	}

	public static void onResume() {
		Log.i(true, TAG, "onResume");
                // A resumed activity is running, whether it comes from onStart or from onPause.
                activityState = AHXInterface.CODE_ACTIVITY_RUNNING;
                // Needs config from initAppConfig with fbAppId, googleConversionLabel,
                // googleConversionId and googleConversionValue. A missing key throws at that
                // point: a missing fbAppId skips activation and the conversion report, while a
                // missing Google key skips only the report.
                try {
                    AppEventsLogger.activateApp(mActivity.get(), config.getString("fbAppId"));
                    Log.i(true, TAG, "google values " + config.getString("googleConversionLabel") + " " + config.getString("googleConversionId") + " " + config.getString("googleConversionValue"));
                    AdWordsConversionReporter.reportWithConversionId(mActivity.get(), config.getString("googleConversionId"), config.getString("googleConversionLabel"), config.getString("googleConversionValue"), true);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
	}

	/**
	 * Only logs; the bundle is not read or written.
	 */
	public static void onSaveInstanceState(Bundle bundle) {
		Log.i(true, TAG, "onSaveInstanceState");
	}

	
	public static void onStart() {
		Log.i(true, TAG, "onStart");
                // onResume later moves the state to RUNNING.
                activityState = AHXInterface.CODE_ACTIVITY_STARTING; 
                if (gsObject != null) {
                }
	}
        
	public static void onStop() {
		Log.i(true, TAG, "onStop");
                activityState = AHXInterface.CODE_ACTIVITY_STOPPED; 
        }
    

    
    
    /**
     * The url and requestId arguments reach NetworkObject.request in swapped order (requestId
     * first), so keep both signatures in step when changing either.
     */
    public static void request(String url, String requestId, String headers, String writeResponseToFile, String data, String responseInfo, int request_options)    {
        Log.i(feature_DEBUG_NETWORK, TAG, "request");
        if (networkObject != null) networkObject.request(requestId, url, headers, writeResponseToFile, data, responseInfo, request_options);
    }
    
    public static void unzipFile (String zipMessage) {
        Log.i(feature_DEBUG_FILE, TAG, "unzipFile");
        if (fileObject != null) fileObject.unzipFile(zipMessage);
    }
    
    public static void fetchProductInformation () {
        if (storeObject != null) storeObject.fetchProductInformation();
    }
    
    public static void buy (String productIdentifier) {
        if (storeObject != null) storeObject.buy(productIdentifier);
    }
    
    /**
     * Returns false without a file helper, which only happens before setup.
     */
    public static boolean deleteFile(String name) {
        Log.i(feature_DEBUG_FILE, TAG, "deleteFile");
        if (fileObject != null) return fileObject.deleteFile(name);
        return false;
    }
    
    /**
     * Returns an empty string when there is no file helper.
     */
    public static String getWritablePath () {
        Log.i(feature_DEBUG_FILE, TAG, "getWritablePath");
        if (fileObject != null) return fileObject.getWritablePath();
        return "";
    }
    
    /**
     * Uses the application context of the activity from setup and returns true only for
     * PERMISSION_GRANTED.
     */
    public static boolean checkPermission ( String permission ) {
        Context context = mActivity.get().getApplicationContext();  
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
    
    /**
     * The activity given to setup must implement AHXRunOnGLThread, or the cast throws
     * ClassCastException.
     */
    public static void runOnCocosGlThread (Runnable r) {
        ((AHXRunOnGLThread) mActivity.get()).runOnGLThread(r);
    }
    
    /**
     * Applies each pair in array order with String.replace, which replaces every literal
     * occurrence, even inside longer words: "MyNameRated" becomes "Myfb_mobile_rate". Because the
     * output of one pair is fed to the next, order matters. Every row needs at least two entries.
     */
    public static String stringByReplacingStringsFromArray(final String[][] replacementArray, String string) {
	int iterationCount = replacementArray.length;
        String strOutput = string;
	for (int i = 0; i < iterationCount; i++) {
            strOutput = strOutput.replace(replacementArray[i][0], replacementArray[i][1]);
	}
        Log.i(true, TAG, "stringByReplacingStringsFromDictionary:");
        Log.i(true, TAG, strOutput);
        return strOutput;
    }
    
    
 
    /**
     * Rows are {from, to} pairs used by every logEvent overload to map short event and parameter
     * names to Facebook app event names.
     */
    private static final String[][] logEventReaplacements ={
        {"NameAchievedLevel", "fb_mobile_level_achieved"} ,
        {"NameAddedPaymentInfo", "fb_mobile_add_payment_info"} ,
        {"NameAddedToCart", "fb_mobile_add_to_cart"} ,
        {"NameAddedToWishlist", "fb_mobile_add_to_wishlist"} ,
        {"NameCompletedRegistration", "fb_mobile_complete_registration"} ,
        {"NameCompletedTutorial", "fb_mobile_tutorial_completion"} ,
        {"NameInitiatedCheckout", "fb_mobile_initiated_checkout"} ,
        {"NameRated", "fb_mobile_rate"} ,
        {"NameSearched", "fb_mobile_search"} ,
        {"NameSpentCredits", "fb_mobile_spent_credits"} ,
        {"NameUnlockedAchievement", "fb_mobile_achievement_unlocked"} ,
        {"NameViewedContent", "fb_mobile_content_view"} ,
        {"ParameterNameContentID", "fb_content_id"} ,
        {"ParameterNameContentType", "fb_content_type"} ,
        {"ParameterNameCurrency", "fb_currency"} ,
        {"ParameterNameDescription", "fb_description"} ,
        {"ParameterNameLevel", "fb_level"} ,
        {"ParameterNameMaxRatingValue", "fb_max_rating_value"} ,
        {"ParameterNameNumItems", "fb_num_items"} ,
        {"ParameterNamePaymentInfoAvailable", "fb_payment_info_available"} ,
        {"ParameterNameRegistrationMethod", "fb_registration_method"} ,
        {"ParameterNameSearchString", "fb_search_string"} ,
        {"ParameterNameSuccess", "fb_success"},
    };

    private final static String TAG = AHXInterface.class.getSimpleName();

    //<editor-fold desc="INTERFACE CALLBACKS">
    public native static String getAppConfig();
    /**
     * Declared native; getAppConfig supplies the JSON for initAppConfig, and the on* methods send
     * results to native code with the callback address from a set*Delegate call, as
     * ConnectivityChangeReceiver does for network state.
     */
    public native static void onNetworkStateChange(int state,long callback_address);
    public native static void onNetworkRequestResponse (String requestId,int code, String headers, String data, String responseInfo, long callback_address);
    public native static void onNetworkRequestProgress (String requestId, int code, int total, long callback_address);
    public native static void onUnzipFileProgress (String zipMessage, int code, int total, long callback_address);
    public native static void onUnzipFileResponse (String zipMessage, int code, String responseInfo, long callback_address);
    public native static void onDialogButtonClick (String dialogId, int code, String input_string, long callback_address);
    public native static void onStoreResponse (String productId, int code, String data, long callback_address);
    public native static void onGameServiceResponse (String requestId, int code, String data, long callback_address);
    //</editor-fold>
    
    

    
    
    //<editor-fold desc="GAME SERVICE">

    
    public static void onConnected(Bundle bundle)
    {
        // These static forwards take the same arguments as the AHXGameService callbacks and pass
        // them to gsObject when it exists.
        if (gsObject != null) gsObject.onConnected(bundle);
    }
    
    public static void onConnectionSuspended(int cause)
    {
        if (gsObject != null) gsObject.onConnectionSuspended(cause);
    }
    
    public static void onConnectionFailed(ConnectionResult result) {
        if (gsObject != null) gsObject.onConnectionFailed(result);
    }
    
    /**
     * Every activity result goes to both helpers, game service first and then store.
     */
    public static void onActivityResult(int requestCode, int responseCode, Intent intent)    {
        if (gsObject != null) gsObject.onActivityResult(requestCode, responseCode, intent);
        if (storeObject != null)storeObject.onActivityResult(requestCode, responseCode, intent);
    }
    //</editor-fold>
    
}
