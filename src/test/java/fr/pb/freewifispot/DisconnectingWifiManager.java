/*
 * Counts WifiManager.disconnect() calls in a static field and reports success, so tests can assert
 * how often the app dropped a network.
 */
package fr.pb.freewifispot;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** Robolectric's WifiManager shadow, with the disconnect that it lacks, counted. */
@Implements(WifiManager.class)
public class DisconnectingWifiManager extends ShadowWifiManager {

	/**
	 * Shared by all tests; each test resets it to 0 before acting.
	 */
	static int disconnects;

	@Implementation
	protected boolean disconnect() {
		disconnects++;
		return true;
	}
}
