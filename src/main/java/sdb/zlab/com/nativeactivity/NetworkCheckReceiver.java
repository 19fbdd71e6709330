/*
 * Turns connectivity broadcasts into one of three states sent to the Unity object "SDBNative".
 * "Offline" means neither Wi-Fi nor mobile data is available. "Searching" means one is available
 * but no active network is connected. "Online" means the active network is connected.
 */
package sdb.zlab.com.nativeactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

public class NetworkCheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo WifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo MobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Devices without a given radio report no info for that network type
        if ((WifiNetInfo != null && WifiNetInfo.isAvailable()) || (MobNetInfo != null && MobNetInfo.isAvailable())) {
            // Availability only says a network type can be used; whether a connection exists is
            // checked separately through the active network.
            if (isOnline(context)) {
                UnityPlayer.UnitySendMessage("SDBNative", "onNetworkChangedDebug", "Online");
            } else {
                UnityPlayer.UnitySendMessage("SDBNative", "onNetworkChangedDebug", "Searching");
            }
        } else {
            UnityPlayer.UnitySendMessage("SDBNative", "onNetworkChangedDebug", "Offline");
        }
    }


    public boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, as when no default network exists, counts as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
