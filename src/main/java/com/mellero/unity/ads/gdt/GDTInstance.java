/*
 * Holds the ad ids read from a JSON config and pools of preloaded interstitial and rewarded video
 * ads. init must run before cacheAds, which builds the configured number of ad objects; these
 * report back through the onInterstitial and onVideo callbacks into the loaded or failed lists.
 * The readiness checks retry each failed ad and answer from the loaded lists, and the show methods
 * take the oldest loaded ad out of its list. Splash and banner calls are handed to GDTSplash and
 * to the single current GDTBanner.
 */
package com.mellero.unity.ads.gdt;

import android.text.TextUtils;
import android.util.Log;

import com.mellero.unity.ads.AdsManager;
import com.mellero.unity.ads.AdsSetting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GDTInstance implements AdsSetting.IAdInstance {
    public String appId;
    private String videoId;
    private String splashId;
    private String bannerId;
    private String interstitialId;
    private int cachedVideos;
    private int cachedInterstitials;
    /**
     * Loaded lists hold ads ready to show, in load order; failed lists hold ads waiting for a
     * retry, which happens only inside the readiness checks.
     */
    private List<GDTInterstitialAd> loadedInterstitials = new ArrayList<>();
    private List<GDTInterstitialAd> failedInterstitials = new ArrayList<>();
    private List<GDTRewardVideo> loadedVideos = new ArrayList<>();
    private List<GDTRewardVideo> failedVideos = new ArrayList<>();
    private GDTBanner bannerAd;

    private static GDTInstance instance = null;
    public static GDTInstance getInstance() {
        if (instance == null) {
            instance = new GDTInstance();
        }
        return  instance;
    }

    GDTInstance() {
    }

    @Override
    public boolean init(String config) {
        try {
            // Returns true only when every listed key is present with the right type. A missing
            // key or a non-integer count throws and returns false, leaving set the fields assigned
            // before that key; for example, a config lacking cachedVideos stops after
            // cachedInterstitials is assigned.
            JSONObject json = new JSONObject(config);
            appId = json.getString("appId");
            interstitialId = json.getString("unifiedInterstitial");
            videoId = json.getString("videoId");
            bannerId = json.getString("unifiedBannerId");
            cachedVideos = 1;
            cachedInterstitials = 1;
            splashId = json.getString("splashId");
            cachedInterstitials = json.getInt("cachedInterstitials");
            cachedVideos = json.getInt("cachedVideos");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void cacheAds() {
        // Each constructed ad starts loading by itself and registers through the callbacks, so no
        // reference is kept here. A count of zero or less creates nothing, and an empty or unset
        // id skips that kind.
        if (!TextUtils.isEmpty(interstitialId)) {
            for (int i = 0; i < cachedInterstitials; i++) {
                new GDTInterstitialAd(interstitialId);
            }
        }
        if (!TextUtils.isEmpty(videoId)) {
            for (int i = 0; i < cachedVideos; i++) {
                new GDTRewardVideo(videoId);
            }
        }
    }

    @Override
    public void initSplash() {
        Log.d("GDT", "init splash");
        // Without a splash id the game is told at once that the splash is complete; otherwise
        // GDTSplash sends the same action after its ad fails or is dismissed.
        if (TextUtils.isEmpty(splashId)) {
            Log.d("GDT", "splash id is empty");
            AdsManager.adsHandler.handleAction("SplashComplete");
        } else {
            loadSplash();
        }
    }

    public void onInterstitialLoaded(GDTInterstitialAd ad) {
        loadedInterstitials.add(ad);
    }

    public void onInterstitialFailed(GDTInterstitialAd ad) {
        failedInterstitials.add(ad);
    }

    public void onVideoLoaded(GDTRewardVideo ad) {
        loadedVideos.add(ad);
    }

    public void onVideoFailed(GDTRewardVideo ad) {
        failedVideos.add(ad);
    }

    private void loadSplash() {
        Log.d("GDT", "load splash");
        new GDTSplash(splashId);
    }

    @Override
    public boolean isInterstitialReady() {
        Log.d("GDT", "isInterstitial Ready");
        // The failed ads are copied and the list cleared before reloading, so an ad that fails
        // again is re-added to the emptied list and a failure callback during the loop never
        // changes the list being iterated.
        List<GDTInterstitialAd> tmp = new ArrayList<>();
        for (GDTInterstitialAd ad: failedInterstitials) {
            tmp.add(ad);
        }
        failedInterstitials.clear();
        for (GDTInterstitialAd ad: tmp) {
            ad.reload();
        }
        Log.d("GDT", "loaded interstitial count " + loadedInterstitials.size());
        return loadedInterstitials.size() > 0;
    }

    @Override
    public void showInterstitial() {
        Log.d("GDT", "show Interstitial " + loadedInterstitials.size());
        // The oldest loaded ad is taken out before showing, so it cannot be shown twice; it can
        // come back through onInterstitialLoaded if its reload on close succeeds.
        if (loadedInterstitials.size() > 0) {
            GDTInterstitialAd ad = loadedInterstitials.get(0);
            loadedInterstitials.remove(0);
            ad.show();
        }
    }

    @Override
    public boolean isVideoReady() {
        List<GDTRewardVideo> tmp = new ArrayList<>();
        for (GDTRewardVideo ad: failedVideos) {
            tmp.add(ad);
        }
        failedVideos.clear();
        for (GDTRewardVideo ad: tmp) {
            ad.reload();
        }
        return loadedVideos.size() > 0;
    }

    @Override
    public void showVideo() {
        if (loadedVideos.size() > 0) {
            GDTRewardVideo ad = loadedVideos.get(0);
            loadedVideos.remove(0);
            ad.show();
        }
    }

    @Override
    public void showBanner(final int position, final float widthPercent) {
        // The new banner replaces bannerAd, once any banner shown before is removed, and builds its
        // views asynchronously on the UI thread.
        removeBanner();
        bannerAd = new GDTBanner(bannerId, position, widthPercent);
    }

    @Override
    public void hideBanner(boolean hide) {
        if (bannerAd != null) {
            bannerAd.hide(hide);
        }
    }

    @Override
    public void removeBanner() {
        if (bannerAd != null) {
            bannerAd.remove();
            bannerAd = null;
        }
    }

    @Override
    public void setBannerPosition(int position) {
        if (bannerAd != null) {
            bannerAd.setPosition(position);
        }
    }
}
