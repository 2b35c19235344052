/*
 * Reports the device's connection kind as a short label and decides whether the network is usable.
 * getNetName reads the active network from ConnectivityManager and, for mobile links, maps the
 * TelephonyManager radio type to a generation label. isNetworkAvailable trusts the active
 * network's connected flag when one exists, and otherwise falls back to isNetWork, which makes a
 * real HTTP GET request. The methods share no state.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpURLConnection;

public class NetworkUtils {
    /**
     * Returns "WIFI", "GPRS", "3G", "4G" or null. Null covers a null context, no active network,
     * an unavailable network, a connection type other than mobile or Wi-Fi, and a mobile radio
     * type that matches no case below.
     */
    public static String getNetName(Context context) {
        if (context == null) {
            return null;
        }
        String netType = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    // Only TYPE_MOBILE and TYPE_WIFI produce a label; any other type leaves
                    // netType null.
                    switch (info.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:// mobile
                            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            // Radio types are grouped by generation through case fall-through. For
                            // example, NETWORK_TYPE_HSPAP falls into the 3G group and yields "3G",
                            // while a type with no case here leaves netType null.
                            switch (telephonyManager.getNetworkType()) {
                                // 2G
                                case TelephonyManager.NETWORK_TYPE_CDMA:// = 4;
                                case TelephonyManager.NETWORK_TYPE_EDGE:// = 2;
                                case TelephonyManager.NETWORK_TYPE_GPRS:// = 1;
                                case TelephonyManager.NETWORK_TYPE_1xRTT:// = 7;
                                case TelephonyManager.NETWORK_TYPE_IDEN:// = 11;
                                    // The whole 2G group, including CDMA and iDEN, is reported
                                    // under the single label "GPRS".
                                    netType = "GPRS";
                                    break;
                                // 3G
                                case TelephonyManager.NETWORK_TYPE_HSDPA:// = 8;
                                case TelephonyManager.NETWORK_TYPE_HSPA:// = 10;
                                case TelephonyManager.NETWORK_TYPE_HSUPA:// = 9;
                                case TelephonyManager.NETWORK_TYPE_UMTS:// = 3;
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:// = 12;
                                case TelephonyManager.NETWORK_TYPE_EHRPD:// = 14;
                                case TelephonyManager.NETWORK_TYPE_HSPAP:// = 15;
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:// = 5;
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:// = 6;
                                    netType = "3G";
                                    break;
                                // 4G
                                case TelephonyManager.NETWORK_TYPE_LTE:// = 13;
                                    netType = "4G";
                                    break;
                            }
                            // Without this break the mobile case would fall through into the Wi-Fi
                            // case and overwrite the generation label with "WIFI".
                            break;
                        case ConnectivityManager.TYPE_WIFI:// wifi
                            netType = "WIFI";
                            break;
                    }
                }
            }
        } catch (SecurityException e) {
            // 无权限时网络类型未知
        }
        return netType;
    }
    /**
     * 判断手机网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager mConnMan = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnMan.getActiveNetworkInfo();
        if (info == null) {
            return isNetWork(context);
        }else{
            return info.isConnected();
        }
    }
    /**
     * Probes reachability by sending a GET to a fixed external URL. Only HTTP 200 counts as
     * reachable; any other status, such as a 302 redirect or a 204, returns false, and so does any
     * exception.
     */
    private static boolean isNetWork(Context context) {
        HttpURLConnection httpConnection =  EMMHttpURLConnection.getHttpURLConnection(context,"http://www.baidu.com",60000,false);
        try {
            httpConnection.addRequestProperty("Accept", "*/*");
            httpConnection.setRequestMethod("GET");
            httpConnection.connect();
            int responseCode=httpConnection.getResponseCode();
            if(200==responseCode){
                return true;
            }else{
                return false;
            }
        }catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                httpConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only after one of the exceptions above was caught.
        return false;
    }
}
