package fr.pb.freewifispot;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.Protocol;
import android.text.TextUtils;
import android.util.Log;

public class WifiUtils {

	    /** An open access point. */
	    public static final String SECURITY_NONE = "";
	    /** An access point secured by a pre-shared key. */
	    public static final String SECURITY_PSK = "PSK";
	    public static final String SECURITY_EAP = "WPA-EAP";
	    public static final String SECURITY_WEP = "WEP";
	    /** A WPA AP that simultaneously supports the WPA2 standard. */
	    public static final String SECURITY_WPA_WPA2 = "WPA-WPA2";
	    public static final String SECURITY_WPA2 = "WPA2";
	    public static final String SECURITY_WPA = "WPA";

	    private static final String TAG = "WifiUtils";
	    
	    /**
	     * Gets the security mode from a WifiConfiguration.
	     * @param wifiConfig the WifiConfiguration object to be used
	     * @return A string containing one of SECURITY_NONE, SECURITY_WEP,
	     * SECURITY_EAP, SECURITY_WPA_WPA2, SECURITY_WPA2 or SECURITY_WPA.
	     */
	    protected static String getWifiConfigurationSecurity(WifiConfiguration wifiConfig) {

	        if (wifiConfig.allowedKeyManagement.get(KeyMgmt.NONE)) {
	            // If we never set group ciphers, wpa_supplicant puts all of them.
	            // For open, we don't set group ciphers.
	            // For WEP, we specifically only set WEP40 and WEP104, so CCMP
	            // and TKIP should not be there.
	            if (!wifiConfig.allowedGroupCiphers.get(GroupCipher.CCMP)
	                    && (wifiConfig.allowedGroupCiphers.get(GroupCipher.WEP40)
	                            || wifiConfig.allowedGroupCiphers.get(GroupCipher.WEP104))) {
	                return SECURITY_WEP;
	            } else if (wifiConfig.allowedAuthAlgorithms.get(AuthAlgorithm.LEAP)) {
	                return SECURITY_EAP;
	            } else if (wifiConfig.allowedAuthAlgorithms.get(AuthAlgorithm.OPEN)) {
	                return wifiConfig.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED) ? SECURITY_WEP : SECURITY_NONE;
	            } else if (wifiConfig.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED)) {
	                return SECURITY_WEP;
	            } else {
	                return SECURITY_NONE;
	            }
	        } else if (wifiConfig.allowedProtocols.get(Protocol.RSN)) {
	            return SECURITY_WPA2;
	        } else if (wifiConfig.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
	                || wifiConfig.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
	            return SECURITY_EAP;
	        } else if (wifiConfig.allowedProtocols.get(Protocol.WPA)) {
	            return SECURITY_WPA;
	        } else {
	            android.util.Log.w(TAG, "Unknown security type from WifiConfiguration, falling back on open.");
	            return SECURITY_NONE;
	        }
	    }
	    
	    
	    /**
	     * Get the security mode from a WifiConfiguration.
	     * @param config the configuration.
	     * @return the security mode from the configuration.
	     */
	    static String getSecurity(WifiConfiguration config) {
	        // PSK is tested first, so a config allowing both PSK and EAP reports PSK. With
	        // neither, only the presence of wepKeys[0] separates WEP from open.
	        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
	            return SECURITY_PSK;
	        }
	        if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) ||
	                config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
	            return SECURITY_EAP;
	        }
	        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
	    }
	    
	    static String getSecurity(ScanResult result) {
	        // WEP is tested before PSK and EAP, so any capability string containing "WEP" reports
	        // WEP.
	        if (result.capabilities.contains("WEP")) {
	            return SECURITY_WEP;
	        } else if (result.capabilities.contains("PSK")) {
	            // "WPA-PSK" is not a substring of "WPA2-PSK", so the two flags are independent;
	            // "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" gives SECURITY_WPA_WPA2.
	            boolean wpa1 = result.capabilities.contains("WPA-PSK");
	            boolean wpa2 = result.capabilities.contains("WPA2-PSK");
	            if (wpa2 && wpa1) {
	                return SECURITY_WPA_WPA2;
	            } else if (wpa2) {
	                return SECURITY_WPA2;
	            } else if (wpa1) {
	                return SECURITY_WPA;
	            } else {
	                // shouldn't happen, but just in case
	                android.util.Log.w(TAG, "Received abnormal flag string: " + result.capabilities);
	                return SECURITY_PSK;
	            }
	        } else if (result.capabilities.contains("EAP")) {
	            return SECURITY_EAP;
	        }
	        return SECURITY_NONE;
	    }
	    
	    protected static boolean isHex(String key) {
	        // An empty string has no bad character and returns true; callers must check the length
	        // themselves.
	        for (int i = key.length() - 1; i >= 0; i--) {
	            final char c = key.charAt(i);
	            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f')) {
	                return false;
	            }
	        }
	        return true;
	    }
	    /**
	     * Check to see if the current string is a valid hexadecimal WEP key:
	     * 10, 26 or 58 hexadecimal digits.
	     * @param wepKey The string of the WEP key to be checked.
	     * @return <code>true</code> if this is a valid WEP key, <code>false</code>
	     * otherwise.
	     */
	    protected static boolean isHexWepKey(String wepKey) {
	        final int len = wepKey.length();

	        // WEP-40, WEP-104, and some vendors using 256-bit WEP (WEP-232?)
	        if (len != 10 && len != 26 && len != 58) {
	            return false;
	        }

	        return isHex(wepKey);
	    }

	    /**
	     * Wrap with double quotes if the parameter is not empty and not already quoted.
	     * @param string the string to be wrapped with quotes.
	     * @return the wrapped string.
	     */
	    protected static String convertToQuotedString(String string) {
	        if (TextUtils.isEmpty(string)) {
	            return "";
	        }

	        final int lastPos = string.length() - 1;
	        // The isEmpty test above already rules out lastPos < 0. A lone '"' counts as quoted
	        // and is returned unchanged; "abc" becomes "\"abc\"".
	        if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
	            return string;
	        }

	        return "\"" + string + "\"";
	    }
	    
	    

	    public static String UnderstandableIp(int ip) {
	        // The lowest byte is the first octet: 0x0100A8C0 gives 192.168.0.1. The masks keep
	        // each part in 0..255, even for negative ints.
	        int[] ipAddr = {
	                (ip & 0xff),
	                (ip >> 8) & 0xff,
	                (ip >> 16) & 0xff,
	                (ip >> 24) & 0xff
	        };


	        return ipAddr[0] + "." + ipAddr[1] + "." + ipAddr[2] + "." + ipAddr[3];
	    }

	
}
