/*
 * Holds the ad network's settings and the shared TTAdNative, and keeps pools of preloaded
 * interstitial and rewarded video wrappers for the game's calls. init must succeed first, because
 * every wrapper calls adNative as it is built. cacheAds builds the configured number of each
 * wrapper. Each wrapper reports back through the Loaded or Failed methods, which put it in a
 * loaded or failed list. The ready checks retry the failed wrappers, and the show methods take the
 * oldest loaded one, which loads itself again after closing and so rejoins the pool. One banner is
 * kept, and each showBanner replaces it.
 */
package com.mellero.unity.ads.csj;

import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.mellero.unity.ads.AdsManager;
import com.mellero.unity.ads.AdsSetting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CSJInstance implements AdsSetting.IAdInstance {
    /**
     * Created on the first getInstance call and kept from then on; every wrapper reaches the
     * shared state through it.
     */
    private static CSJInstance instance=null;
    public static CSJInstance getInstance(){
        if(instance==null){
            instance=new CSJInstance();
        }
        return instance;
    }
    CSJInstance(){}

    private String appId;
    private String appName;
    private String splashId;
    private String bannerId,bannerFactor;
    private String interstitialId,interstitialFactor;
    private String videoId;

    private int srcOrientation;
    private boolean isScreenOrientationChanged;

    private int cachedInterstitials;
    private int cachedVideos;

    public TTAdNative adNative;
    @Override
    public boolean init(String config) {
        try{
            // Every key read below is required: a missing key or a wrong type throws a
            // JSONException, which is caught below, and init returns false.
            JSONObject jsonObject=new JSONObject(config);
            appId=jsonObject.getString("appId");
            appName=jsonObject.getString("appName");
            interstitialId=jsonObject.getString("interstitial");
            splashId=jsonObject.getString("splashId");
            videoId=jsonObject.getString("videoId");
            bannerId=jsonObject.getString("banner");

            // Each count is set to zero before the reads that can throw, so a parse that fails at
            // a later read leaves that count at 0, and cacheAds builds no wrappers of that kind.
            cachedInterstitials=0;
            interstitialFactor=jsonObject.getString("interstitial_factor");
            bannerFactor=jsonObject.getString("banner_factor");
            cachedInterstitials=jsonObject.getInt("cachedInterstitials");
            cachedVideos=0;
            cachedVideos = jsonObject.getInt("cachedVideos");
            // With an empty appId the SDK is not started, adNative stays unset and init returns
            // false.
            if(!TextUtils.isEmpty(appId)){
                TTAdSdk.init(AdsManager.unityActivity,
                        new TTAdConfig.Builder()
                                .appId(appId)
                                .appName(appName)
                                .useTextureView(false)
                                .allowShowNotify(true)
                                .allowShowPageWhenScreenLock(true)
                                .directDownloadNetworkType(4,5)
                                .supportMultiProcess(false)
                                .build());
                adNative = TTAdSdk.getAdManager().createAdNative(AdsManager.unityActivity);
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void initSplash() {
        Log.d("CSJ","init splash");
        if(TextUtils.isEmpty(splashId)){
            // With no splash unit configured, the game is told at once that the splash is over.
            AdsManager.adsHandler.handleAction("SplashComplete");
        }else{
            loadSplash();
        }
    }
    private void loadSplash(){
        new CSJSplash(splashId);
    }

    private List<CSJInterstitial> loadedInterstitials=new ArrayList<>();
    private List<CSJInterstitial> failedInterstitials=new ArrayList<>();
    public void onInterstitialLoaded(CSJInterstitial interstitial){
        loadedInterstitials.add(interstitial);
    }
    public void onInterstitialFailed(CSJInterstitial interstitial){
        failedInterstitials.add(interstitial);
    }
    @Override
    public void cacheAds() {
        if(!TextUtils.isEmpty(interstitialId)){
            // interstitial_factor is a width:height string such as "2:3"; CSJInterstitial turns
            // the two numbers into an aspect factor.
            String[] items=TextUtils.split(interstitialFactor,":");
            int w=Integer.valueOf(items[0]);
            int h=Integer.valueOf(items[1]);
            for(int i=0;i<cachedInterstitials;++i){
                new CSJInterstitial(interstitialId,w,h);
            }
        }
        if(!TextUtils.isEmpty(videoId)){
            for(int i=0;i<cachedVideos;++i){
                new CSJRewardedVideo(videoId);
            }
        }
    }
    @Override
    public boolean isInterstitialReady() {
        // The failed list is copied and cleared before the retries start, so a retry that reports
        // failure again adds itself to the emptied list and not to the list being walked. The
        // result counts only ads that have already loaded; the retries finish later.
        List<CSJInterstitial> tmplist=new ArrayList<>();
        for(CSJInterstitial i:failedInterstitials){
            tmplist.add(i);
        }
        failedInterstitials.clear();
        for(CSJInterstitial i:tmplist){
            i.reload();
        }
        return loadedInterstitials.size()>0;
    }

    @Override
    public void showInterstitial() {
        if(loadedInterstitials.size()>0){
            CSJInterstitial interstitial=loadedInterstitials.get(0);
            // Taking it out of the list keeps a showing ad out of the pool. It rejoins when its
            // close starts a new load that succeeds.
            loadedInterstitials.remove(0);
            interstitial.show();
        }
    }

    private List<CSJRewardedVideo> failedRewardedVideos=new ArrayList<>();
    private List<CSJRewardedVideo> loadedRewardedVideos=new ArrayList<>();
    public void onRewardedVideoFailed(CSJRewardedVideo rewardedVideo){
        failedRewardedVideos.add(rewardedVideo);
    }
    /**
     * Called once the video is cached, not merely loaded, so a ready video can play at once.
     */
    public void onRewardedVideoLoaded(CSJRewardedVideo rewardedVideo){
        loadedRewardedVideos.add(rewardedVideo);
    }
    @Override
    public boolean isVideoReady() {
        // Failed videos are retried by the same copy-then-clear rule as isInterstitialReady.
        List<CSJRewardedVideo> tmplist=new ArrayList<>();
        for(CSJRewardedVideo video:failedRewardedVideos){
            tmplist.add(video);
        }
        failedRewardedVideos.clear();
        for(CSJRewardedVideo video:tmplist){
            video.reload();
        }
        return loadedRewardedVideos.size()>0;
    }

    @Override
    public void showVideo() {
        if(loadedRewardedVideos.size()>0){
            CSJRewardedVideo rewardedVideo=loadedRewardedVideos.get(0);
            loadedRewardedVideos.remove(0);
            rewardedVideo.show();
        }
    }

    private CSJBanner banner;
    @Override
    public void showBanner(int position, float relWidth) {
        // Each call builds a new banner that loads at once. A banner shown before is taken away
        // first, on the UI thread as removeBanner does, so the hide, remove and position calls
        // reach the only one.
        final CSJBanner shown=banner;
        if(shown!=null){
            AdsManager.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shown.remove();
                }
            });
        }
        banner=new CSJBanner(bannerId,bannerFactor,position,relWidth);
    }

    @Override
    public void hideBanner(boolean hide) {
        if(banner!=null){
            banner.hideBanner(hide);
        }
    }

    @Override
    public void removeBanner() {
        if(banner!=null){
            // Unlike the removal in showBanner, this one runs on the calling thread.
            banner.remove();
            banner=null;
        }
    }

    @Override
    public void setBannerPosition(int position) {
        if(banner!=null){
            banner.setPosition(position);
        }
    }
}
