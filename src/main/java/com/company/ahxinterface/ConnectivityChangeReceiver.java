/*
 * Broadcast receiver that tells native code about connectivity: it sends 1 when the active network
 * is available and connected, and 0 otherwise, through AHXInterface.onNetworkStateChange.
 */
package com.company.ahxinterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(Context context, Intent intent) {
     ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);                              
     try {
     if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
         android.util.Log.d("ConnectivityChangeReceiver", "Conecction ok");
         // A zero address means no network delegate is set, or it was cleared in
         // AHXInterface.onDestroy, so nothing is sent.
         if (NetworkObject.network_callback_address != 0) {
             AHXInterface.onNetworkStateChange(1, NetworkObject.network_callback_address);
         }
     } else {
         android.util.Log.d("ConnectivityChangeReceiver", "NO Conecction");
         if (NetworkObject.network_callback_address != 0) {
             AHXInterface.onNetworkStateChange(0, NetworkObject.network_callback_address);
         }
     }
     } catch (Exception e) {
         android.util.Log.d("ConnectivityChangeReceiver", "NETWORK check manifest permissions. (INTERNET,ACCESS_NETWORK_STATE,READ_PHONE_STATE");
     }
 }
}
