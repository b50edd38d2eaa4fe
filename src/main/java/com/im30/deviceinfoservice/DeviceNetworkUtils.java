/*
 * Static helpers that read device facts for display or reporting: the app label, the active
 * network type, battery level and charging state, cell signal in dBm, and the Wi-Fi signal level,
 * link speed and DHCP address. The two battery methods read extras from a battery-status Intent
 * that the caller already holds. Each of the other methods asks the given Context for the matching
 * system service on every call. No state is kept between calls.
 */
package com.im30.deviceinfoservice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

/**
 * Small library of static functions for getting local device network information
 */
public final class DeviceNetworkUtils {

	/** Tag for logging */
	public static final String TAG = "DeviceLocalInfoService"; //$NON-NLS-1$

    
    /**
     * Util method to get application name
     * @param context the Context
     * @return application name
     */
    public static String getAppName(Context context){
    	PackageManager pm = context.getPackageManager();
    	ApplicationInfo ai;
    	// Looks up this app's own package; if the lookup fails, the label falls back to
    	// "(unknown)" below.
    	try {
    	    ai = pm.getApplicationInfo(context.getPackageName(), 0);
    	} catch (final PackageManager.NameNotFoundException e) {
    	    ai = null;
    	}
    	final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)"); //$NON-NLS-1$
    	return applicationName;
    }
	
	/**
	 * Util method to get the network type, like Wifi or 4G
	 * @param context the Context
	 * @return String representation of current network type
	 */
	public static String getNetworkType(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Null when no network is active, which is reported as "Unknown"; otherwise the type name,
	    // for example WIFI or MOBILE.
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    return ni == null?"Unknown" : ni.getTypeName();
	}
	
	public static String getBatteryLevel(Intent batteryStatus) {
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		
		// Float math keeps the fraction until the cast below, which truncates it: level 37 with
		// scale 50 gives 74.0 and "74%", and 149 of 200 gives 74.5, shown as "74%".
		float batteryPct = 100.0F * level / scale;
		return (int)batteryPct + "%";
	}
	
	public static String getBatteryStatus(Intent batteryStatus) {

		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery counts as charging as well, so any other status, including a missing
		// extra (-1), reports "Not charging".
		boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
		                     || status == BatteryManager.BATTERY_STATUS_FULL;
        
		return charging ? "Charging" : "Not charging";
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressLint("NewApi") 
	public static int getCellSignalStrength(Context context) {
        // Returned unchanged when the device reports no cells or only types the loop does not
        // recognise.
        int dbm = -100;
        TelephonyManager telephonyManager =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	try {
    		List<CellInfo> cellInfo = telephonyManager.getAllCellInfo();
        	
            if (cellInfo != null) {
                // Each recognised cell overwrites dbm, so with several cells the last GSM, CDMA,
                // LTE or WCDMA entry in the list decides the result.
                for (final CellInfo info : cellInfo) {
                    if (info instanceof CellInfoGsm) {
                        final CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                        dbm = gsm.getDbm();
                    } else if (info instanceof CellInfoCdma) {
                        final CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                        dbm = cdma.getDbm();
                    } else if (info instanceof CellInfoLte) {
                        final CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                        dbm = lte.getDbm();
                    } else if (info instanceof CellInfoWcdma) {
                        final CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) info).getCellSignalStrength();
                        dbm = wcdma.getDbm();
                    } else {
                        Log.i (TAG, ": Unknown type of cell signal!\n " + //$NON-NLS-1$
                                "ClassName: " + info.getClass().getSimpleName() + "\n " + //$NON-NLS-1$ //$NON-NLS-2$
                                "ToString: " + info.toString()); //$NON-NLS-1$
                    }
                }
            		    
            } 
    	} catch (final NullPointerException npe){
    		// The value returned after this is whatever dbm held when the exception was thrown.
    		Log.e(TAG, " loadCellInfo: Unable to obtain cell signal information: ", npe); //$NON-NLS-1$
    	}
    	
        return dbm;

	}
	
	public static int getWifiSingalStrength(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		// calculateSignalLevel maps the RSSI onto this many buckets, so the result ranges from 0
		// (weakest) to 4 (strongest).
		int numberOfLevels = 5;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
		return level;
	}

	public static int getWifiLineSpeed(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// WifiInfo reports link speed in megabits per second.
		int link_speed_in_mbps= wifiInfo.getLinkSpeed();
		return link_speed_in_mbps;
		
	}
	
	/**
	 * Widening sign-extends the int, so a packed address whose top bit is set comes back as a
	 * negative long.
	 */
	public static long getWifiIp(Context context)
	{
	    WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo d = manager.getDhcpInfo();
	    // The device's own address from DHCP, an int widened to long.
	    return d.ipAddress;
	}
}
