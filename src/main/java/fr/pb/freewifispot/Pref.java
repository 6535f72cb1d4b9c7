/*
 * Builds the app's settings screen and keeps every preference read and write on one private
 * preference file, because both getSharedPreferences variants return that file. onCreate registers
 * this activity as change listener, inflates the preference XML, then wires click handlers that
 * open other activities, the system Wi-Fi screens or the purchase flow. It also scans the app's
 * private files for debug logs, which feed a hidden viewer opened by repeated clicks. Changes to
 * the "boot" key restart the boot handling; onDestroy flags data for backup and unregisters the
 * listener.
 */
package fr.pb.freewifispot;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.util.ArrayList;

public class Pref extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected final static String TAG = "freewifispot-pref";

	protected final static String KEY_PREFS = "freewifispot";
	protected final static String KEY_BUG = "report";
	protected final static String KEY_SON = "son";
	protected final static String KEY_NOTIF = "notif1";
	protected final static String KEY_VIBREUR = "vibreur";
	protected final static String KEY_NOTIFOK = "persistant";
	protected final static String KEY_FORCEWIFI = "force_wifi";
	protected final static String KEY_NOTIF2 = "notif2";
	protected final static String KEY_ONOFF = "onoff";
	protected final static String KEY_WIFI = "wifi";
	protected static CheckBoxPreference toggle_wifi;
	ArrayList<String> list;
	int click_log = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered on the same file the overrides below return, so changes the preference
		// framework saves from this screen reach onSharedPreferenceChanged.
		getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		addPreferencesFromResource(R.xml.prefs);

		Preference pref = findPreference("about");

		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent i = new Intent(getBaseContext(), About.class);
				startActivity(i);

				return true;
			}
		});
		
		pref = findPreference("watchdog_debug");
		// Read once here, so the summary shows the stored WATCHDOG_NEXT text as it was when the
		// screen opened, or empty if the key is absent.
		pref.setSummary(getSharedPreferences().getString("WATCHDOG_NEXT",""));

		Preference otherPref = findPreference("help");

		otherPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent i = new Intent(getBaseContext(), Tutorial.class);
				startActivity(i);

				return true;
			}
		});
		
		otherPref = findPreference("settings_wifi");

		otherPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// des reglages de Wifi
				try {
					Intent settings= new Intent(Settings.ACTION_WIFI_SETTINGS);
					// If the settings screen cannot be launched, the catch below shows a toast
					// instead of letting the exception end the activity.
					settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(settings);
				} catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(preference.getContext(), "Sorry ! Action NOT supported.", Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
		
		otherPref = findPreference("settings_wifi2");

		otherPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// des reglages de Wifi
				try {
					Intent settings= new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
					settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(settings);
				} catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(preference.getContext(), "Sorry ! Action NOT supported.", Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		//########### gestion du logs debug ###############
		
		list = new ArrayList<String>();
		
		// Sets up the static Billing state with this activity before the purchase row can be
		// clicked; onActivityResult later hands results to that same Billing helper.
		Billing.init(this);
		Preference pub = findPreference("pub");

		pub.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Billing.onUpgradeAppButtonClicked();
				return true;
			}
		});

		// Taken once and kept final so the dialog listener below reuses this snapshot; files
		// written after onCreate are not listed.
		final String fl[] = this.getApplicationContext().fileList();
		Log.d(this.getString(R.string.app_name),""+fl.length);
		
		for (int h=0;h<fl.length; h++) {
			String q = fl[h];
			// Keeps only debug log files and strips the suffix, so a file named "\"Home\"
			// debug.log" adds the entry "\"Home\"".
			if (q.endsWith(" debug.log")) {
				list.add(q.replace(" debug.log",""));
			}
		}
		
		pref = findPreference("log");
		
		// The row is enabled here only when that exact quoted name is among the found logs;
		// otherwise its enabled state comes from the XML.
		if (list.contains("\"Example42\"")) {
			pref.setEnabled(true);
		} 
		pref.setSummary("Last report: "+getSharedPreferences().getString("LAST_SSID_REPORT",""));
		pref.setTitle("Last error: "+getSharedPreferences().getString("LAST_BUG",""));
		
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// The counter is never reset while the activity lives, so from the seventh click
				// on, every click opens the picker.
				click_log++;
				
				if (click_log >= 7) {

					if (list.size() <= 0) return false;
					CharSequence[] items = list.toArray(new CharSequence[list.size()]);

					new AlertDialog.Builder(Pref.this)
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {

							String INFO = "";
							String readData = "";
							
							for (int h=0;h<fl.length; h++) {
								if (fl[h].startsWith(list.get(item))) {
									// A file is read only if its name starts with both the chosen
									// entry and the stored LAST_BUG text, so at most the last
									// bug's files for that entry are shown.
									if (fl[h].startsWith(getSharedPreferences().getString("LAST_BUG",""))) { // que le dernier fichier !
										INFO += "--- FICHIER: "+fl[h]+" ---\n\n";
										try {
											readData = "";
											FileInputStream fIn = openFileInput(fl[h]);
											// The buffer is sized from available() before reading,
											// and each read replaces readData with the buffer's
											// text.
											byte[] d = new byte[fIn.available()];
											while (fIn.read(d) > 0) {
												readData = new String(d);
											}
											INFO += readData+"\n\n";
											fIn.close();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}

							new AlertDialog.Builder(Pref.this)
							.setMessage(INFO)
							.show();

						}
					})
					.show();  
				}
				return true;
			}
		});

	}

	/**
	 * Private no-argument helper that every preference access in this class goes through.
	 */
	private SharedPreferences getSharedPreferences() {
		return super.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return getSharedPreferences();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		updateLibelle(key);
	}

	private void updateLibelle(String key) {

		// The listed keys are recognised but need no action here; only the "boot" key triggers
		// work.
		if (KEY_ONOFF.equals(key) || KEY_NOTIF.equals(key) || KEY_VIBREUR.equals(key) || KEY_NOTIFOK.equals(key) || KEY_FORCEWIFI.equals(key) || KEY_SON.equals(key) || KEY_NOTIF2.equals(key)) {
		} else if (key.equals("boot")) { // gestion du boot
			OnBootReceiver.demarre(this);
		}

	}
	
	@Override
	protected void onDestroy() {
		// warn the BackupManager that this data has been changed
		BackupManager.dataChanged(getPackageName());
		// Unregistering before super.onDestroy stops the stored file from keeping a reference to
		// this finished activity.
		getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no billing helper set, the result is ignored and super is not called.
		if (Billing.mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!Billing.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
