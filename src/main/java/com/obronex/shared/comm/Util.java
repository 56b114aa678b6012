/*
 * Static helpers that format a duration as hours, minutes and seconds, format dates and times for
 * the device locale, name the active network as Wi-Fi, 2G or 3G, and render byte arrays as
 * lowercase hex.
 */
package com.obronex.shared.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
	
	/**
	 * For example, 3725 seconds gives h=1, m=2, s=5, which prints as "1:02:05". Hours are not
	 * wrapped at 24, and Locale.US keeps the digits ASCII.
	 */
	public static String formatDuration(int seconds) {
		int h = seconds / 3600;
		int m = (seconds % 3600) / 60;
		int s = seconds % 60;
		return String.format(Locale.US, "%d:%02d:%02d", h, m, s);		
	}
	
	public static String getDateString(Date d, Context context) {
		return getUserShortDateFormat(context).format(d);
    }
	
	public static DateFormat getUserShortDateFormat(Context context) {
		return getBestDateFormatApi18();
	}

	private static SimpleDateFormat getBestDateFormatApi18() {
		// getBestDateTimePattern arranges day, month and year in the default locale's usual order.
		// A new SimpleDateFormat is built on every call, so no instance of this non-thread-safe
		// class is shared.
		return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd LLL yyyy"));
		
	}
	
	public static DateFormat getUserTimeFormat(Context context) {
		return android.text.format.DateFormat.getTimeFormat(context);
	}
	
	/**
	 * Returns "?" when there is no active network or its type is neither Wi-Fi nor mobile. The
	 * listed mobile subtypes, including unknown, map to "2G", and every other subtype, LTE
	 * included, maps to "3G". The lock is on the Util class.
	 */
	public synchronized static String getNetworkTypeString(ConnectivityManager conn) {
		
		String s = "?";
		
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				s =  "WIFI";
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				int networkType = networkInfo.getSubtype();
				switch (networkType)
		        {
		            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		            case TelephonyManager.NETWORK_TYPE_GPRS: 
		            case TelephonyManager.NETWORK_TYPE_EDGE:
		            case TelephonyManager.NETWORK_TYPE_CDMA:
		            case TelephonyManager.NETWORK_TYPE_1xRTT:
		            case TelephonyManager.NETWORK_TYPE_IDEN:
		            	s =  "2G";
		                break;
		            default:
		            	s =  "3G";
		            	break;
		        }
			}
		}
		
		return s;
	}
	
    /**
     * Writes two lowercase hex digits per byte for indices off through off+len-1, which must lie
     * inside the array. For example, byte 0xA5 gives v=165, then "a" for 165>>4=10 and "5" for
     * 165&0xf.
     */
    public static String hexdump(final byte[] a, int off, int len)
    {
        if (a == null)
            return "null";
        StringBuilder b = new StringBuilder(a.length * 2);
        for (int i = off; i < off + len; i++)
        {
            // The mask turns a signed byte such as -5 into 251, so both nibbles fall in the range
            // 0 to 15.
            int v = a[i] & 0xFF;
            b.append(Integer.toHexString((v >> 4)));
            b.append(Integer.toHexString(v & 0xf));
        }
        return b.toString();   
    }
    
    /**
     * Whole-array form of the ranged dump; it gives the same output as calling that with off 0 and
     * len a.length.
     */
    public static String hexdump(final byte[] a)
    {
        if (a == null)
            return "null";
        StringBuilder b = new StringBuilder(a.length * 2);
        for (int i = 0; i < a.length; i++)
        {
            int v = a[i] & 0xFF;
            b.append(Integer.toHexString((v >> 4)));
            b.append(Integer.toHexString(v & 0xf));
        }
        return b.toString();   
    }
}
