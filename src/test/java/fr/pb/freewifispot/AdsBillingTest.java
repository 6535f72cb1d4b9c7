/*
 * Checks that an unpaid user gets the banner and a delayed interstitial, and that a failed
 * purchase leaves premium off. Only an owned premium purchase that carries Billing.PAYLOAD sets
 * the "premium" preference and hides the banner. Each test starts unpaid with Wi-Fi on and a scan,
 * and ends by emptying the static purchase inventory so one test's purchases never reach the next.
 */
package fr.pb.freewifispot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.utils.Inventory;
import com.android.vending.utils.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The ads and the premium purchase, through the ads and billing stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsBillingTest {

	@Before
	public void unpaid() {
		// mIsPremium is static, so a premium left on by an earlier test would hide the ads here.
		Billing.mIsPremium = false;
		Radio.wifi(WifiManager.WIFI_STATE_ENABLED);
		Radio.scan();
	}

	@After
	public void empty() {
		Inventory.clearPurchases();
	}

	View banner() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Runs the tasks Main posted during setup, so the banner's state reflects them before it
		// is read.
		ShadowLooper.idleMainLooper();
		return main.findViewById(R.id.adView);
	}

	boolean premium() {
		// The flag lives in a preferences file named after Billing.PAYLOAD and defaults to false.
		return Radio.context().getSharedPreferences(Billing.PAYLOAD, Context.MODE_PRIVATE).getBoolean("premium", false);
	}

	@Test
	public void bannerForAnUnpaidUserAndInterstitialOnceLoaded() {
		View banner = banner();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Ad", ((TextView) banner).getText().toString());

		Pref pref = Robolectric.buildActivity(Pref.class).setup().get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		AdMob.interstitialShow(pref, "hotspot");
		// Nothing is shown at the call itself: the interstitial's dialog only appears once the
		// main looper runs.
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
		ShadowLooper.idleMainLooper();
		assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void purchaseFailsAndPremiumStaysOff() {
		Pref pref = Robolectric.buildActivity(Pref.class).setup().get();
		assertFalse(premium());
		// Clicking the "pub" preference starts the purchase. With an empty inventory it fails and
		// an error alert is shown.
		pref.findPreference("pub").getOnPreferenceClickListener().onPreferenceClick(pref.findPreference("pub"));
		String alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(alert, alert.startsWith("Error: Error purchasing"));
		assertFalse(premium());
		assertFalse(Billing.isPremium(pref));
	}

	@Test
	public void ownedPurchaseWithTheAppsPayloadMakesPremium() {
		Inventory.addPurchase(new Purchase(Billing.SKU_PREMIUM, Billing.PAYLOAD));
		Robolectric.buildActivity(Pref.class).setup();
		assertTrue(premium());
		assertEquals(View.GONE, banner().getVisibility());
	}

	@Test
	public void purchaseWithAnotherPayloadIsRefused() {
		// The SKU is the same but the payload differs from Billing.PAYLOAD, so the purchase must
		// not count.
		Inventory.addPurchase(new Purchase(Billing.SKU_PREMIUM, "copie"));
		Robolectric.buildActivity(Pref.class).setup();
		assertFalse(premium());
		assertEquals(View.VISIBLE, banner().getVisibility());
	}
}
