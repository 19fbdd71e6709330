// Stand-in for the Unity engine's UnityPlayer, which is not here: it keeps the current activity and
// writes each message sent to the game to the log under the tag "Unity", one line a message.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity delivers this to the named object's method; here it is only logged.
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
