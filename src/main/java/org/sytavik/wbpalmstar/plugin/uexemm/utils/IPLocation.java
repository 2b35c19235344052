package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 取设备最近一次的位置，按应用保存，启动上报时由EMMUtils.getReportAddress读取
 */
public class IPLocation {

    /**
     * 先取GPS，再取网络定位；有位置时保存为"纬度,经度"
     */
    public static void getIPLocation(Context context, String appId) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            LogUtils.oe("getIPLocation", e);
        }
        if (location == null) {
            LogUtils.logDebug(true, "getIPLocation: no location");
            return;
        }
        String address = location.getLatitude() + "," + location.getLongitude();
        LogUtils.logDebug(true, "getIPLocation: " + address);
        SharedPrefUtils.putString(context, "app", "location_" + appId, address);
    }
}
