// Stand-in for the Unity engine's UnityPlayerActivity, which is not here: the activity that hosts
// the game, reduced to what the engine does for the plug-in, making itself the current activity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's activity also creates and shows its player view; none is made here.
        UnityPlayer.currentActivity = this;
    }
}
