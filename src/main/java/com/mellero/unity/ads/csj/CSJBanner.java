/*
 * Shows one banner ad at the top or bottom of the Unity activity and refreshes it. The constructor
 * sizes and requests the ad. The load callback swaps in the new ad and renders it. A successful
 * render puts its view in a FrameLayout on the UI thread, creating the container on first use, and
 * schedules the next fetch 15 seconds later, so the cycle repeats until remove() sets the removed
 * flag. A load error or a render failure schedules nothing, and the cycle ends there. hideBanner,
 * setPosition and remove work on the same container and on the showStatus and position fields that
 * showAd reads.
 */
package com.mellero.unity.ads.csj;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.mellero.unity.ads.AdsManager;

import java.util.List;

public class CSJBanner implements TTAdNative.NativeExpressAdListener,TTNativeExpressAd.ExpressAdInteractionListener{
    private AdSlot adSlot;
    private FrameLayout adContainer;
    private FrameLayout.LayoutParams layoutParams;
    private TTNativeExpressAd ad;
    private int position;
    /**
     * The visibility the game wants. It is kept even while no container exists, so showAd applies
     * it when the first ad view arrives.
     */
    private boolean showStatus=true;
    /**
     * Set once by remove() and never cleared. The load callback and refetch both check it.
     */
    private boolean removed;
    public CSJBanner(String adUnitId,String ratio,int position,float relWidth){
        WindowManager windowManager=(WindowManager) AdsManager.unityActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics=new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        this.position=position;
        int defaultWidth=displayMetrics.widthPixels;
        float density=displayMetrics.density;
        String[] items=TextUtils.split(ratio,":");
        // Width over height of the ratio string, so "600:90" gives 6.667. A string with no colon,
        // or with parts that are not numbers, throws here.
        float factor=Integer.valueOf(items[0]) * 1.0F / Integer.valueOf(items[1]);
        // The size is in dp: the screen's pixel width times relWidth, divided by density. On a
        // 1080 px wide screen at density 3 with relWidth 1 the width is 360, and 600:90 makes the
        // height 360 / 6.667 = 54; both are passed to the slot as ints.
        float width=defaultWidth*relWidth/density;
        float height=width/factor;
        Log.d("CSJ","banner size w="+width+",h="+height);
        adSlot=new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setExpressViewAcceptedSize((int)width,(int)height)
                .setAdCount(1)
                .setSupportDeepLink(true)
                .build();
        CSJInstance.getInstance().adNative.loadBannerExpressAd(adSlot,this);
    }
    @Override
    public void onError(int code, String msg) {
        Log.d("CSJ","failed to load banner code="+code+",reason="+msg);
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
        Log.d("CSJ","banner loaded");
        // A null or empty result leaves any earlier ad in place and renders nothing, and a banner
        // that remove() took away, even before its first load came, renders no more. The ad that a
        // refresh replaces is destroyed.
        if(!removed&&list!=null&&list.size()>0){
            if(ad!=null){
                ad.destroy();
            }
            ad=list.get(0);
            bindListener();
            ad.render();
        }
    }

    private void bindListener(){
        ad.setExpressInteractionListener(this);
    }

    @Override
    public void onAdClicked(View view, int i) {

    }

    @Override
    public void onAdShow(View view, int i) {
        Log.d("CSJ","banner show ");
    }

    @Override
    public void onRenderFail(View view, String msg, int code) {
        Log.d("CSJ","banner render failed msg="+msg+",code="+code);
    }

    @Override
    public void onRenderSuccess(View view, float w, float h) {
        Log.d("CSJ","banner render success w="+w+",h="+h);
        showAd(view);
    }

    private void showAd(View view){
        AdsManager.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adContainer==null){
                    adContainer=new FrameLayout(AdsManager.unityActivity);
                    layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // Position 0 means top; any other value means bottom.
                    layoutParams.gravity=(position==0?Gravity.TOP:Gravity.BOTTOM)|Gravity.CENTER_HORIZONTAL;
                    AdsManager.unityActivity.addContentView(adContainer,layoutParams);
                }
                // After a refresh, only the newest ad view stays in the container.
                adContainer.removeAllViews();
                adContainer.addView(view);
                adContainer.setVisibility(showStatus?View.VISIBLE:View.GONE);
            }
        });
        // reload the banner after 15 seconds to refresh its content
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refetch();
            }
        }, 15000);
    }
    private void refetch(){
        AdsManager.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A banner that remove() took away is not fetched again.
                if(!removed){
                    CSJInstance.getInstance().adNative.loadBannerExpressAd(adSlot,CSJBanner.this);
                }
            }
        });
    }
    public void hideBanner(boolean hide) {
        // The wish is stored first, so a banner that has not rendered yet opens in the requested
        // state.
        showStatus=!hide;
        if(adContainer!=null){
            if(hide){
                if(adContainer.getVisibility()== View.VISIBLE){
                    adContainer.setVisibility(View.GONE);
                }
            }else{
                if(adContainer.getVisibility()!=View.VISIBLE){
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    public void remove(){
        removed=true;
        if(ad!=null){
            ad.destroy();
            ad=null;
        }
        if(adContainer!=null){
            // The container was attached with addContentView, so its parent is the activity's
            // content frame.
            ViewGroup parent=(ViewGroup)adContainer.getParent();
            parent.removeView(adContainer);
            adContainer=null;
        }
    }

    public void setPosition(int position) {
        // Before the first render there is no container, and the call changes nothing, not even
        // the stored position. Once the container exists it shares this layoutParams object, so
        // changing its gravity and requesting a new layout moves the banner.
        if(adContainer!=null) {
            this.position = position;
            layoutParams.gravity = (position == 0 ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
            adContainer.requestLayout();
        }
    }
}
