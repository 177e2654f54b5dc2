/*
 * Joins a WPA2 Wi-Fi network by SSID and passphrase, and picks one of two platform paths by API
 * level. On API 29 and later it files a network request built around a WifiNetworkSpecifier. When
 * the system reports that network available, it binds the whole process to it. Older levels reuse
 * or add a saved WifiConfiguration and then enable it. The Wi-Fi and connectivity services are
 * fetched once in the constructor and shared by every method.
 */
package com.melmelor;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.util.Collections;
import java.util.List;

import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CHANGE_NETWORK_STATE;
import static android.Manifest.permission.CHANGE_WIFI_STATE;

public class ConnectWifiManager {

    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;

    public ConnectWifiManager(Context context) {
        // The Wi-Fi service is taken from the application context so it holds no reference to the
        // caller's activity.
        mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @RequiresPermission(ACCESS_WIFI_STATE)
    public boolean isWifiAlreadyConnect(String ssid, String password){
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        // getSSID reports a UTF-8 name wrapped in double quotes, so "Home" is compared as
        // "\"Home\"".
        return connectionInfo.getSSID().equals(String.format("\"%s\"", ssid));
    }

    @RequiresPermission(allOf = {ACCESS_WIFI_STATE,CHANGE_WIFI_STATE,CHANGE_NETWORK_STATE})
    public void connectWifi(String ssid, String password){
        // API 29 is Android 10, where apps can no longer add saved configurations through
        // WifiManager.
        if(Build.VERSION.SDK_INT >= 29){
            connectWifiForQ(ssid,password);
        }else{
            connectWifiWithOldApi(ssid,password);
        }
    }

    @TargetApi(29)
    @RequiresPermission(CHANGE_NETWORK_STATE)
    private void connectWifiForQ(String ssid, String password){
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        builder.setSsid(ssid)
                .setWpa2Passphrase(password);
        WifiNetworkSpecifier wifiSpecifier = builder.build();
        // Dropping the INTERNET capability lets the request match a network with no internet
        // access, such as a device's own access point.
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiSpecifier)
                .build();
        mConnectivityManager.requestNetwork(req, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                // From here on, all sockets the process opens go over this network rather than the
                // default one.
                mConnectivityManager.bindProcessToNetwork(network);
            }
        });
    }


    @RequiresPermission(allOf = {ACCESS_WIFI_STATE,CHANGE_WIFI_STATE})
    private void connectWifiWithOldApi(String ssid, String password){
        // WifiConfiguration expects ASCII SSIDs and passphrases in double quotes, and the quoting
        // also matches the form of saved SSIDs compared below.
        String newSSID = '"' + ssid + '"';
        String newPassword = '"' + password + '"';

        // reuse an already saved configuration for this SSID, otherwise add a new one
        int networkid = -1;
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        // Older platforms give null instead of a list while Wi-Fi is switched off.
        if(configuredNetworks == null){
            configuredNetworks = Collections.emptyList();
        }
        // The first saved entry with the same quoted SSID wins; networkid stays -1 if none
        // matches.
        for (WifiConfiguration config : configuredNetworks) {
            if (config.SSID.equals(newSSID)) {
                networkid = config.networkId;
                break;
            }
        }
        if(networkid == -1){
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.SSID = newSSID;
            wifiConfiguration.preSharedKey = newPassword;
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // addNetwork returns the new id, or -1 if the platform refuses the configuration.
            networkid = mWifiManager.addNetwork(wifiConfiguration);
        }
        // Passing true asks the platform to connect to this network now, not just mark it enabled.
        mWifiManager.enableNetwork(networkid,true);
    }

    public boolean isWifiEnable(){
        return mWifiManager.isWifiEnabled();
    }
}
