// Stand-in for the GDT ad SDK's banner view: once loaded, a plain placeholder filling the size
// that its host gives it. An empty ad unit id gets no fill.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

import adstub.Placeholder;

public class UnifiedBannerView extends FrameLayout {
    private final String posId;
    private final UnifiedBannerADListener listener;

    public UnifiedBannerView(Activity activity, String appId, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void loadAD() {
        Placeholder.post(() -> {
            if (!Placeholder.fills(posId)) {
                listener.onNoAD(new AdError(Placeholder.NO_FILL));
                return;
            }
            removeAllViews();
            addView(Placeholder.view(getContext(), "GDT Banner", Placeholder.BANNER));
            listener.onADReceive();
            listener.onADExposure();
        });
    }

    public void destroy() {
        removeAllViews();
    }
}
