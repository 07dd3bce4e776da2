/*
 * Loads a full-screen splash ad and tells the game SplashComplete when it ends. The load is given
 * a timeout of 10000. An error, a timeout, a skip or the end of the ad's time each call finish,
 * which removes the full-screen container and sends SplashComplete. isFinished stops a load that
 * arrives after finish from adding its view.
 */
package com.mellero.unity.ads.csj;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.mellero.unity.ads.AdsManager;

public class CSJSplash implements TTAdNative.SplashAdListener,TTSplashAd.AdInteractionListener {
    private boolean isFinished=false;
    private FrameLayout container;
    public CSJSplash(String adUnitId){
        // The accepted image size is fixed at 1080 by 1920, whatever the screen size.
        AdSlot adSlot=new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setImageAcceptedSize(1080,1920)
                .setAdCount(1)
                .setSupportDeepLink(true)
                .build();
        CSJInstance.getInstance().adNative.loadSplashAd(adSlot,this,10000);
    }

    private void finish(){
        isFinished=true;
        if(container!=null){
            // The parent is the content frame that addContentView attached the container to.
            ViewGroup parent=(ViewGroup)container.getParent();
            parent.removeView(container);
            container=null;
        }
        AdsManager.adsHandler.handleAction("SplashComplete");
    }
    @Override
    public void onError(int code, String msg) {
        Log.d("CSJ","loadSplashError CODE " + code + " message " + msg);
        finish();
    }

    @Override
    public void onTimeout() {
        Log.d("CSJ","loadSplashError timeout");
        finish();
    }

    @Override
    public void onSplashAdLoad(TTSplashAd ttSplashAd) {
        if(!isFinished){
            if(container==null){
                container=new FrameLayout(AdsManager.unityActivity);
            }
            FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The container fills the activity and is drawn above the game's view until finish
            // removes it.
            AdsManager.unityActivity.addContentView(container, layoutParams);
            ttSplashAd.setSplashInteractionListener(this);
            container.addView(ttSplashAd.getSplashView());
        }
    }
    @Override
    public void onAdClicked(View view, int type) {

    }

    @Override
    public void onAdShow(View view, int type) {

    }

    @Override
    public void onAdSkip() {
        finish();
    }

    @Override
    public void onAdTimeOver() {
        finish();
    }
}
