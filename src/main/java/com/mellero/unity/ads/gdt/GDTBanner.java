package com.mellero.unity.ads.gdt;

import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mellero.unity.ads.AdsManager;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

/**
 * Banner host: a RelativeLayout added over the Unity content view, holding one UnifiedBannerView.
 * All view work runs on the UI thread.
 */
public class GDTBanner implements UnifiedBannerADListener {
    private UnifiedBannerView ad;
    private FrameLayout.LayoutParams layoutParams;
    private RelativeLayout layout;
    private boolean adShow = true;
    private int position;
    private boolean removed;

    public GDTBanner(final String posId, final int position, final float widthPercent) {
        Log.d("GDT", "position " + position);
        final GDTBanner banner = this;
        this.position = position;
        AdsManager.unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A banner removed before this runnable ran is never built.
                if (removed) {
                    return;
                }
                layout = new RelativeLayout(AdsManager.unityActivity);
                Point screenSize = new Point();
                AdsManager.unityActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
                // Banner height is width / 6.4, e.g. 1000px wide gives 156px high.
                int w = Math.round(screenSize.x * widthPercent);
                int h = Math.round(w / 6.4f);
                // In portrait (width not greater than height) widthPercent is ignored and the
                // banner spans the full screen width, e.g. 1080px wide gives 169px high.
                if (screenSize.x <= screenSize.y) {
                    w = screenSize.x;
                    h = Math.round(w / 6.4f);
                }
                layoutParams = new FrameLayout.LayoutParams(w, h);
                int gravity = Gravity.TOP;
                // Position 0 means top; any other value means bottom. A setPosition() call made
                // before this runnable ran has already replaced the position.
                if (banner.position != 0) {
                    gravity = Gravity.BOTTOM;
                }
                layoutParams.gravity = gravity | Gravity.CENTER_HORIZONTAL;
                AdsManager.unityActivity.addContentView(layout, layoutParams);

                ad = new UnifiedBannerView(AdsManager.unityActivity, GDTInstance.getInstance().appId, posId, banner);
                layout.addView(ad);
                ad.loadAD();
                // hide() calls made before this runnable ran only recorded adShow, because layout
                // was still null. This applies that recorded state now.
                hide(!adShow);
            }
        });
    }

    /**
     * Detaches the host layout and destroys the ad on the UI thread. After that, hide() no longer
     * touches views. Before the layout exists, it keeps the constructor's runnable from building it.
     */
    public void remove() {
        removed = true;
        if (layout != null) {
            AdsManager.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup group = (ViewGroup) layout.getParent();
                    group.removeView(layout);
                    ad.destroy();
                    layout = null;
                }
            });
        }
    }

    /**
     * adShow is stored even when no layout exists yet, so the constructor can apply it later.
     */
    public void hide(final boolean hidden){
        adShow = !hidden;
        if (layout != null) {
            AdsManager.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    /**
     * Uses the same mapping as the constructor: 0 is top, anything else is bottom. Before the
     * layout exists, the position is kept for the constructor's runnable.
     */
    public void setPosition(int position) {
        this.position = position;
        if (layoutParams == null) {
            return;
        }
        int gravity = Gravity.TOP;
        if (position != 0) {
            gravity = Gravity.BOTTOM;
        }
        layoutParams.gravity = gravity | Gravity.CENTER_HORIZONTAL;
        layout.requestLayout();
    }

    @Override
    public void onNoAD(AdError error) {

    }

    @Override
    public void onADReceive() {

    }

    @Override
    public void onADExposure() {

    }

    @Override
    public void onADClosed() {

    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onADLeftApplication() {

    }
    @Override
    public void onADOpenOverlay() {

    }

    @Override
    public void onADCloseOverlay() {

    }

    public void destroy() {
        ad.destroy();
    }
}
