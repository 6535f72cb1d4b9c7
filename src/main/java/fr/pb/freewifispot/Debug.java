package fr.pb.freewifispot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class Debug {

	/**
	 * Writes data to the private file when the "report" preference is on (default true). With
	 * alasuite the existing content is kept, otherwise the file is overwritten. Synchronized so
	 * concurrent read-then-write calls don't interleave.
	 */
	protected synchronized static void Debug(String file, String data, boolean alasuite, Context context) {

		SharedPreferences sp = context.getSharedPreferences("freewifispot", Context.MODE_PRIVATE);

		if (sp.getBoolean("report", true)) {

			PackageManager pm = context.getPackageManager();
			String version = "";
			try {	
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				version = pi.versionName + " (build "+ pi.versionCode +")";
			} catch (Exception e) {
				e.printStackTrace();
			}

			data = "Version " + version + "\n\n" + data;

			// Masks the stored password for the current SSID (kept quoted by WifiListener, stored
			// unquoted with the login) before logging and writing. Blank passwords are skipped,
			// because replacing "" would insert the mask between every character.
			String pwd = sp.getString(sp.getString("SSID", "").replaceAll("\"", "") + "_mdp", null);
			if (!(pwd == null) && !pwd.trim().equals("")) { data = data.replace(pwd, "****"); } // On cache les mots de passe saisies

			Log.d("Debug", data);

			String readData = new Date().toString()+":"+"\n";
			File deja = new File(context.getFilesDir(), file);
			if ( alasuite && deja.exists() ) {	
				try{
					FileInputStream fIn = context.openFileInput(file);
					// The whole file is read in one buffer sized by available(), and the date goes
					// after it.
					byte[] d1 = new byte[fIn.available()];
					while ((fIn.read(d1)) > 0) {readData = new String(d1) + readData;}
					fIn.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				readData +=  "\n" + data;
				FileOutputStream fos = context.openFileOutput(file, Context.MODE_PRIVATE);
				fos.write(readData.getBytes());
				fos.flush();
				fos.close();
			} catch (Exception e) {
				Log.e("Erreur ecriture log debug", "Exception appending to log file", e);
				e.printStackTrace();
			}

		}

	}

}
