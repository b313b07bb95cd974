package com.bratanex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetUtil {

	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
				NetworkInterface itf = en.nextElement();
				for (Enumeration<InetAddress> iter=itf.getInetAddresses(); iter.hasMoreElements();){
					InetAddress inetAddr = iter.nextElement();
					if (!inetAddr.isLoopbackAddress() && !(inetAddr instanceof Inet6Address)){
						return inetAddr.getHostAddress();
					}
				}
			}
		} catch (SocketException ex){
			// 
		}
		
		return "0.0.0.0";
	}

	private static String getMacAddress(String ethName){
		String mac = "";

		try {
			NetworkInterface itf = NetworkInterface.getByName(ethName);
			
			if (itf==null){
				LogUtil.logError("ZiTEL.NetUtil", "getMacAddress "+ethName+": NetworkInterface is null!");
			} else {
				byte addr[] = itf.getHardwareAddress();
				if (addr == null)
					return mac;
				
				StringBuilder builder = new StringBuilder(); 
			    for(byte b : addr)
			        builder.append(String.format("%02X:", b));
			    if (builder.length() > 0) 
			        builder.deleteCharAt(builder.length() - 1);
				
				mac = builder.toString();
			}

		} catch (Exception ex2){
			LogUtil.logException("ZiTEL.NetUtil", ex2);
			mac = "02:00:00:00:00:00"; //WifiInfo.DEFAULT_MAC_ADDRESS;
		}
		
		return mac;
	}

	public static boolean isNetworkConnected(Context context) {
        boolean conn = false;
        
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null)
            return conn;

        NetworkInfo[] netInfo = connManager.getAllNetworkInfo();
        if(netInfo == null)
            return conn;

        for(int i = 0; i < netInfo.length; ++i){
			if(netInfo[i].getState() == NetworkInfo.State.CONNECTED){
				conn = true;
				break;
			}
		}

		return conn;
	}

	public static String getWifiMacAddress() {
		return getMacAddress("wlan0");
	}

    public static boolean isWifiConnected(final Context context) {
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo e = wm.getDhcpInfo(); 
		return (wm.isWifiEnabled()) && (e.ipAddress != 0);
	}

	public static String getActiveExtraInfo(Context context){
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    if (activeNetwork != null)
	    	return activeNetwork.getExtraInfo();
	    
	    return null;
	}
}
