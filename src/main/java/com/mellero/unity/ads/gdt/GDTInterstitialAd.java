/*
 * Wraps one unified interstitial ad that loads itself and reports to GDTInstance and
 * AdsManager.adsHandler. A received ad joins the loaded list and a failed one joins the failed
 * list. show pops the ad up on the UI thread, and closing it starts a new load, so the same object
 * can return to the loaded list.
 */
package com.mellero.unity.ads.gdt;

import android.text.TextUtils;
import android.util.Log;

import com.mellero.unity.ads.AdsManager;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.util.AdError;

public class GDTInterstitialAd implements UnifiedInterstitialADListener, UnifiedInterstitialMediaListener {
    private UnifiedInterstitialAD ad;
    private int state;

    public GDTInterstitialAd(String posId) {
        Log.d("GDT", "cache interstitial " + posId);
        // With an empty posId no ad object is created and nothing loads.
        if (!TextUtils.isEmpty(posId)) {
            ad = new UnifiedInterstitialAD(AdsManager.unityActivity, GDTInstance.getInstance().appId, posId, this);
            setVideoOption();
            ad.loadAD();
        }
    }

    public void destroy() {
        ad.destroy();
    }

    private void setVideoOption() {
        VideoOption.Builder videoBuilder = new VideoOption.Builder();
        videoBuilder.setAutoPlayMuted(true).setAutoPlayPolicy(0);
        VideoOption option = videoBuilder.build();
        ad.setVideoOption(option);
        ad.setVideoPlayPolicy(1);
    }

    public void reload() {
        // The video options are applied again before each new load.
        setVideoOption();
        ad.loadAD();
    }

    public void show() {
        // Posted to the UI thread, since showing the popup is a view operation.
        AdsManager.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ad.showAsPopupWindow();
            }
        });
    }

    @Override
    public void onADReceive() {
        if (ad.getAdPatternType() == 2) {
            ad.setMediaListener(this);
        }
        // The ad joins the loaded list before the handler is told, so a readiness check made from
        // that notification already counts it.
        GDTInstance.getInstance().onInterstitialLoaded(this);
        AdsManager.adsHandler.onAdLoaded("Interstitial");
    }

    @Override
    public void onVideoCached() {

    }

    @Override
    public void onNoAD(AdError adError) {
        // The failed ad is retried the next time GDTInstance checks interstitial readiness.
        AdsManager.adsHandler.handleError("Interstitial " + adError.getErrorMsg());
        GDTInstance.getInstance().onInterstitialFailed(this);
    }

    @Override
    public void onADExposure() {

    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onADClosed() {
        // The reload starts before the game hears InterstitialClosed, and its result comes back
        // through onADReceive or onNoAD.
        reload();
        AdsManager.adsHandler.handleAction("InterstitialClosed");
    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onADOpened() {
        AdsManager.adsHandler.handleAction("InterstitialShow");
    }

    @Override
    public void onVideoInit() {

    }

    @Override
    public void onVideoLoading() {

    }

    @Override
    public void onVideoReady(long l) {

    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onVideoError(AdError adError) {

    }

    @Override
    public void onVideoPageOpen() {

    }

    @Override
    public void onVideoPageClose() {

    }
}
