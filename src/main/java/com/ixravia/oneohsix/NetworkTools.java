/*
 * Static checks of the device's connection, built from WifiManager, TelephonyManager and
 * ConnectivityManager queries. The speed tiers combine the basic checks. is3GOrBetterConnected
 * needs an active connected network and, when the cellular type is a 2G one, accepts it only if
 * Wi-Fi is also joined. is4GOrBetterConnected accepts Wi-Fi, WiMAX or LTE. Every call queries the
 * system services again, and nothing is cached.
 */
package com.ixravia.oneohsix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkTools
{
    /**
     * Wi-Fi counts only when it is enabled and the supplicant state has reached COMPLETED; a null
     * connection info gives false.
     */
    public static boolean isWifiConnected(Context context)
    {
        boolean result = false;
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if(!wifiManager.isWifiEnabled())
        {
            result = false;
        }
        else
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null)
            {
                result = wifiInfo.getSupplicantState().equals(SupplicantState.COMPLETED);
            }
        }
        return result;
    }

    public static boolean isLTEConnected(Context context)
    {
        TelephonyManager teleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = teleManager.getNetworkType();
        // Only the LTE type counts; every other type, unknown included, gives false.
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isWiMaxConnected(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wimax = manager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        // A device with no WiMAX interface returns null here, which is treated as not connected.
        if (wimax == null)
            return false;
        return wimax.isConnected();
    }

    public static boolean is2GConnected(Context context)
    {
        TelephonyManager teleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only EDGE and 1xRTT are treated as 2G; every other type, unknown included, returns
        // false.
        switch (teleManager.getNetworkType())
        {
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return true;
        default:
            return false;
        }
    }

    public static boolean is3GOrBetterConnected(Context context)
    {
        boolean result = isNetworkConnected(context);
        if (result)
        {
            // On a 2G type the answer falls back to Wi-Fi: EDGE with Wi-Fi joined gives true, EDGE
            // alone gives false.
            if (is2GConnected(context))
                result = isWifiConnected(context);
            // Otherwise, some form of 3G or else sufficient
        }
        return result;
    }

    public static boolean is4GOrBetterConnected(Context context)
    {
        return isWifiConnected(context) || isWiMaxConnected(context) || isLTEConnected(context);
    }

    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, or one not yet in the CONNECTED state (for example CONNECTING), gives
        // false.
        return (connMgr.getActiveNetworkInfo() != null && (connMgr.getActiveNetworkInfo().getState().equals(NetworkInfo.State.CONNECTED)));
    }

}
