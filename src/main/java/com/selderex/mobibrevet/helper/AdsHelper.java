package com.selderex.mobibrevet.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selderex.mobibrevet.R;
import com.selderex.mobibrevet.model.AdsInfos;
import com.selderex.mobibrevet.model.JSONAds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the splash-screen ad state for the app. The single instance is created lazily on first
 * call, with no locking.
 */
public class AdsHelper {
    //Tag for log output
    private final static String LOG_TAG = "AdsHelper";

    private static AdsHelper uniqueInstance = null;
    private JSONAds jsonAds = null; // Content of the returned JSON file.
    /**
     * -1 means no ad is selected. The default splash screen sets it to 0.
     */
    private int currentAdsIndex = -1; //Index of the splash screen being displayed
    private Bitmap currentAdsImage = null;
    private long nextAdsDisplayTime = -1; //Time of the next ads display

    /******************************/

    private AdsHelper() {
    }

    public static AdsHelper getInstance() {
        if (uniqueInstance == null) uniqueInstance = new AdsHelper();
        return uniqueInstance;
    }

    public int getCurrentAdsIndex() {
        return currentAdsIndex;
    }

    /**
     * Only valid after manageAdsSplashScreens has run; jsonAds is null until then.
     */
    public AdsInfos getCurrentAdsInfos() {
        return jsonAds.getAdsItem(currentAdsIndex);
    }

    public Bitmap getCurrentAdsImage() {
        return currentAdsImage;
    }

    public long getNextAdsDisplayTime() {
        return nextAdsDisplayTime;
    }

    public void setNextAdsDisplayTime(long nextAdsDisplayTime) {
        this.nextAdsDisplayTime = nextAdsDisplayTime;
    }

    /********************************
     * Loads the ads JSON file (from the cache or the network) and prepares the first splash screen.
     * If no JSON file is available, the default splash screen will be displayed.
     ********************************/
    public void manageAdsSplashScreens(Activity activity) {
        /* This variable will be true at the end if the JSON file has to be downloaded. */
        boolean needJSONLoad = false;
        // Cleared first so that, if nothing loads below, the default splash screen is chosen.
        jsonAds = null; //Reset

        /*******************************/
        /* Get the url from the strings defined in R (ie JSON URL) */
        String jsonUrl = activity.getString(R.string.ads_json_uri);
        /* Get the name of the file in this url */
        String jsonFileName = jsonUrl.substring(jsonUrl.lastIndexOf('/') + 1);
        /* Check if the file is in cache */
        File cacheFile = FileCache.getFileForKey(activity.getApplicationContext(), jsonFileName);

        /* Load the file from the cache if we have it*/
        if (cacheFile != null) {
            try {
                Log.d(LOG_TAG, "File for URL '" + jsonUrl + "' loaded from cache.");
                jsonAds = new JSONAds();
                //Load data from the file in cache in the jsonAds object
                InputStream jsonInputStream = activity.getApplicationContext().openFileInput(jsonFileName);
                try {
                    jsonAds.loadDataOfJSON(jsonInputStream);
                } finally {
                    jsonInputStream.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // On an IOException, jsonAds is still the object created above and not null, so the
            // lines below still run.
            Log.d(LOG_TAG, jsonAds.toString());

            /* .. and check it expiration time */
            Long jsonLastModificationDate = FileCache.getLastModificationDateForFile(activity.getApplicationContext(), jsonFileName);

            if (jsonLastModificationDate != null) {
                // cacheExpiration is in seconds. E.g. 3600 gives last modification + 3,600,000 ms.
                // The 1000L keeps the product in long.
                long jsonExpirationTime = jsonLastModificationDate + jsonAds.getCacheExpiration() * 1000L;

                /* check real local expiration time according to parameter in the JSON file */
                if (jsonAds.getExpirationDate() != null) {
                    // An absolute expiration date shortens the lifetime when it comes earlier.
                    // Whichever limit is reached first wins.
                    jsonExpirationTime = Math.min(jsonLastModificationDate + jsonAds.getCacheExpiration() * 1000L, jsonAds.getExpirationDate().getTime());
                }

                if (System.currentTimeMillis() > jsonExpirationTime) {
                    Log.d(LOG_TAG, "JSON has expired.");
                    needJSONLoad = true;
                }

            } else {
                // Without a modification date the cached copy's age is unknown, so it is treated
                // as stale.
                needJSONLoad = true;
            }
        } else {
            needJSONLoad = true;
        }

        /* Download if the network is available */
        if (needJSONLoad && AndroidUtils.isNetworkAvailable(activity)) {
            //Load string content of the JSON file JSON
            String jsonContent = FileDownloader.downloadTextFileAsString(activity.getApplicationContext(), jsonUrl, false);

            //Only if the JSON file can be downloaded.
            if (jsonContent != null) {
                //Now load the JSON file from string
                jsonAds = new JSONAds();
                jsonAds.loadDataOfJSON(jsonContent);
                //Files still in use should not be deleted!
                List<String> excludedFiles = new ArrayList<String>();
                excludedFiles.add(jsonFileName); //Exclude the JSON file from the cache

                //Keep all splash screen images in the cache
                for (AdsInfos adsInfos : jsonAds.getAds()) {
                    /////Only if images are not in resources, hence on the server
                    if (!adsInfos.isImageFromResources()) {
                        //Get the filename in the url
                        String cacheFileName = adsInfos.getImageCacheFileName();
                        //Add the ad-image file in the excluded list for deletion reset
                        if (!excludedFiles.contains(cacheFileName)) excludedFiles.add(cacheFileName);
                    }
                }
                //Delete all file in the cache except files in the excluded list
                FileCache.resetFileCacheExcludingFiles(activity.getApplicationContext(), excludedFiles);

                Log.d(LOG_TAG, jsonAds.toString());
            }
        }

        /* If JSON has been downloaded or the file exists on local disk, prepare the first splash screen else display default splash screen */
        boolean useDefaultSplashScreen = true;
        // A cacheExpiration of 0 or less turns custom splash screens off and forces the default.
        if (jsonAds != null && jsonAds.getCacheExpiration() > 0) {
            //Call the first splash screen
            useDefaultSplashScreen = prepareAdsSplashScreen(activity, 0);
        }

        //Called if not able to load custom splash screens due to technical problems (JSON cannot not be obtained, images to ads not downloaded...)
        if (useDefaultSplashScreen) prepareDefaultAdsSplashScreen(activity);
    }

    /* Define which splash screen display */
    public boolean prepareAdsSplashScreen(Activity activity, int adsIndex) {
        boolean useDefaultSplashScreen = false;
        // Reset first so that a failed load never leaves the previous ad's image or index behind.
        currentAdsImage = null;
        currentAdsIndex = -1;
        if (adsIndex >= 0 && adsIndex < jsonAds.getAds().size()) {
            currentAdsIndex = adsIndex;

            AdsInfos adsSplashInfos = jsonAds.getAdsItem(adsIndex);
            //Screen size used for scaling
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int scaleWidth = metrics.widthPixels;
            int scaleHeight = metrics.heightPixels;

            /* First splash screen loaded from resources */
            if (adsSplashInfos.isImageFromResources()) {
                Log.d(LOG_TAG, "First splash screen loaded from resources.");
                // For resource images, the image URL holds a resource id as a decimal string.
                // Anything else makes Integer.valueOf throw.
                currentAdsImage = AndroidUtils.decodeSampledBitmapFromResource(activity.getResources(), Integer.valueOf(adsSplashInfos.getImageUrl()), scaleWidth, scaleHeight);
            } else {
                //Get the filename in the url
                String imageFileName = adsSplashInfos.getImageCacheFileName();
                //Check if the file exists
                File cacheFile = FileCache.getFileForKey(activity.getApplicationContext(), imageFileName);
                if (cacheFile != null) {
                    Log.d(LOG_TAG, "First splash screen loaded from cache.");
                    currentAdsImage = AndroidUtils.decodeSampledBitmapFromCache(activity.getApplicationContext(), imageFileName, scaleWidth, scaleHeight);
                } else {
                    /* Check if the network is available before making download */
                    if (AndroidUtils.isNetworkAvailable(activity))
                        currentAdsImage = FileDownloader.downloadImageAsBitmap(activity.getApplicationContext(), adsSplashInfos.getImageUrl(), scaleWidth, scaleHeight, false);
                }
            }
        }
        if (currentAdsImage == null) useDefaultSplashScreen = true;
        return useDefaultSplashScreen;
    }

    private void prepareDefaultAdsSplashScreen(Activity activity) {
        Log.d(LOG_TAG, "Default splash screen called.");
        jsonAds = new JSONAds();
        currentAdsImage = null;
        currentAdsIndex = 0;
    }
}
