/*
 * Connects a game activity to an ad backend and reports ad events back to the game. init counts
 * launches, reads a saved config from private storage, requests a fresh config over HTTP and
 * covers the screen with a translucent loading overlay. A saved config is used at once; a fetched
 * config is written to storage when valid, but replaces the active setting only when no saved file
 * was read. Ad calls go to the active setting only once it is valid. Events flow through
 * AdsHandler, which maps action strings to IAdsClient callbacks on the looper of init's thread,
 * and the static helpers rely on the activity stored by init.
 */
package com.mellero.unity.ads;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mellero.unity.ads.gdt.GDTPermissionFragment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class AdsManager {
    private static final String TAG = "AdsUnity";
    /**
     * Set by init; AdsHandler reads it to remove the overlay on "SplashComplete".
     */
    public static AdsManager instance = null;
    public static AdsHandler adsHandler;
    public static Activity unityActivity;
    private IAdsClient client;

    // Written on the config fetch's worker thread and read on the game's; an empty, invalid
    // setting stands until a config is read, so the ad calls below do nothing before then.
    private volatile AdsSetting adsSetting = new AdsSetting();

    /**
     * Appended to every config request URL.
     */
    private final String SDK_VERSION = "&sdk=1.0.0";

    /**
     * Holds the overlay while it is shown and is null otherwise; created and removed only inside
     * runOnUiThread.
     */
    private FrameLayout loadingContainer;

    /**
     * Makes init run once; later calls return without counting a launch or fetching again.
     */
    private boolean inited;
    /**
     * Set once the saved config file has been read; it decides whether a fetched config is applied
     * now or only saved for the next launch.
     */
    private boolean useLocal;

    /**
     * Launch count, raised by one in each init and kept in shared preferences.
     */
    public static int playedCount;
    private final static String CONFIG_FILE = "adsConfig.txt";

    /**
     * Default config endpoint; the query parameters are appended straight after it.
     */
    private String serverUrl = "https://ads.example/ads/?";
    private static IScreenOrientationChanged orientationChangedCallback;

    /**
     * The callback is kept in a static field, so a second call within the delay replaces the
     * callback that the first pending run will invoke. The callback fires on the UI thread after a
     * fixed one-second wait, not on a signal that the orientation really changed, and new
     * Handler() needs a looper on the calling thread.
     */
    public static void requestScreenOrientation(int orientation, final IScreenOrientationChanged callback){
        orientationChangedCallback = callback;
        unityActivity.setRequestedOrientation(orientation);
        Log.d(TAG,"change orientation " + System.currentTimeMillis());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, " orientation changed " + System.currentTimeMillis());
                unityActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        orientationChangedCallback.onOrientationChanged();
                    }
                });
            }
        },1000);
    }

    public void init(final Activity activity, final IAdsClient client, boolean testMode, int orientation,String configServerUrl) {
        // A null or empty URL keeps the default endpoint.
        if(!TextUtils.isEmpty(configServerUrl))
            serverUrl = configServerUrl;
        init(activity,client,testMode,orientation);
    }

    public void init(final Activity activity, final IAdsClient client, boolean testMode, int orientation) {
        if (this.inited)
            return;

        this.inited = true;
        AdsManager.instance = this;
        // The handler is bound to the calling thread's looper, so events raised on OkHttp worker
        // threads are delivered back on that thread.
        AdsManager.adsHandler =  new AdsHandler(client, Looper.myLooper());
        this.client = client;
        AdsManager.unityActivity = activity;

        SharedPreferences playCountPref = activity.getSharedPreferences("papo_ads_playcount", Context.MODE_PRIVATE);
        playedCount = playCountPref.getInt("count", 0);

        playedCount += 1;
        // commit writes synchronously; on a first launch the stored count becomes 1.
        playCountPref.edit().putInt("count", playedCount).commit();

        Log.d(TAG, "play count " + playedCount);

        useLocal = false;

        try{
            // A missing file throws here and is caught below, leaving useLocal false.
            FileInputStream  fs = activity.openFileInput(CONFIG_FILE);
            byte[] byteArray = new byte[fs.available()];
            fs.read(byteArray);
            fs.close();

            String jsonStr = new String(byteArray, Charset.forName("utf-8") );
            useLocal = true;
            adsSetting = AdsSetting.parse(jsonStr);
        }catch (Exception exp){
            exp.printStackTrace();
        }

        // The fetch is asynchronous; its result arrives on an OkHttp thread after init has
        // returned.
        loadRemoteConfig(testMode,orientation);
        showLoadingBar();

        // Only with a saved config do ads start immediately; otherwise startup waits for the fetch
        // callbacks.
        if(useLocal)
            initAds();
    }


    /**
     * An invalid setting sends "SplashComplete", so the overlay is removed and the game goes on
     * without ads.
     */
    private void initAds() {
        if (adsSetting.valid) {
            adsSetting.init();
        } else {
            AdsManager.adsHandler.handleAction("SplashComplete");
        }
    }

    private void onLoadRemoteConfigFailed(){
        // With a saved config in use, a failed fetch changes nothing; otherwise a setting is built
        // from an empty config and initialized directly, without the validity check in initAds.
        if(!useLocal) {
            adsSetting = AdsSetting.parse("");
            adsSetting.init();
        }
    }

    /**
     * Runs on an OkHttp thread. A valid config is saved even while a saved one is in use, so it
     * takes effect on the next launch. Example: first launch with no file applies and saves the
     * fetched config; the second launch uses that file at once and saves the newer fetch for the
     * third.
     */
    private void onLoadRemoteConfigSucceed(String configStr){
       Log.d(TAG,"Load Config success " + configStr);
       AdsSetting configAdsSetting = AdsSetting.parse(configStr);

       // Only a valid response replaces the stored file, so a bad response keeps the last good
       // config.
       if( configAdsSetting.valid){
           try {
               FileOutputStream fs = unityActivity.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE);
               fs.write(configStr.getBytes());
               fs.close();
           } catch (Exception e) {
               e.printStackTrace();
           }
        }

        if(!useLocal){
            adsSetting = configAdsSetting;
            initAds();
        }
    }

    private void loadRemoteConfig(boolean testMode,int orientation){
        String config = "";
        String orientationStr;

        if(testMode){
            // Test requests name an orientation: values 0 to 2, and any negative value, map to
            // portrait; 3 and above map to landscape.
            if(orientation < 3){
                orientationStr = "portrait";
            }else {
                orientationStr = "landscape";
            }

            config = "&test=true&orientation="+orientationStr;
        }

        OkHttpClient client = new OkHttpClient();

        // The random number differs for each request, so every URL is distinct.
        String url = serverUrl + PapoUtils.getPackageNameAndVersion(unityActivity) + SDK_VERSION + "&_r" + Math.random() + config;
        Log.d(TAG,"remote url " + url);
        Request request = new Request.Builder()
                .url(url)
                .build();
        Log.d(TAG,"config url " + request.url().toString());
        Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e(TAG,"load config failed " + e.getLocalizedMessage());
                onLoadRemoteConfigFailed();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // A non-success status closes the response and takes the same path as a network
                // failure; string() reads the body and closes it.
                if(response.isSuccessful()){
                    String res = response.body().string();
                    onLoadRemoteConfigSucceed(res);
                }else{
                    response.close();
                    onLoadRemoteConfigFailed();
                    return;
                }
            }
        });
    }

    /**
     * Callable from any thread; the null check makes repeated calls do nothing after the first
     * removal.
     */
    public void removeLoading() {
        Log.d(TAG, "Splash complete and remove loading");
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingContainer != null){
                    ((ViewGroup)loadingContainer.getParent()).removeView(loadingContainer);
                    loadingContainer = null;
                }
            }
        });
    }

    private void showLoadingBar() {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingContainer = new FrameLayout(unityActivity);
                FrameLayout.LayoutParams barParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                loadingContainer.setBackgroundColor(Color.BLACK);
                // Alpha 127 of 255 leaves the black layer about half transparent.
                loadingContainer.getBackground().setAlpha(127);
                // addContentView places the overlay above the activity's existing content.
                unityActivity.addContentView(loadingContainer, barParam);

                ProgressBar pbar = new ProgressBar(unityActivity);
                FrameLayout.LayoutParams pBarParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                pBarParam.gravity = Gravity.CENTER;
                loadingContainer.addView(pbar, pBarParam);
            }
        });
    }

    /**
     * Caching starts two seconds after the call and runs on the UI thread; the outer Handler needs
     * a looper on the calling thread.
     */
    public void cacheAds(){
        //defer cache
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                unityActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adsSetting.cacheAds();
                    }
                });
            }
        },2000);
    }

    /**
     * Before a config is read these calls do nothing, and the readiness checks answer false.
     */
    public boolean isInterstitialReady() {
        return adsSetting.valid && adsSetting.isInterstitialReady();
    }

    public void showInterstitial() {
        if (adsSetting.valid) {
            adsSetting.showInterstitial();
        }
    }

    public boolean isRewardVideoReady() {
        return adsSetting.valid && adsSetting.isVideoReady();
    }

    public void showRewardVideo() {
        if (adsSetting.valid) {
            adsSetting.showVideo();
        }
    }

    public void showBanner(int position, float widthRate) {
        if (adsSetting.valid) {
            adsSetting.showBanner(position, widthRate);
        }
    }

    public void removeBanner() {
        if (adsSetting.valid) {
            adsSetting.removeBanner();
        }
    }

    public void hideBanner(boolean hide) {
        if (adsSetting.valid) {
            adsSetting.hideBanner(hide);
        }
    }

    public void removeAds() {
        if (adsSetting.valid) {
            adsSetting.removeBanner();
        }
    }

    public void setBannerPosition(int position) {
        if (adsSetting.valid) {
            adsSetting.setBannerPosition(position);
        }
    }

    /**
     * Turns action messages from any thread into IAdsClient calls on its looper.
     */
    public static class AdsHandler extends Handler {
        private IAdsClient client;

        public AdsHandler(IAdsClient client, Looper loop) {
            super(loop);
            this.client = client;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bundle = msg.getData();
            String action = bundle.getString("action");

            // Actions not listed here are ignored.
            switch (action) {
                case "SplashComplete":
                    // The overlay is removed before the client hears that the splash is complete.
                    AdsManager.instance.removeLoading();
                    this.client.OnSplashComplete();
                    break;
                case "Reward":
                    this.client.OnRewarded();
                    break;
                case "VideoClosed":
                    this.client.OnRewardedClosed();
                    break;
                case "VideoShow":
                    this.client.OnRewardedShow();
                    break;
                case "InterstitialShow":
                    this.client.OnInterstitialShow();
                    break;
                case "InterstitialClosed":
                    this.client.OnInterstitialClosed();
                    break;
                case "error":
                    this.client.OnError(bundle.getString("error"));
                    break;
                case "AdLoaded":
                    this.client.OnAdLoaded( bundle.getString("type"));
                    break;
            }
        }

        /**
         * Wraps the action string in a message and queues it, so callers on any thread reach the
         * client through the handler's looper.
         */
        public void handleAction(String action) {
            Log.d(TAG, "handler handle action " + action);

            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * Same as handleAction, plus the ad type, which is handed to OnAdLoaded.
         */
        public void onAdLoaded( String adType) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("action", "AdLoaded");
            bundle.putString("type",adType);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * The error text travels in the bundle under "error" and is passed to OnError.
         */
        public void handleError(String error) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("action", "error");
            bundle.putString("error", error);
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    /**
     * Every callback runs on the looper given to AdsHandler.
     */
    public interface IAdsClient {
        void OnAdLoaded( String type);
        void OnRewarded();
        void OnRewardedClosed();
        void OnRewardedShow();
        void OnInterstitialClosed();
        void OnInterstitialShow();
        void OnSplashComplete();
        void OnError(String error);
    }

    public interface IPermissionRequestResult{
        void onPermissionResults(String[] permissions,int[] grantResults);
    }

    public interface IScreenOrientationChanged{
        void onOrientationChanged();
    }

    /**
     * Passes the permission names to GDTPermissionFragment as arguments and gives it the result
     * callback. Container id 0 adds the fragment without a view in the layout, and commit applies
     * the transaction later on the main thread, not immediately.
     */
    public static void requestPermissions(final String[] permissionNames,IPermissionRequestResult resultCallback){
        Fragment fragment = new GDTPermissionFragment(unityActivity,resultCallback);
        Bundle permissionBundle = new Bundle();
        permissionBundle.putStringArray(GDTPermissionFragment.PERMISSION_NAMES,permissionNames);
        fragment.setArguments(permissionBundle);
        FragmentTransaction fm = unityActivity.getFragmentManager().beginTransaction();
        fm.add(0,fragment);
        fm.commit();
    }

}
