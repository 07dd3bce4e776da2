/*
 * Shows a splash ad over the game and tells the game when it is over. On the UI thread it adds a
 * full-screen container, waits through layout passes until the container is tall enough, then
 * fetches the ad into it. Either no ad or a dismissal removes the container and sends
 * SplashComplete.
 */
package com.mellero.unity.ads.gdt;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;

import com.mellero.unity.ads.AdsManager;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class GDTSplash implements SplashADListener {
    private String posId;
    private SplashAD ad;
    private FrameLayout adContainer;

    public GDTSplash(String posId) {
        this.posId = posId;
        loadAd();
    }

    private void loadAd() {
        AdsManager.unityActivity.runOnUiThread(new Runnable() {

            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public void run() {
                // The container is added at match-parent size on top of the activity's content, so
                // the splash covers the game.
                adContainer = new FrameLayout(AdsManager.unityActivity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                AdsManager.unityActivity.addContentView(adContainer, params);
                adContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                            @Override
                            public void onGlobalLayout() {
                                // The pixel height is converted to dp and rounded: 1920 px at
                                // density 3.0 gives 640 dp, which passes the check. While the
                                // height is 400 dp or less, the listener stays and waits for a
                                // later layout pass.
                                int height = (int) (adContainer.getHeight() / AdsManager.unityActivity.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
                                Log.d("GDT", "after layout height=" + height + "dp" + " orientation " + AdsManager.unityActivity.getResources().getConfiguration().orientation);
                                if (height > 400) { // 获取到高度后，移除OnGlobalLayoutListener回调
                                    adContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    initAds();
                                }
                            }
                        });
            }
        });
    }

    private void initAds() {
        // Runs from inside the layout callback, so the ad is created on the UI thread into a
        // container that already has its size.
        ad = new SplashAD(AdsManager.unityActivity, GDTInstance.getInstance().appId, posId, this);
        ad.fetchAndShowIn(adContainer);
    }

    @Override
    public void onADLoaded(long l) {

    }

    @Override
    public void onADExposure() {

    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onADTick(long l) {

    }

    @Override
    public void onNoAD(AdError adError) {
        Log.d("GDT", "SplashError " + adError.getErrorMsg());
        next();
    }

    @Override
    public void onADDismissed() {
        Log.d("GDT", "Splash dismissed");
        next();
    }

    @Override
    public void onADPresent() {

    }

    private void next() {
        Log.d("GDT", "splash complete");
        // The null check makes this run once: a second call after the container is gone neither
        // removes anything nor sends SplashComplete again.
        if (adContainer != null) {
            ViewGroup group = (ViewGroup) adContainer.getParent();
            group.removeView(adContainer);
            adContainer = null;
            finish();
        }
    }

    private void finish() {
        AdsManager.adsHandler.handleAction("SplashComplete");
    }
}
