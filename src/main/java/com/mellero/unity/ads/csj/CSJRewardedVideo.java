/*
 * Wraps one pooled rewarded video. It loads as soon as it is created, joins CSJInstance's loaded
 * list only when the SDK reports the video cached, and joins the failed list on a load error. show
 * plays the stored ad on the UI thread. The interaction callbacks send VideoShow, then Reward on
 * completion and VideoClosed to the game, and closing starts a new load so the wrapper rejoins the
 * pool.
 */
package com.mellero.unity.ads.csj;

import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.mellero.unity.ads.AdsManager;

public class CSJRewardedVideo implements TTAdNative.RewardVideoAdListener,TTRewardVideoAd.RewardAdInteractionListener {
    private TTRewardVideoAd ad;
    private AdSlot adSlot;
    private static final String TAG="CSJRewardedVideo";

    public CSJRewardedVideo(String adUnit){
        // The orientation is read only here, so every reload keeps the orientation the wrapper was
        // built with.
        int orientation= AdsManager.unityActivity.getResources().getConfiguration().orientation;
        adSlot=new AdSlot.Builder()
                .setCodeId(adUnit)
                .setAdCount(1)
                .setSupportDeepLink(true)
                .setOrientation(orientation)
                .build();
        loadAd();
    }
    private void loadAd() {
        CSJInstance.getInstance().adNative.loadRewardVideoAd(adSlot,this);
    }
    public void show(){
        AdsManager.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ad.showRewardVideoAd(AdsManager.unityActivity);
            }
        });
    }
    @Override
    public void onError(int code, String msg) {
        Log.d("CSJ","failed to load video cod="+code+",msg="+msg);
        CSJInstance.getInstance().onRewardedVideoFailed(this);
    }

    public void reload() {
        loadAd();
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
        Log.d("CSJ","video loaded");
        // The ad is stored for show(), and the listener is bound now so the show, completion and
        // close callbacks reach this wrapper.
        ad=ttRewardVideoAd;
        ad.setRewardAdInteractionListener(this);
    }
    @Override
    public void onRewardVideoCached() {
        CSJInstance.getInstance().onRewardedVideoLoaded(this);
    }

    @Override
    public void onAdShow() {
        AdsManager.adsHandler.handleAction("VideoShow");
    }

    @Override
    public void onAdVideoBarClick() {

    }

    @Override
    public void onAdClose() {
        AdsManager.adsHandler.handleAction("VideoClosed");
        loadAd();
    }

    @Override
    public void onVideoComplete() {
        // The reward is sent when playback completes.
        AdsManager.adsHandler.handleAction("Reward");
    }

    @Override
    public void onVideoError() {

    }

    @Override
    public void onRewardVerify(boolean b, int i, String s) {

    }

    @Override
    public void onSkippedVideo() {

    }
}
