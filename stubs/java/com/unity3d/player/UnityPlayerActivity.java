// Stand-in for the Unity engine's UnityPlayerActivity: a plain Activity showing a plain game view.
// A game's build brings the real engine; this one only lets the library's activity run.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View gameView = new View(this);
        gameView.setBackgroundColor(Color.rgb(40, 90, 40));
        setContentView(gameView);
    }
}
