/*
 * Wraps one pooled interstitial. It loads as soon as it is created, reports success or failure to
 * CSJInstance, and loads again after each show so the pool refills. show binds the listener and
 * renders on the UI thread. A good render tells the game InterstitialShow and displays the ad; a
 * failed render or a dismissal tells it InterstitialClosed and starts a reload.
 */
package com.mellero.unity.ads.csj;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.mellero.unity.ads.AdsManager;

import java.util.List;

public class CSJInterstitial implements TTAdNative.NativeExpressAdListener,TTNativeExpressAd.AdInteractionListener{
    private AdSlot adSlot;
    private String adUnit;
    private TTNativeExpressAd ad;
    private float factor;
    public CSJInterstitial(String adUnitID,int width,int height){
        adUnit=adUnitID;
        Log.d("CSJ","cache interstitial "+adUnitID+" w = "+width+",h="+height);
        // factor is width over height, so 2 and 3 give 0.667.
        factor=width*1.0F/height;
        loadAd();
    }
    private void createSlot(){
        WindowManager windowManager=(WindowManager) AdsManager.unityActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics=new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int defaultHeight=displayMetrics.heightPixels;
        float density=displayMetrics.density;
        // The ad takes 70% of the screen height in dp and uses factor for its width. A 1920 px
        // screen at density 3 gives 640 dp, so the ad is 448 tall and 448 × 0.667 ≈ 299 wide.
        float height=defaultHeight/density*0.7F;
        float width=height*factor;
        Log.d("CSJ","interstitial w ="+width+",height="+height);
        adSlot=new AdSlot.Builder()
                .setCodeId(adUnit)
                .setExpressViewAcceptedSize(width,height)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .build();
    }
    public void reload(){
        loadAd();
    }
    private void loadAd(){
        // The slot is rebuilt on every load, so a reload uses the current screen size.
        createSlot();
        CSJInstance.getInstance().adNative.loadInteractionExpressAd(adSlot,this);
    }
    public void show(){
        // show must follow a successful load, because it uses the ad that onNativeExpressAdLoad
        // stored.
        ad.setExpressInteractionListener(this);
        AdsManager.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ad.render();
            }
        });
    }
    @Override
    public void onError(int code, String msg) {
        Log.d("CSJ","interstitial failed to load "+msg);
        CSJInstance.getInstance().onInterstitialFailed(this);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        Log.d("CSJ","interstitial loaded");
        // An empty result counts as a failure, so isInterstitialReady will retry it.
        if(list!=null&&list.size()>0){
            ad=list.get(0);
            CSJInstance.getInstance().onInterstitialLoaded(this);
        }else{
            CSJInstance.getInstance().onInterstitialFailed(this);
        }
    }

    @Override
    public void onAdDismiss() {
        AdsManager.adsHandler.handleAction("InterstitialClosed");
        // The new load replaces this wrapper's ad and, if it succeeds, puts the wrapper back in
        // the loaded pool.
        loadAd();
    }

    @Override
    public void onAdClicked(View view, int i) {

    }

    @Override
    public void onAdShow(View view, int i) {

    }

    @Override
    public void onRenderFail(View view, String msg, int code) {
        Log.e("CSJ","interstitial render failed "+msg+",code "+code);
        // The show ends as a dismissal does: the game hears InterstitialClosed, and the wrapper
        // loads again to rejoin the pool.
        onAdDismiss();
    }

    @Override
    public void onRenderSuccess(View view, float w, float h) {
        AdsManager.adsHandler.handleAction("InterstitialShow");
        ad.showInteractionExpressAd(AdsManager.unityActivity);
    }
}
