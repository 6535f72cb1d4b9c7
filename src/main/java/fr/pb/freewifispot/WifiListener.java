/*
 * Turns Wi-Fi broadcasts into notifications and starts the Internet check once connected.
 * onReceive saves the current SSID to the shared preferences, where VerifInternet.grabIt reads it,
 * then either switches Wi-Fi on or off when the chge_wifi extra asks, or builds a status text for
 * the radio state or the connection's detailed state. On CONNECTED it schedules AppService through
 * AlarmManager after the configured delay. The last status text is saved, and
 * OnBootReceiver.demarre runs whenever Wi-Fi is disabled.
 */
package fr.pb.freewifispot;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiListener extends BroadcastReceiver {
	static boolean vibreur;

	private WifiManager wm;
	
	SharedPreferences sp;
	
	protected NotificationManager mNotificationManager;

	protected String SSID = "";
	
	String ETAT_WIFI = "";
	
	NetworkInfo ni;
	WifiInfo wi;


	@Override
	public void onReceive(Context context, Intent intent) {

		// mNotificationManager : pour les notifs
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Informations sur le wifi et l'intent

		ni = (NetworkInfo) intent.getParcelableExtra("networkInfo");

		wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wi = wm.getConnectionInfo();

		// A null SSID leaves the field's earlier value, initially empty.
		if (wi.getSSID() != null) {
			SSID = wi.getSSID();

		}

		sp = context.getSharedPreferences("freewifispot",
				Context.MODE_PRIVATE);

		// Written on every broadcast, before any branch, so grabIt sees this name at its next run.
		sp.edit().putString("SSID", SSID).commit();

		String chge_wifi = intent.getStringExtra("chge_wifi");
		String action = intent.getAction();

		// A chge_wifi request takes priority: the action branches then do not run and do not
		// update ETAT_WIFI.
		if (chge_wifi != null && chge_wifi.equals("TO_ON")) {
			wm.setWifiEnabled(true);
		}

		else if (chge_wifi != null && chge_wifi.equals("TO_OFF")) {
			wm.setWifiEnabled(false);
		}

		//C'est lui qui reçoit l'intent quand rien n'est demandé donc c'est la même cinématique
		else if (action != null
				&& action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {

			// The radio state is read from WifiManager, not from the intent's extras.
			if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
				ETAT_WIFI = context.getString(R.string.wifi_enabling);
			} else if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				ETAT_WIFI = context.getString(R.string.wifi_enabled);
			} else if (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
				ETAT_WIFI = context.getString(R.string.wifi_disabling);
			} else if (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
				ETAT_WIFI = context.getString(R.string.wifi_disabled);

			} else {
				ETAT_WIFI = context.getString(R.string.wifi_unknown);
			}

			Custom_notif.showNotif(ETAT_WIFI, "", false, false, context);

		}

		else if (action != null
				&& action.equals("android.net.wifi.STATE_CHANGE")) {

			// ni comes from this broadcast's networkInfo extra; a reason is preferred over extra
			// info when both exist.
			if (ni.getDetailedState() == DetailedState.FAILED) {

				ETAT_WIFI = context
						.getString(R.string.wifi_failed);

				if (ni.getReason() != null) {

					ETAT_WIFI = ETAT_WIFI + " (" + ni.getReason() + ")";
				}

				else if (ni.getExtraInfo() != null) {

					ETAT_WIFI = ETAT_WIFI + " [" + ni.getExtraInfo() + "]";
				}

			} else if (ni.getDetailedState() == DetailedState.SCANNING) {
				ETAT_WIFI = context.getString(R.string.wifi_scan);
			} else if (ni.getDetailedState() == DetailedState.IDLE) {
				ETAT_WIFI = context.getString(R.string.wifi_idle);
			} else if (ni.getDetailedState() == DetailedState.OBTAINING_IPADDR) {
				ETAT_WIFI = SSID
						+ ": "
						+ context
								.getString(R.string.wifi_ip)
								.toLowerCase();
			} else if (ni.getDetailedState() == DetailedState.AUTHENTICATING) {
				ETAT_WIFI = SSID
						+ ": "
						+ context
								.getString(R.string.authentif)
								.toLowerCase();
			} else if (ni.getDetailedState() == DetailedState.CONNECTING) {
				ETAT_WIFI = context.getString(R.string.connexion);
			} 
			
			// lancement du service après le délai configuré

			else if (ni.getDetailedState() == DetailedState.CONNECTED) {

				ETAT_WIFI = SSID
						+ ": "
						+ context
								.getString(R.string.connected).toLowerCase()
						+ " "
						+ WifiUtils.UnderstandableIp(wi
								.getIpAddress());

				Intent svcintent = new Intent(context, AppService.class);
				// Request code and flags 0 give the same PendingIntent each time, so a later set
				// replaces an alarm still pending and repeated CONNECTED events keep one scheduled
				// start.
				PendingIntent pendingIntent = PendingIntent.getService(
						context, 0, svcintent, 0);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Delay in seconds; text that does not parse leaves 0 and a negative value becomes
				// 0, so "30" fires 30000 ms after now and "-5" fires at once.
				String delaiStr = sp.getString("delai", "0");
				int delai = 0;
				try {
					delai = Integer.parseInt(delaiStr);

				} catch (Throwable e) {

				}

				long currentTimeMillis = System.currentTimeMillis();

				if (delai<0) delai=0;
				
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						currentTimeMillis+(delai * 1000), pendingIntent);
				
			}

			else if (ni.getDetailedState() == DetailedState.DISCONNECTED) {
				ETAT_WIFI =  context.getString(R.string.disconnected);
				
			}

			else if (ni.getDetailedState() != null) {
				// Any other detailed state shows the coarse state with the detailed one in
				// brackets.
				ETAT_WIFI = ni.getState() + " ("
						+ ni.getDetailedState() + ")";
			}

			// je lance la notif
			Custom_notif.showNotif(ETAT_WIFI, "", false, false, context);
		}	
				
		// Saved only once some branch replaced the initial empty text, keeping the last status in
		// the preferences.
		if (ETAT_WIFI != "") {
			sp.edit().putString("ETAT_WIFI", ETAT_WIFI).commit();
		}
		
		// Si le wifi est coupé
		if (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
			// Checked after every broadcast, chge_wifi requests included.
			OnBootReceiver.demarre(context);
			
		}

	}

}
