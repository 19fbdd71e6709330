/*
 * Hosts the Unity player and adds native hooks. NetworkCheckReceiver watches connectivity changes
 * while the activity is in the foreground, key-down events reaching the activity are forwarded to
 * Unity objects, and a static helper opens the Wi-Fi network picker.
 */
package sdb.zlab.com.nativeactivity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class CustomMainActivity extends UnityPlayerActivity {

    NetworkCheckReceiver networkCheckReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkCheckReceiver = new NetworkCheckReceiver();
    }

    @Override
    protected void onDestroy(){
        // The receiver is normally already unregistered in onPause
        try {
            unregisterReceiver(networkCheckReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        // Pairs with the registration in onResume, so connectivity broadcasts reach Unity only
        // between resume and pause.
        unregisterReceiver(networkCheckReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
       registerReceiver(networkCheckReceiver, intentFilter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The key code is sent as a decimal string, for example 4 for the back key, to both a
        // keyboard controller object and a debug handler before normal handling runs.
        UnityPlayer.UnitySendMessage("S1KeyboardController", "OnKey", Integer.toString(event.getKeyCode()));
        UnityPlayer.UnitySendMessage("SDBNative", "onKeyDownDebug", Integer.toString(event.getKeyCode()));
        return super.onKeyDown(keyCode, event);

    }

    public static void OpenWifiSettings()
    {
        UnityPlayer.currentActivity.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
    }

}
