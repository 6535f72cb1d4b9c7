/*
 * A started service that makes one pass over Wi-Fi scan results each time it is started, then
 * stops itself. If the starting broadcast reports Wi-Fi already connected or connecting, it does
 * nothing. Otherwise it finds the first scanned network that has non-empty capabilities and
 * matches a saved configuration, and switches to it. Open networks seen before that match are
 * collected by SSID.
 */
package fr.pb.freewifispot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HotspotService extends Service {
	
	private static long lastCalled = -1;
	private static final int MIN_PERIOD_BTW_CALLS = 10000;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// The work runs on the main thread inside onStart, and stopSelf follows at once, so each
		// start handles exactly one intent.
		discover(intent);
		
		stopSelf();
	}
	
	public void discover(Intent intent) {

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The NetworkInfo extra is present only on network-state broadcasts; with any other intent
		// it is null and the scan always goes ahead.
		NetworkInfo ni = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (ni != null && (ni.isConnectedOrConnecting()) && (ni.getType() == ConnectivityManager.TYPE_WIFI)) return;

		Set<String> scanResultsKeys = new HashSet<String>();

		int otherID = -1;

		final List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
		if ((configuredNetworks != null) && !configuredNetworks.isEmpty()) {
			final List<ScanResult> scanResults = wm.getScanResults();
			if ((null != scanResults) && (!scanResults.isEmpty())) {
				for (ScanResult scanResult : scanResults) {
					for (WifiConfiguration wc : configuredNetworks) {
						// Saved SSIDs are stored in quotes, so the quotes are stripped before
						// comparing; a match also needs non-empty capabilities.
						if (wc.SSID.replaceAll("\"", "").equals(scanResult.SSID) && !scanResult.capabilities.equals("")) {
							otherID = wc.networkId;
							break;
						}
					}
					// The outer loop stops at the first match, so scan-result order decides which
					// network is chosen.
					if (otherID > -1) break;
					if (scanResult.capabilities.equals("")) {
						scanResultsKeys.add(scanResult.SSID.replaceAll("\"", ""));
					}
				}

				if (otherID > -1) {
					wm.disconnect();
					// Passing true to enableNetwork disables every other configured network; if
					// that call fails, the service falls back to reconnecting.
					if (!wm.enableNetwork(otherID, true)) {
						wm.reconnect();
					}
				}

			}
		}
		
	}

}
