// Shared by the ad network stand-ins of stubs/ (GDT and CSJ): the plain placeholder that a shown
// ad puts on screen, one solid colour per ad kind with a word naming it, the main thread that
// their callbacks are posted to, as the real SDKs' are, and the fill rule: a load fills when it
// names an ad unit, unless a test has taken the networks' fill away.
package adstub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class Placeholder {
    public static final int SPLASH = Color.rgb(26, 35, 126);
    public static final int INTERSTITIAL = Color.rgb(230, 81, 0);
    public static final int VIDEO = Color.rgb(106, 27, 154);
    public static final int BANNER = Color.rgb(0, 105, 92);
    public static final String NO_FILL = "no fill";

    /** For a test: false, and the networks have no ad to fill any load. */
    public static boolean fill = true;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** A load fills when it names an ad unit and the network has ads. */
    public static boolean fills(String adUnitId) {
        return fill && !TextUtils.isEmpty(adUnitId);
    }

    public static void post(Runnable callback) {
        MAIN.post(callback);
    }

    public static void postDelayed(Runnable callback, long delayMillis) {
        MAIN.postDelayed(callback, delayMillis);
    }

    /** A solid block of the kind's colour with its word in readable white. */
    public static TextView view(Context context, String word, int color) {
        TextView view = new TextView(context);
        view.setText(word);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(color);
        return view;
    }

    /** Shows content as a dialog; the player's closing of it runs onClosed. */
    public static void dialog(Activity activity, View content, final Runnable onClosed) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(content);
        dialog.setOnDismissListener(d -> onClosed.run());
        dialog.show();
    }
}
