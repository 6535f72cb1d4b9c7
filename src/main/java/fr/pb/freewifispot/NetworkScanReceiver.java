/*
 * Reacts to a broadcast by checking, at most once every 20 seconds, whether the device is on an
 * open Wi-Fi network while a secured network it already knows is in range, and if so switches to
 * that network. The time of the last run is kept in the "freewifispot" shared preferences under
 * "lastScan", so the throttle holds across receiver instances. The check runs only when the
 * "onoff" preference is set (default true), Wi-Fi is on and the active network is connected. The
 * switch also needs "forceSecure" (default false).
 */
package fr.pb.freewifispot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class NetworkScanReceiver extends BroadcastReceiver {

	private static String TAG = NetworkScanReceiver.class.getName();
	/**
	 * Minimum gap between two checks in milliseconds: 1000 * 20 = 20000, that is 20 seconds.
	 */
	private final static int MIN_PERIOD_BTW_CALLS = 1000 * 20;
	protected static long lastCalled = -1;

	@Override
	public void onReceive(final Context context, Intent intent) {
		long now = System.currentTimeMillis();
		SharedPreferences sp = context.getSharedPreferences("freewifispot", Context.MODE_PRIVATE);
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		Log.d(TAG,
				"Action Received: " + intent.getAction()
						+ " From intent: " + intent);

		// évite les exécutions trop rapprochées
		lastCalled = sp.getLong("lastScan", 0);
		Log.d(TAG, "Derniere execution: " + lastCalled);
		// With "lastScan" defaulting to 0 the first run always passes; a broadcast at now=30000
		// after a run at 15000 is skipped, since the gap of 15000 is not over 20000.
		if ((now - lastCalled) > MIN_PERIOD_BTW_CALLS) {
			// The timestamp is stored before the check itself, so a check that later gives up
			// still counts as a run; commit writes synchronously, so the next broadcast reads the
			// new value.
			sp.edit().putLong("lastScan", now).commit();

			Log.d(TAG, "Vérifie l'existence de réseaux prioritaires");
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager
					.getActiveNetworkInfo();

			if (sp.getBoolean("onoff", true) && wm.isWifiEnabled()
					&& ni != null && ni.isConnected()) {
				WifiInfo wi = wm.getConnectionInfo();
				List<WifiConfiguration> configured = wm.getConfiguredNetworks();

				String SSID = "";
				if(wi.getSSID() != null){
					// The reported SSID is wrapped in double quotes; stripping them lets it be
					// compared with the plain SSIDs of scan results.
					SSID = wi.getSSID().replaceAll("\"", "");
				}
				
				int networkId = wi.getNetworkId();

				// The network counts as open unless its configuration (the one with its network id)
				// reports a security type. An id with no configuration leaves it open.
				boolean opened = true;
				if (networkId > -1) {
					for (WifiConfiguration wc : configured) {
						if (wc.networkId == networkId && WifiUtils.getSecurity(wc) != "") {
							opened = false;
							Log.d(TAG, SSID
									+ ": réseau NON-ouvert "
									+ WifiUtils.getSecurity(wc));
						}
					}
				}
				// Switching is attempted only for an open current network, never when it is
				// already secured.
				if (sp.getBoolean("forceSecure", false) && opened) {
					int otherID = -1;
					String otherSSID = "";
					List<ScanResult> scan = wm.getScanResults();
					if (scan != null && !scan.isEmpty() && configured != null
							&& !configured.isEmpty()) {
						// recherche si un réseau prioritaire est dispo
						outerLoop: for (ScanResult sc : scan) {
							for (WifiConfiguration wc : configured) {
								// Takes the first scan result, in scan order, whose SSID differs
								// from the current one, matches a configured network once quotes
								// are stripped, and reports a security type; the labelled break
								// ends both loops at that match.
								if (!sc.SSID.equals(SSID)) {
									if (wc.SSID.replaceAll("\"", "").equals(sc.SSID)) {
										if (!WifiUtils.getSecurity(sc).equals(
												"")) {
											otherID = wc.networkId;
											otherSSID = sc.SSID;
											break outerLoop;
										}
									}
								}
							}
						}
						if (otherID > -1) {
							Custom_notif.showNotif("", context.getString(R.string.prio)+": "
									+ otherSSID, false, false, context);
							Log.d(TAG, context.getString(R.string.prio)+": " + otherSSID
									+ " - Actuel: " + SSID);
							// After disconnecting, enableNetwork with true asks the system to
							// connect to the chosen network and disable the others; if that call
							// returns false, reconnect asks for a plain reconnection instead.
							wm.disconnect();
							if (!wm.enableNetwork(otherID, true))
								wm.reconnect();
						}
					}
				} else {
					Log.d(TAG, "Param réseau prioritaire désactivé! Abandon");
				}
			} else {
				Log.d(TAG, "Connexion auto désactivée OU Wifi non connecté! Abandon...");
			}
		}

	}
}
