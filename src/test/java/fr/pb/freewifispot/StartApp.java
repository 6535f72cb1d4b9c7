/*
 * Builds the scene before the activity exists: Wi-Fi on, two saved networks and three scan
 * results. It then starts Main with the package's launch intent and idles the looper so the list
 * is filled. It prints the title, the Wi-Fi status line and each row's SSID, text and level. Last,
 * it draws the window's decor view into a bitmap and writes that as a PNG.
 */
package fr.pb.freewifispot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part: starts the app by its launcher activity, as Android would, with Wi-Fi on, two
 * saved networks and three in range; prints the main screen and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Set before the activity is built, so the state and its sticky broadcast are already
		// there when Main starts.
		Radio.wifi(WifiManager.WIFI_STATE_ENABLED);
		Radio.known("Maison", WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Status.ENABLED, 40);
		Radio.known("Gare-WiFi", WifiConfiguration.KeyMgmt.NONE, WifiConfiguration.Status.ENABLED, 10);
		// Maison is saved and in range, Gare-WiFi is saved but not in range, and Cafe and Voisin
		// are only in range; 2437, 2412 and 2462 are channels 6, 1 and 11 by 2407 + 5 × channel.
		Radio.scan(Radio.inRange("Maison", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -52, 2437),
				Radio.inRange("Cafe", "00:11:22:33:44:66", "[ESS]", -71, 2412),
				Radio.inRange("Voisin", "00:11:22:33:44:77", "[WPA-PSK-TKIP][ESS]", -88, 2462));

		// Taken from the package manager, so Main gets the intent the launcher entry would send.
		Intent launch = Radio.context().getPackageManager().getLaunchIntentForPackage(Radio.context().getPackageName());
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		ShadowLooper.idleMainLooper();

		System.out.println("== " + main.getTitle() + " ==");
		System.out.println(((TextView) main.findViewById(R.id.wifi_etat)).getText());
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// The level comes from Main.NETWORKS_SORTED at the same index, which assumes the adapter
		// lists rows in that static list's order.
		for (int n = 0; n < list.getAdapter().getCount(); n++) {
			View row = list.getAdapter().getView(n, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.ssid)).getText() + "  ["
					+ ((TextView) row.findViewById(R.id.text)).getText() + "]  "
					+ Main.NETWORKS_SORTED.get(n).Level() + " dBm");
		}

		View screen = main.getWindow().getDecorView();
		// Sized from the decor view, which setup() has laid out; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels are drawn only because the class runs in NATIVE graphics mode.
		screen.draw(new android.graphics.Canvas(bitmap));
		// Relative to the working directory; the target folder must already exist, or
		// FileOutputStream throws.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
