// Stand-in for the GDT ad SDK's splash ad: a plain placeholder that fills its container and ends
// after a 5 s countdown. An empty ad unit id gets no fill.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

import adstub.Placeholder;

public class SplashAD {
    private static final int SECONDS = 5;
    private final Activity activity;
    private final String posId;
    private final SplashADListener listener;

    public SplashAD(Activity activity, String appId, String posId, SplashADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAndShowIn(final ViewGroup container) {
        Placeholder.post(() -> {
            if (!Placeholder.fills(posId)) {
                listener.onNoAD(new AdError(Placeholder.NO_FILL));
                return;
            }
            TextView view = Placeholder.view(activity, "", Placeholder.SPLASH);
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onADLoaded(SystemClock.elapsedRealtime() + SECONDS * 1000L);
            listener.onADPresent();
            listener.onADExposure();
            tick(view, SECONDS);
        });
    }

    private void tick(final TextView view, final int secondsLeft) {
        if (secondsLeft == 0) {
            listener.onADDismissed();
            return;
        }
        view.setText("GDT Splash " + secondsLeft);
        listener.onADTick(secondsLeft * 1000L);
        Placeholder.postDelayed(() -> tick(view, secondsLeft - 1), 1000);
    }
}
