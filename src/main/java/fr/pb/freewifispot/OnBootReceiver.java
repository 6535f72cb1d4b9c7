/*
 * Shows or clears the app's notification when a broadcast arrives. For a package-replaced
 * broadcast it acts only when the replaced package is this app, and for any other action it always
 * acts.
 */
package fr.pb.freewifispot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((intent.getAction().equals("android.intent.action.PACKAGE_REPLACED") && intent
				.getData().getSchemeSpecificPart().equals(context.getPackageName()))
				|| (!intent.getAction().equals("android.intent.action.PACKAGE_REPLACED"))) {
			demarre(context);
			Log.d(context.getPackageName(),
					"Action Received: " + intent.getAction() + " From intent: "
							+ intent);
		}
	}

	/**
	 * The "boot" preference (default false) decides the outcome: when set, the notification
	 * inviting the user to open the app is shown; when unset, it is cancelled.
	 */
	protected static void demarre(Context context) {
		if (!context.getSharedPreferences("freewifispot", Context.MODE_PRIVATE).getBoolean("boot",
				false)) {
			Custom_notif.cancelNotif();
		} else {
			Custom_notif.showNotif("", context.getString(R.string.clik_open),
					false, false, context);
		}
	}
}
