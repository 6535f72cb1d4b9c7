/*
 * Toggles Wi-Fi when power is plugged or unplugged, following the force_wifi_on and force_wifi_off
 * preferences. The wifi_modified flag records that this receiver turned Wi-Fi on. Unplugging
 * therefore turns off only Wi-Fi it enabled itself, and the flag is cleared afterwards.
 */
package fr.pb.freewifispot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

public class BatteryListener extends BroadcastReceiver {

	protected static final String TAG = "FreeWiFiSpot-battery";

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		SharedPreferences sp = context.getSharedPreferences("freewifispot", Context.MODE_PRIVATE);
		SharedPreferences.Editor E = sp.edit();

		if (action.equals(Intent.ACTION_POWER_CONNECTED)) {

			if (sp.getBoolean("force_wifi_on", false) && !wm.isWifiEnabled()) {

				Custom_toast.showToast(context.getString(R.string.wifi_on), context);

				// The flag is set only when the system reports that the switch succeeded.
				if (wm.setWifiEnabled(true))
					E.putBoolean("wifi_modified", true).commit();

			}

		} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {

			if (sp.getBoolean("force_wifi_off", false) && wm.isWifiEnabled() && sp.getBoolean("wifi_modified",
					false)) {

				wm.setWifiEnabled(false);
				Custom_toast.showToast(context.getString(R.string.wifi_off), context);

				E.putBoolean("wifi_modified", false).commit();

			}
		}

	}
}
