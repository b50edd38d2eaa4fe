/*
 * Checks ClipboardTools and the static DeviceNetworkUtils readers against Robolectric shadows
 * loaded with a phone's values: clipboard text, app label, active network, battery intent extras,
 * cell info, and Wi-Fi connection and DHCP data. Each test arranges the shadow state first and
 * then compares what the readers return. That includes the fallbacks they give when there is
 * nothing to read: the text "null", "(unknown)", "Unknown" and -100.
 */
package com.im30.deviceinfoservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** Clipboard and device network info, with the host set up as a phone would have it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void copiedTextComesBackFromTheClipboard() throws Exception {
        // clipboard is static and shared by every instance. Clearing it makes the first read find
        // no clipboard, which comes back as the four-letter text "null" rather than a null
        // reference.
        ClipboardTools.clipboard = null;
        ClipboardTools tools = new ClipboardTools();
        assertEquals("null", tools.getTextFromClipboard());
        tools.copyTextToClipboard(app, "room 42");
        // A fresh instance reads the copied text back, so the copy is not held in the instance
        // that made it.
        assertEquals("room 42", new ClipboardTools().getTextFromClipboard());
    }

    @Test
    public void appNameAndNetworkType() {
        // Puts a label into the installed package info for this app, which is where getAppName
        // looks it up.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nonLocalizedLabel = "Streetball";
        assertEquals("Streetball", DeviceNetworkUtils.getAppName(app));
        // The wrapped context names a package that is not installed, so the lookup fails and
        // getAppName answers "(unknown)".
        assertEquals("(unknown)", DeviceNetworkUtils.getAppName(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "not.installed";
            }
        }));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        // The type name is written straight into the NetworkInfo, and getNetworkType returns that
        // name as it stands.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals("WIFI", DeviceNetworkUtils.getNetworkType(app));
        // With no active network the type reads "Unknown".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Unknown", DeviceNetworkUtils.getNetworkType(app));
    }

    @Test
    public void batteryLevelAndChargingState() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50);
        // A level of 45 on a scale of 50 gives 45 × 100 / 50 = 90, formatted with a percent sign.
        assertEquals("90%", DeviceNetworkUtils.getBatteryLevel(battery));

        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("Charging", DeviceNetworkUtils.getBatteryStatus(battery));
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
        // A full battery also reports "Charging", while a discharging one reports "Not charging".
        assertEquals("Charging", DeviceNetworkUtils.getBatteryStatus(battery));
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals("Not charging", DeviceNetworkUtils.getBatteryStatus(battery));
    }

    @Test
    public void cellSignalIsTheLastKnownCellsDbm() {
        // Reading all cell info on Android needs the fine location permission, so it is granted
        // before the telephony shadow is filled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setAllCellInfo(Collections.emptyList());
        // With an empty cell list the strength falls back to -100.
        assertEquals(-100, DeviceNetworkUtils.getCellSignalStrength(app));

        CellInfo gsm = CellInfoGsmBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-70).build()).build();
        CellInfo lte = CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build();
        shadowOf(telephony).setAllCellInfo(Arrays.asList(gsm, lte));
        // A GSM cell at -70 RSSI is followed by an LTE cell at -95 RSRP, and the result is -95.
        // The last cell in the list decides, not the strongest one.
        assertEquals(-95, DeviceNetworkUtils.getCellSignalStrength(app));
    }

    @Test
    public void wifiSignalSpeedAndAddress() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-70);
        ShadowWifiManager.setSignalLevelInPercent(0.5f); // Robolectric maps RSSI to a level by this share
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0; // 192.168.1.1, in the byte order Android stores it
        dhcp.ipAddress = 0x2A01A8C0; // 192.168.1.42, the phone's own
        shadowOf(wifi).setDhcpInfo(dhcp);

        // Robolectric derives the level from the one-half share set above, not from the -70 RSSI.
        // The expected 2 therefore follows from that share.
        assertEquals(2, DeviceNetworkUtils.getWifiSingalStrength(app));
        // The link speed of 72 comes back as it was set.
        assertEquals(72, DeviceNetworkUtils.getWifiLineSpeed(app));
        // The phone's own DHCP address comes back as the stored int widened to a long, with no
        // byte reordering.
        assertEquals(0x2A01A8C0L, DeviceNetworkUtils.getWifiIp(app));
    }
}
