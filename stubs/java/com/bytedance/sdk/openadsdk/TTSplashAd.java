// Stand-in for the CSJ ad SDK's splash ad: a plain placeholder that ends after a 5 s countdown.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import adstub.Placeholder;

public class TTSplashAd {
    private static final int SECONDS = 5;
    private final TextView view;
    private AdInteractionListener listener;

    TTSplashAd(Context context) {
        view = Placeholder.view(context, "", Placeholder.SPLASH);
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getSplashView() {
        Placeholder.post(() -> {
            listener.onAdShow(view, 0);
            tick(SECONDS);
        });
        return view;
    }

    /**
     * There is no skip button and onAdSkip never runs in this stub, unlike the CSJ splash, whose
     * skip button calls it.
     */
    private void tick(final int secondsLeft) {
        if (secondsLeft == 0) {
            listener.onAdTimeOver();
            return;
        }
        view.setText("CSJ Splash " + secondsLeft);
        Placeholder.postDelayed(() -> tick(secondsLeft - 1), 1000);
    }
}
