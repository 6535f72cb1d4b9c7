/*
 * Posts or refreshes the app's single status-bar notification, using a custom layout that shows
 * the app icon, a Wi-Fi on/off image, a title and a message. Everything is gated by the "notif"
 * preference in the "freewifispot" file, and the "boot" preference chooses between an ongoing and
 * an auto-cancel notification. Tapping the body opens Main, tapping the icon starts AppService,
 * and tapping the Wi-Fi image sends WifiListener a request to flip Wi-Fi. The manager is kept in a
 * static field so that cancelNotif can later remove the same notification.
 */
package fr.pb.freewifispot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;

public class Custom_notif {

	static NotificationManager mNotificationManager;
	static int NOTIF_ICON = R.drawable.icon_notif;
	/**
	 * The notification id reuses the icon's resource id, so every showNotif call replaces the one
	 * notification and cancelNotif removes it.
	 */
	static int NOTIF_ID = R.drawable.icon_notif;
	
	public static void showNotif(CharSequence TITRE, String MSG, boolean son, boolean vibre, Context context) {
				
		SharedPreferences sp = context.getSharedPreferences("freewifispot", Context.MODE_PRIVATE);
		// The stored ETAT_WIFI text, or the app name if none is stored, becomes the title when no
		// title is passed.
		String last_wifi =  sp.getString("ETAT_WIFI", context.getString(R.string.app_name));
		// The ticker text is the title followed directly by the message, with no separator, and
		// each part is added only when it is not taken as empty.
		String notif_msg = "";
		if (TITRE == "") { 
			TITRE = last_wifi;  
		} else { 
			notif_msg += TITRE; }
		if (MSG == "") { 
			MSG = ""; 
		} else { 
			notif_msg += MSG; }
		
		if (sp.getBoolean("notif", true)) {
		
			int wifi = R.drawable.wifi_off;
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wm.isWifiEnabled()) { wifi = R.drawable.wifi_on; } 
			
			// custom notif
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notif);
	        contentView.setImageViewResource(R.id.icon, R.drawable.icon);
	        contentView.setImageViewResource(R.id.image, wifi);
	        contentView.setTextViewText(R.id.text, MSG);
	        contentView.setTextViewText(R.id.title, TITRE);
			
			Notification notif = new Notification(NOTIF_ICON, notif_msg, System.currentTimeMillis());	
			notif.contentView = contentView;
			
			// With "boot" on, the notification is ongoing and cannot be swiped away; otherwise it
			// disappears once tapped.
			if (sp.getBoolean("boot", true)) { notif.flags |= Notification.FLAG_ONGOING_EVENT; } else { notif.flags |= Notification.FLAG_AUTO_CANCEL; }
			
			// Set only here, so cancelNotif does nothing until a notification has been posted in
			// this process.
			mNotificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(context, Main.class);
			PendingIntent cIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notif.contentIntent = cIntent;
			
			// start the app service on touch icon notif
			Intent intent =  new Intent(context, AppService.class);
	        PendingIntent updateIntent = PendingIntent.getService(context, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notif.contentView.setOnClickPendingIntent(R.id.icon, updateIntent);

	        // On/Off Wifi broadcast
	        Intent intent2 =  new Intent(context, WifiListener.class);
	        // Only a fully enabled or fully disabled state adds "chge_wifi". While Wi-Fi is
	        // turning on or off, the broadcast carries no extra.
	        if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
	        	intent2.putExtra("chge_wifi","TO_OFF");
			} else if (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
				intent2.putExtra("chge_wifi","TO_ON");
			}
	        // FLAG_UPDATE_CURRENT with request code 0 makes each call overwrite the extra of the
	        // earlier pending broadcast.
	        PendingIntent updateIntent2 = PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
	        notif.contentView.setOnClickPendingIntent(R.id.image, updateIntent2);
	        
			if (son) { notif.defaults = Notification.DEFAULT_SOUND; }
			if (vibre) { 
				// The pattern alternates wait and vibrate times in milliseconds: wait 100, buzz 6,
				// wait 100, buzz 6.
				long[] i = {100, 6, 100, 6};
				notif.vibrate = i;
				notif.ledOnMS = 1000;
				notif.ledOffMS = 250;
				notif.ledARGB = 0x40D50000;
				notif.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
			
			mNotificationManager.notify(NOTIF_ID, notif);
		}
	}
	
	/**
	 * Does nothing if showNotif has never posted a notification.
	 */
	public static void cancelNotif() {
		if (mNotificationManager != null) { mNotificationManager.cancel(NOTIF_ID); }
	}
	
}
