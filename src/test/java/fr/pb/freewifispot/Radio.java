/*
 * Sets up the Wi-Fi state a test needs before it builds an activity: saved networks, scan results,
 * whether Wi-Fi is on, and the current connection. All of it is stored in Robolectric's shadows of
 * the system managers. Every helper is static and writes to the managers of the one application
 * context, so calls add up within a test. A test must make them before the code under test reads
 * those managers.
 */
package fr.pb.freewifispot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi world of the tests, set through Robolectric's WifiManager and ConnectivityManager shadows. */
class Radio {

	/**
	 * Every helper goes through this application context, so the managers and sticky broadcasts it
	 * touches are the ones the activities under test see.
	 */
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static WifiManager wm() {
		return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
	}

	/** Saves a network as the system holds it: quoted SSID, key management (WPA2 for a PSK), status and priority. */
	static int known(String ssid, int keyMgmt, int status, int priority) {
		WifiConfiguration c = new WifiConfiguration();
		// The saved list keeps the SSID in quotes, while inRange() keeps it bare as a scan does,
		// so Maison is saved with quotes and scanned without them.
		c.SSID = "\"" + ssid + "\"";
		c.allowedKeyManagement.set(keyMgmt);
		if (keyMgmt == WifiConfiguration.KeyMgmt.WPA_PSK) {
			c.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		}
		c.status = status;
		c.priority = priority;
		// Returns the id addNetwork assigns, which is the value connect() expects as networkId.
		return wm().addNetwork(c);
	}

	static ScanResult inRange(String ssid, String bssid, String capabilities, int level, int frequency) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.capabilities = capabilities;
		r.level = level;
		r.frequency = frequency;
		return r;
	}

	static void scan(ScanResult... results) {
		// Copied into an ArrayList because Arrays.asList gives only a fixed-size view of the
		// varargs array; each call sets the whole scan anew rather than adding to it.
		shadowOf(wm()).setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
	}

	/** Wi-Fi on or off, with the sticky broadcast the system sends. */
	static void wifi(int state) {
		shadowOf(wm()).setWifiState(state);
		Intent i = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
		i.putExtra(WifiManager.EXTRA_WIFI_STATE, state);
		// Sticky, so a receiver registered after this call, such as one an activity registers
		// while starting, still gets the last state at once.
		context().sendStickyBroadcast(i);
	}

	/** Connected to ssid (network id) with an active Wi-Fi connection. */
	static NetworkInfo connect(String ssid, int networkId, int rssi) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setRssi(rssi);
		shadowOf(wm()).setConnectionInfo(info);
		// Subtype 0 and available; the same NetworkInfo is returned so a test can compare it with
		// what the code reads back.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ni);
		return ni;
	}

	static List<WifiConfiguration> configured() {
		// Reads back what addNetwork stored through known().
		return wm().getConfiguredNetworks();
	}
}
