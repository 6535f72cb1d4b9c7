/*
 * Shows a one-time suggestion dialog for another app. Show reads a boolean flag from the default
 * preferences, opens the dialog only while the flag is false, then writes true right away, so the
 * suggestion appears at most once whatever the user answers. Dialog chooses English or French text
 * and, on yes, opens the store page; no simply closes it.
 */
package fr.pb.freewifispot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Locale;

public class PubApp {

	protected static String KEY="reveil";
	protected static String ALERT = "Example42 has the honor to offer new application, downloadable for free on Play Store: \"Clock (modern)\".";
	
	public static void Show(final Activity context) {
		
        SharedPreferences MyPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean last = MyPref.getBoolean(KEY, false);
        
        if (!last) Dialog(context);
        
        // Written before the user answers, so a dialog dismissed by leaving the activity is still
        // never shown again.
        MyPref.edit().putBoolean(KEY, true).commit();
	}
	
	public static void Dialog(final Activity context) {
		//------- en Anglais par defaut
		if (Locale.getDefault().getLanguage().equals("fr")) {
			// Overwrites the static text, so the French wording stays in place for the rest of the
			// process.
			ALERT = "Example42 vous suggère sa nouvelle application, téléchargeable gratuitement sur le Play Store: \"Réveil moderne\". Souhaitez-vous en savoir plus ?";
        }
        new AlertDialog.Builder(context)
        .setCancelable(false)
        .setMessage(ALERT)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fr.pb.deskclock"));
                // Lets the store page start from a context outside the current task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
	}
	
}
