/*
 * Acts on connectivity broadcasts only while an active network is connected, and at most once an
 * hour as tracked by LAST_REPORT. When a report is due, it first deletes private files untouched
 * for 15 days. Report then gathers the files whose names start with the SSID saved as LAST_BUG,
 * deletes them, and hands their text to SendMail. Report relies on onReceive having set SSID_BUG
 * beforehand.
 */
package fr.pb.freewifispot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class NetworkReceiver extends BroadcastReceiver {

	// Report variable
	String SSID_BUG;
	
	// Envoie de la sauvegarde des logs si CONNECTE
	@Override
	public void onReceive(Context context, Intent intent) {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.isConnected()) { // SI on est connecte: c'est bon !
			Log.d("NetworkReceiver", "Context: "+ context + " - CONNECTE: " + activeNetInfo.getTypeName());
			
			// Cherche erreurs a envoyer et send le mail
			SSID_BUG = context.getSharedPreferences("freewifispot", Context.MODE_PRIVATE).getString("LAST_BUG",  "");
			
			// Check the last time we reported to avoid twice!
			if ( ( context.getSharedPreferences("freewifispot", Context.MODE_PRIVATE).getLong("LAST_REPORT", 0) + 3600000) >= System.currentTimeMillis() ) { // 1 heure mini entre 2 sendport
				// With no LAST_REPORT stored, the default 0 gives 0 + 3600000, which is below the
				// current time, so the first report goes ahead.
				Log.d("NetworkReceiver", "Report delayed");
				return;
			} else {
				String[] fl = context.getApplicationContext().fileList(); 
				for (int h=0;h<fl.length;h++) {
					File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath()+"/"+ fl[h]);
					long mod_time = file.lastModified();
					Log.d("last_modif", fl[h]+" "+mod_time);
					// 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms, which still fits in an int. A
					// mod_time of 0, returned when the time cannot be read, skips the file.
					if ( mod_time > 0 && ((System.currentTimeMillis() - mod_time) >= ( 15 * 24 * 60 * 60 * 1000) ) ) { // supprime les fichiers de log datant de plus de 15 jours
						context.getApplicationContext().deleteFile(fl[h]);
						Log.d("last_modif", fl[h]+" => DMDE SUPPR ce fichier");
					}
				}
				// Runs after the pruning, so files older than 15 days are never included in a
				// report.
				Report(context);
			}

		}
	}
	
	protected synchronized void Report(Context mContext) {

		// Honours the "report" preference, which defaults to on.
		if (!mContext.getSharedPreferences("freewifispot", Context.MODE_PRIVATE).getBoolean("report", true)) {
			return;
		}

		if (!TextUtils.isEmpty(SSID_BUG)) {
			Log.d("NetworkReceiver", "Try to report");
			// The timestamp is saved before any file is read, so the one-hour wait starts even if
			// no file matches.
			mContext.getSharedPreferences("freewifispot", Context.MODE_PRIVATE).edit().putLong("LAST_REPORT", System.currentTimeMillis()).commit();
			String[] fl = mContext.fileList(); 
			String readData = "";
			String ALL = "";
			String q;
			for (int h=0;h<fl.length;h++) { // reading files to send
				q = fl[h];
				// Only files whose names start with the last bug's SSID are included.
				if ( q.startsWith( SSID_BUG ) ) { // Send logs only for last bug
					ALL += "---- ------- ----\n";
					ALL += "---- FICHIER: " + q + " ----\n";
					ALL += "---- ------- ----\n\n";
					try{
						readData = "";
						FileInputStream fIn = mContext.openFileInput(q);
						byte[] d1 = new byte[fIn.available()];
						while ((fIn.read(d1)) > 0) {readData = new String(d1);}                  
						ALL += readData + "\n\n";
						fIn.close();
						// A file is deleted only after its contents have been added, and not if
						// reading it threw.
						mContext.deleteFile(fl[h]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// ALL keeps its initial empty value when no file matched, and then nothing is sent.
			if (ALL != "") { // Send files
				Log.d("NetworkReceiver", "Reporting "+SSID_BUG);
				// Passes the SSID and the assembled text, headed by "Bug sur: ", to SendMail, then
				// records that SSID as LAST_SSID_REPORT.
				new SendMail().execute(SSID_BUG, "Bug sur: " + SSID_BUG + "\n\n" + ALL);
				mContext.getSharedPreferences("freewifispot", Context.MODE_PRIVATE).edit().putString("LAST_SSID_REPORT", SSID_BUG).commit();
			}
		}

	}
	
}
