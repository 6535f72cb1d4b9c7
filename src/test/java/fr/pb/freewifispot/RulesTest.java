/*
 * Checks the fixed rules behind the main list against small tables. These are which signal icon a
 * level in dBm maps to, the channel label of a frequency, the security a saved configuration gets,
 * and the order each NetworksClass comparator gives. Only the channel test builds a Main, without
 * setup(), because canal is an instance method. The other rules are called statically.
 */
package fr.pb.freewifispot;

import static org.junit.Assert.assertEquals;

import android.net.wifi.WifiConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the main screen rests on: signal bands, the channel table, a configuration's security and the list's orders. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void signalBandsGiveTheBoundaryToTheWeakerIcon() {
		// Each pair is a boundary and the value just above it: -90 still gives signal0 while -89
		// gives signal1, and -60 gives signal3 while -59 gives signal4, so a level at -90, -80,
		// -70 or -60 takes the weaker icon.
		int[] dBm = { -999, -1000, -95, -90, -89, -80, -79, -70, -69, -60, -59, -30 };
		int[] icons = { R.drawable.nosignal, R.drawable.nosignal, R.drawable.signal0, R.drawable.signal0,
				R.drawable.signal1, R.drawable.signal1, R.drawable.signal2, R.drawable.signal2,
				R.drawable.signal3, R.drawable.signal3, R.drawable.signal4, R.drawable.signal4 };
		for (int n = 0; n < dBm.length; n++) {
			assertEquals("" + dBm[n], icons[n], Main.signalToDrawable(dBm[n]));
		}
	}

	@Test
	public void channelTable() {
		Main main = Robolectric.buildActivity(Main.class).get();
		for (int channel = 1; channel <= 13; channel++) {
			// Channels 1 to 13 sit 5 MHz apart, from 2412 (2407 + 5 × 1) to 2472 (2407 + 5 × 13),
			// and 2484 is the lone channel 14.
			assertEquals("" + channel, main.canal(2407 + 5 * channel));
		}
		assertEquals("14", main.canal(2484));
		// Any other frequency falls back to its number plus "Mhz": 5180 in the 5 GHz band, and
		// 2413, one above channel 1, so only exact centre values get a channel.
		assertEquals("5180Mhz", main.canal(5180));
		assertEquals("2413Mhz", main.canal(2413));
	}

	@Test
	public void openAuthenticationIsOpenUnlessSharedToo() {
		WifiConfiguration c = new WifiConfiguration();
		c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		c.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		// Key management NONE with OPEN auth counts as no security; once SHARED is allowed as
		// well, the same configuration reads as WEP.
		assertEquals(WifiUtils.SECURITY_NONE, WifiUtils.getWifiConfigurationSecurity(c));
		c.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		assertEquals(WifiUtils.SECURITY_WEP, WifiUtils.getWifiConfigurationSecurity(c));
	}

	static NetworksClass net(int id, String ssid, String security, int level, int prio) {
		// Only id, SSID, security, level and priority vary; the other constructor arguments are
		// the same for every test network.
		return new NetworksClass(id, ssid, "", security, level, 2, "1", prio, false);
	}

	static List<String> sorted(java.util.Comparator<NetworksClass> order, NetworksClass... nets) {
		List<NetworksClass> list = new ArrayList<NetworksClass>(Arrays.asList(nets));
		// Collections.sort is stable, so networks a comparator ranks equal keep the order they
		// were passed in.
		Collections.sort(list, order);
		List<String> names = new ArrayList<String>();
		for (NetworksClass n : list) names.add(n.Ssid());
		return names;
	}

	@Test
	public void comparators() {
		NetworksClass a = net(3, "alpha", "WPA2", -70, 10), b = net(-1, "Bravo", "", -50, -1),
				c = net(5, "charlie", "WEP", -70, 40), d = net(3, "Delta", "", -90, 10);
		// Bravo at -50 comes first; alpha and charlie tie at -70 and keep their input order; Delta
		// at -90 is last.
		assertEquals(List.of("Bravo", "alpha", "charlie", "Delta"), sorted(NetworksClass.LEVEL_COMPARATOR, a, b, c, d));
		// Passed in reverse, the names come out alphabetical ignoring case; a case-sensitive order
		// would put Bravo and Delta before alpha.
		assertEquals(List.of("alpha", "Bravo", "charlie", "Delta"), sorted(NetworksClass.SSID_COMPARATOR, d, c, b, a));
		// The two with empty security, Bravo then Delta in input order, come first, then charlie
		// (WEP) before alpha (WPA2).
		assertEquals(List.of("Bravo", "Delta", "charlie", "alpha"), sorted(NetworksClass.OPEN_COMPARATOR, a, b, c, d));
		// charlie has the highest priority, 40. alpha and Delta share id 3 and priority 10, yet
		// alpha comes first though Delta was passed first, so another field breaks that tie.
		// Bravo, with id and priority -1, is last.
		assertEquals(List.of("charlie", "alpha", "Delta", "Bravo"), sorted(NetworksClass.KNOWN_COMPARATOR, b, d, a, c));
		assertEquals(List.of("charlie", "alpha", "Delta", "Bravo"), sorted(NetworksClass.PRIO_COMPARATOR, b, d, a, c));
	}
}
