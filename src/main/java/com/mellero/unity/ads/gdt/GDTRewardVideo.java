/*
 * Wraps one rewarded video ad that starts loading when built. It joins GDTInstance's loaded list
 * on success and its failed list on error, and it loads again after being closed.
 */
package com.mellero.unity.ads.gdt;

import android.text.TextUtils;
import android.util.Log;

import com.mellero.unity.ads.AdsManager;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

public class GDTRewardVideo implements RewardVideoADListener {
    private RewardVideoAD ad;

    public GDTRewardVideo(String posId) {
        Log.d("GDT", "cache video");
        // An empty posId leaves the ad unset and starts no load.
        if (!TextUtils.isEmpty(posId)) {
            ad = new RewardVideoAD(AdsManager.unityActivity, GDTInstance.getInstance().appId, posId, this);
            ad.loadAD();
        }
    }

    public void destroy() {

    }

    public void show() {
        ad.showAD();
    }

    public void reload() {
        ad.loadAD();
    }

    @Override
    public void onADLoad() {
        // Added to the loaded list before the game is notified.
        GDTInstance.getInstance().onVideoLoaded(this);
        AdsManager.adsHandler.onAdLoaded("RewardedVideo");
    }

    @Override
    public void onVideoCached() {

    }

    @Override
    public void onADShow() {
        AdsManager.adsHandler.handleAction("VideoShow");
    }

    @Override
    public void onADExpose() {

    }

    @Override
    public void onReward() {
        AdsManager.adsHandler.handleAction("Reward");
    }

    @Override
    public void onADClick() {

    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onADClose() {
        // The game receives VideoClosed before the next load starts; a Reward action, if any,
        // arrives separately through onReward.
        AdsManager.adsHandler.handleAction("VideoClosed");
        reload();
    }

    @Override
    public void onError(AdError adError) {
        // The error is reported, then the ad is queued for the retry done by
        // GDTInstance.isVideoReady.
        AdsManager.adsHandler.handleError("Video " + adError.getErrorMsg());
        GDTInstance.getInstance().onVideoFailed(this);
    }
}
