/*
 * Shows the device's saved Wi-Fi networks together with the latest scan results as one list, and
 * lets the user connect, disconnect, forget, edit or set a web login for each one. refreshed
 * merges saved configurations and scan results into nine parallel LIST_* lists, and refreshUI
 * turns them into NetworksClass rows in the static NETWORKS_SORTED; dialogs and the list look rows
 * up in it by list position. mStateReceiver is registered in onResume and unregistered in onStop.
 * It reacts to Wi-Fi broadcasts by updating the static SSID and wifi_info, enabling or dimming
 * buttons, re-merging or re-sorting the list, and scheduling the next automatic scan. Shared
 * preferences keep the filter, the sort order, the auto-scan switch, the tutorial version and the
 * month the warning was last shown.
 */
package fr.pb.freewifispot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {
	protected final static String TAG = "FreeWiFiSpot";
	/**
	 * Unquoted SSID of the current connection. mStateReceiver rewrites it on every broadcast; it
	 * stays empty until the first broadcast arrives.
	 */
	protected static String SSID = "";
	/**
	 * Set true in onResume and false in onStop and onDestroy.
	 */
	protected static boolean FOCUS = false;
	/**
	 * Sentinel level given to saved networks missing from the scan. signalToDrawable maps it to
	 * the no-signal icon, and connectDialog treats it as out of range.
	 */
	static int no_signal = -999;
	/**
	 * Filter spinner position, default 1. In refreshed, 1 drops scanned networks that are not
	 * saved, and 2 drops saved networks that are out of range; any other value keeps both.
	 */
	int SHOW_TYPE;
	/**
	 * Sort spinner position. refreshUI maps 1 to 5 to comparators; 0 or any other value keeps the
	 * merge order.
	 */
	int SORT_BY;
	/**
	 * The nine LIST_* lists are parallel: index n in each describes the same network. refreshed
	 * appends to all nine together and refreshUI reads them at the same index, so a new field must
	 * be added to every list in every branch.
	 */
	protected ArrayList<String> LIST_SSID;
	protected ArrayList<String> LIST_SECURE;
	protected ArrayList<String> LIST_BSSID;
	protected ArrayList<Integer> LIST_SIGNAL;
	protected ArrayList<String> LIST_CANAL;
	/**
	 * Saved network id, or -1 for a scanned network that is not saved.
	 */
	protected ArrayList<Integer> LIST_KNOWN_ID;
	protected ArrayList<Integer> LIST_PRIO;
	/**
	 * WifiConfiguration status, or -1 for networks that are not saved.
	 */
	protected ArrayList<Integer> LIST_KNOWN_STATUT;
	protected ArrayList<Boolean> LIST_HIDDEN;
	/**
	 * Rebuilt on each refreshUI. Its indexes are the list positions passed to connectDialog,
	 * long_action and confirmForget.
	 */
	protected static List<NetworksClass> NETWORKS_SORTED;
	ListView listView;
	protected static WifiManager wm;
	protected static WifiInfo wifi_info;
	ImageButton Toggle_WiFi;
	ImageButton Scan;
	ImageButton Add;
	ImageButton Connectivity;
	/**
	 * True from scan() until SCAN_RESULTS arrives; while it is true, animScan keeps restarting the
	 * rotation.
	 */
	boolean SCANNING = false;
	/**
	 * Auto-scan delay in seconds. It is also the default value of the "SCAN" preference, where 0
	 * means auto-scan is off.
	 */
	int AUTO_SCAN = 10;
	/**
	 * Holds at most one pending auto-scan; the receiver cancels the old timer before scheduling a
	 * new one.
	 */
	Timer timer;
	protected static TextView wifi_etat;
	protected TextView wifi_ssid;
	protected TextView wifi_network;
	int mCurrentX;
	int mCurrentY;
	protected static TextView titre;
	protected SharedPreferences MyPref;
	protected static Button WiFiButton;
	/**
	 * Acts only from the two stable states; while Wi-Fi is enabling, disabling or unknown, a click
	 * does nothing. The icon and buttons are updated later by the WIFI_STATE_CHANGED broadcast,
	 * not here.
	 */
	private View.OnClickListener WiFiToogle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				wm.setWifiEnabled(false);
			} else if (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
				wm.setWifiEnabled(true);
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		this.MyPref = getSharedPreferences("freewifispot", Context.MODE_PRIVATE);
		Main.wifi_etat = (TextView) findViewById(R.id.wifi_etat);
		Main.titre = (TextView) findViewById(R.id.titre);
		listView = (ListView) findViewById(android.R.id.list);
		Add = (ImageButton) findViewById(R.id.add);
		Toggle_WiFi = (ImageButton) findViewById(R.id.wifi);
		Connectivity = (ImageButton) findViewById(R.id.connectivity);
		Scan = (ImageButton) findViewById(R.id.scan);
		// wm is set before the spinner listeners are attached, because their callbacks lead to
		// refreshed, which reads it.
		Main.wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		Main.wifi_info = Main.wm.getConnectionInfo();
		Drawable logo = getResources().getDrawable(R.drawable.icon);
		Main.titre.setCompoundDrawablesWithIntrinsicBounds(null, logo, null, null);
		// With the default of 1, only saved networks are listed.
		this.SHOW_TYPE = MyPref.getInt("SHOW_TYPE", 1);
		Spinner showing = (Spinner) findViewById(R.id.show);
		showing.setSelection(SHOW_TYPE);
		// The filter is applied while merging, so a change needs the full re-merge in refreshed
		// rather than just refreshUI.
		showing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				MyPref.edit().putInt("SHOW_TYPE", position).commit();
				SHOW_TYPE = position;
				refreshed();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		this.SORT_BY = MyPref.getInt("SORT_BY", 0);
		Spinner sort = (Spinner) findViewById(R.id.sort_by);
		sort.setSelection(SORT_BY);
		// Sorting only reorders rows that already exist, so refreshUI is enough here.
		sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				MyPref.edit().putInt("SORT_BY", position).commit();
				SORT_BY = position;
				refreshUI();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		Toggle_WiFi.setOnClickListener(WiFiToogle);
		Add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AddNetwork.add(Main.this);
			}
		});
		ImageButton ib = (ImageButton) findViewById(R.id.settings);
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(getBaseContext(), Pref.class);
				startActivity(i);
			}
		});
		Connectivity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startService(new Intent(getBaseContext(),
						fr.pb.freewifispot.AppService.class));
			}
		});
		Scan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				scan();
			}
		});
		// A long press switches the "SCAN" preference between 0 and AUTO_SCAN. Turning it on also
		// starts a scan, so the SCAN_RESULTS handler starts the timer chain again. refreshUI then
		// sets the button's alpha to show the new state.
		Scan.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				if (MyPref.getInt("SCAN", AUTO_SCAN) > 0) {
					MyPref.edit().putInt("SCAN", 0).commit();
					Toast.makeText(getBaseContext(), "Scanner auto: OFF", Toast.LENGTH_SHORT)
							.show();
				} else {
					scan();
					MyPref.edit().putInt("SCAN", AUTO_SCAN).commit();
					Toast.makeText(getBaseContext(), "Scanner auto: ON", Toast.LENGTH_SHORT)
							.show();
				}
				refreshUI();
				return true;
			}
		});
		// A tap opens the detail dialog for that row; a long press opens the short action menu.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				connectDialog(position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> a, View v,
					int position, long id) {
				long_action(position);
				return true;
			}
		});
		this.listView.setFastScrollEnabled(true);
		// The tutorial opens whenever the stored version differs from Tutorial.TUTO, so raising
		// that constant shows it once more to existing users.
		if (MyPref.getInt("TUTO", 0) != Tutorial.TUTO) {
			Intent i = new Intent(this, Tutorial.class);
			startActivity(i);
			MyPref.edit().putInt("TUTO", Tutorial.TUTO).commit();
		}
		// Warning shown once a month
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// The stored value is Calendar.MONTH (0 to 11). For example, if 3 is stored, the dialog
		// appears at the first launch in any other month. A launch in the same month a year later,
		// with no launch in between, does not show it.
		if (MyPref.getInt("lastBeta", 0) != month) {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("ATTENTION:").setCancelable(false)
			.setMessage(R.string.alert).setPositiveButton(R.string.cancel, null).show();
			MyPref.edit().putInt("lastBeta", month).commit();
		}
		PubApp.Show(this);
	}

	/**
	 * The menu has two labels. The chosen action is picked by comparing the clicked label's text
	 * with the same string resources.
	 */
	protected void long_action(final int num) {
		ArrayList<String> actions = new ArrayList<String>();
		actions.add(getString(R.string.modify_it));
		actions.add(getString(R.string.web_login));
		// num must be a valid index in NETWORKS_SORTED, which lines up with the adapter rows built
		// by refreshUI.
		final NetworksClass network = Main.NETWORKS_SORTED.get(num);
		final CharSequence[] items = actions.toArray(new CharSequence[actions
				.size()]);
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setIcon(android.R.drawable.ic_dialog_info);
		d.setTitle(network.Ssid());
		d.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getString(R.string.modify_it))) {
					editNetwork(network);
				} else if (items[item].equals(getString(R.string.web_login))) {
					modif_Authentif(network.Id(), network.Ssid());
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.soon),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		d.show();
	}

	/**
	 * Passes the network to AddNetwork through its static fields, which must be set before add is
	 * called. Security labels map to codes as follows: "" to 0, WEP to 1, WPA or WPA2 to 2,
	 * WPA-EAP to 3. Any other label leaves SECURE at whatever value it held before.
	 */
	protected void editNetwork(final NetworksClass network) {
		AddNetwork.SSID = network.Ssid();
		AddNetwork.ID = network.Id();
		if (network.Security().equals("WEP")) {
			AddNetwork.SECURE = 1;
		} else if (network.Security().equals("WPA")
				|| network.Security().equals("WPA2")) {
			AddNetwork.SECURE = 2;
		} else if (network.Security().equals("")) {
			AddNetwork.SECURE = 0;
		} else if (network.Security().equals("WPA-EAP")) {
			AddNetwork.SECURE = 3;
		}
		AddNetwork.add(Main.this);
	}

	/**
	 * Opens the login screen with the SSID and network id as the "SSID" and "ID" extras.
	 */
	protected void modif_Authentif(final int num, final String ssid) {
		Intent i = new Intent(this, ModifAuthentification.class);
		i.putExtra("SSID", ssid);
		i.putExtra("ID", num);
		this.startActivity(i);
	}

	/**
	 * Builds fresh rows from the parallel lists and skips entries whose SSID is empty, such as
	 * hidden scan results or saved configs with a null SSID. Without a sort, scanned networks come
	 * first in scan order, followed by saved networks that are out of range.
	 */
	protected void refreshUI() {
		NETWORKS_SORTED = new ArrayList<NetworksClass>();
		if (this.LIST_SSID != null) {
			for (int n = 0; n < this.LIST_SSID.size(); n++) {
				if (this.LIST_SSID.get(n).length() > 0) {
					NETWORKS_SORTED.add(new NetworksClass(this.LIST_KNOWN_ID
							.get(n), LIST_SSID.get(n), this.LIST_BSSID.get(n),
							this.LIST_SECURE.get(n), this.LIST_SIGNAL.get(n),
							this.LIST_KNOWN_STATUT.get(n), this.LIST_CANAL
									.get(n), this.LIST_PRIO.get(n), this.LIST_HIDDEN.get(n)));
				}
			}
		}

		if (this.SORT_BY == 1) { // Puissance
			Collections.sort(NETWORKS_SORTED, NetworksClass.LEVEL_COMPARATOR);
		} else if (this.SORT_BY == 2) { // SSID
			Collections.sort(NETWORKS_SORTED, NetworksClass.SSID_COMPARATOR);
		} else if (this.SORT_BY == 3) { // Ouvert
			Collections.sort(NETWORKS_SORTED, NetworksClass.OPEN_COMPARATOR);
		} else if (this.SORT_BY == 4) { // Connus
			Collections.sort(NETWORKS_SORTED, NetworksClass.KNOWN_COMPARATOR);
		} else if (this.SORT_BY == 5) { // Priorité
			Collections.sort(NETWORKS_SORTED, NetworksClass.PRIO_COMPARATOR);
		}
		// The first visible position and the pixel offset of its top are saved before the adapter
		// is replaced, then restored, so a refresh does not jump the list back to the top.
		int lastSelection = this.listView.getFirstVisiblePosition();

		int top;
        View v = listView.getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
        
		ListAdapter.EfficientAdapter adapter = new ListAdapter.EfficientAdapter(
                this.getBaseContext());
		if (NETWORKS_SORTED != null) {
			this.listView.setAdapter(adapter);
		}

		this.listView.setSelectionFromTop(lastSelection, top);
		// The scan button is shown partly transparent (180) while auto-scan is off, and fully
		// opaque when it is on.
		if (MyPref.getInt("SCAN", AUTO_SCAN) <= 0) {
			Scan.setAlpha(180);
		} else {
			Scan.setAlpha(255);
		}
	}

	/**
	 * Does nothing while Wi-Fi is off. Otherwise SCANNING keeps the spinner going until the
	 * SCAN_RESULTS broadcast clears it.
	 */
	protected void scan() {
		if (wm.isWifiEnabled()) {
			Main.wm.startScan();
			SCANNING = true;
			animScan();
		}
	}
	
	/**
	 * Each time the animation ends it starts itself again while SCANNING is true. The receiver
	 * calls this and then clears SCANNING, so the fresh animation runs one more turn and stops.
	 */
	protected void animScan() {
		final Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
		rotate.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(final Animation animation) {
            }
            public void onAnimationEnd(final Animation animation) {
            	if (SCANNING) {
            		Scan.startAnimation(rotate);
            	}
            }
            public void onAnimationRepeat(final Animation animation) {
            }
        });
		Scan.startAnimation(rotate);
	}

	/**
	 * Rebuilds the parallel lists from saved configurations and scan results. If the configured
	 * list or the scan results are null, the lists are left empty and refreshUI is not called, so
	 * the old rows stay on screen. When Wi-Fi is off, nothing changes.
	 */
	protected void refreshed() {
		AdMob.adView(this);
		if (wm != null && wm.isWifiEnabled()) {
			final ArrayList<String> SSIDtrouve = new ArrayList<String>();
			LIST_SSID = new ArrayList<String>();
			LIST_HIDDEN = new ArrayList<Boolean>();
			LIST_BSSID = new ArrayList<String>();
			LIST_SECURE = new ArrayList<String>();
			LIST_SIGNAL = new ArrayList<Integer>();
			LIST_CANAL = new ArrayList<String>();
			LIST_KNOWN_ID = new ArrayList<Integer>();
			LIST_KNOWN_STATUT = new ArrayList<Integer>();
			LIST_PRIO = new ArrayList<Integer>();
			final List<WifiConfiguration> wifi_registered = wm
					.getConfiguredNetworks();

			if (wifi_registered != null) {
				final ArrayList<Integer> KNOWN_ID = new ArrayList<Integer>();
				final ArrayList<Integer> KNOWN_SIGNAL = new ArrayList<Integer>();
				final ArrayList<Integer> KNOWN_PRIO = new ArrayList<Integer>();
				final ArrayList<Integer> KNOWN_STATUT = new ArrayList<Integer>();
				final ArrayList<String> KNOWN_SSID = new ArrayList<String>();
				final ArrayList<Boolean> KNOWN_HIDDEN = new ArrayList<Boolean>();
				final ArrayList<String> KNOWN_BSSID = new ArrayList<String>();
				final ArrayList<String> KNOWN_SECURE = new ArrayList<String>();
				final ArrayList<String> KNOWN_CANAL = new ArrayList<String>();

				for (int m = 0; wifi_registered.size() > m; m++) {
					if (wifi_registered.get(m).SSID != null) {
						// Quotes are stripped so saved SSIDs compare equal to scan SSIDs, which
						// come without them. This removes every double quote, including any inside
						// the name.
						KNOWN_SSID.add(wifi_registered.get(m).SSID.replaceAll("\"", ""));
					} else {
						KNOWN_SSID.add("");
					}
					String sec = WifiUtils.getWifiConfigurationSecurity(wifi_registered.get(m));
					KNOWN_SECURE.add(sec);
					KNOWN_BSSID.add(wifi_registered.get(m).BSSID);
					KNOWN_ID.add(wifi_registered.get(m).networkId);
					// Every saved network starts as out of range; the scan pass below gives the
					// ones in range their real level and channel.
					KNOWN_SIGNAL.add(no_signal);
					KNOWN_CANAL.add("Hors de portée");
					KNOWN_PRIO.add(wifi_registered.get(m).priority);
					KNOWN_HIDDEN.add(wifi_registered.get(m).hiddenSSID);
					KNOWN_STATUT.add(wifi_registered.get(m).status);
				}

				final List<ScanResult> scanResults = wm.getScanResults();
				if (scanResults != null) {
					for (final ScanResult result : scanResults) {
						// SSIDtrouve keeps one row per SSID. For example, two access points both
						// broadcasting "Cafe" produce one row, with the BSSID and level of
						// whichever appears first in the scan results.
						if (SSIDtrouve.indexOf(result.SSID) < 0) {
							SSIDtrouve.add(result.SSID);
							// Saved networks are matched by unquoted SSID. If two saved configs
							// share an SSID, indexOf picks the first one.
							final int n = KNOWN_SSID.indexOf(result.SSID);
							if (n >= 0) {
								LIST_KNOWN_ID.add(KNOWN_ID.get(n));
								LIST_KNOWN_STATUT.add(KNOWN_STATUT.get(n));
								LIST_SSID.add(KNOWN_SSID.get(n));
								LIST_SECURE.add(KNOWN_SECURE.get(n));
								LIST_PRIO.add(KNOWN_PRIO.get(n));
								LIST_HIDDEN.add(KNOWN_HIDDEN.get(n));
								// For a saved network in range, BSSID, level and channel come from
								// the scan result; id, status, security, priority and hidden flag
								// come from the saved config.
								LIST_BSSID.add(result.BSSID);
								LIST_SIGNAL.add(result.level);
								LIST_CANAL.add(this.canal(result.frequency));
							} else if (this.SHOW_TYPE != 1) {
								LIST_SSID.add(result.SSID);
								LIST_SECURE.add(WifiUtils.getSecurity(result));
								LIST_KNOWN_ID.add(-1);
								LIST_SIGNAL.add(result.level);
								LIST_CANAL.add(this.canal(result.frequency));
								LIST_BSSID.add(result.BSSID);
								LIST_KNOWN_STATUT.add(-1);
								LIST_PRIO.add(-1);
								LIST_HIDDEN.add(false);
							}
						}
					}

					// Second pass: adds saved networks whose SSID was not in the scan, keeping
					// their no_signal level and out-of-range channel text.
					for (int i = 0; i < KNOWN_SSID.size(); ++i) {
						if (SSIDtrouve.indexOf(KNOWN_SSID.get(i)) < 0 && this.SHOW_TYPE != 2) {
							LIST_KNOWN_ID.add(KNOWN_ID.get(i));
							LIST_KNOWN_STATUT.add(KNOWN_STATUT.get(i));
							LIST_SSID.add(KNOWN_SSID.get(i));
							LIST_BSSID.add(KNOWN_BSSID.get(i));
							LIST_SECURE.add(KNOWN_SECURE.get(i));
							LIST_SIGNAL.add(KNOWN_SIGNAL.get(i));
							LIST_CANAL.add(KNOWN_CANAL.get(i));
							LIST_PRIO.add(KNOWN_PRIO.get(i));
							LIST_HIDDEN.add(KNOWN_HIDDEN.get(i));
						}
					}
					this.refreshUI();
				}
			}
		}
	}
	
	/**
	 * Guards against inflating twice. onPrepareOptionsMenu runs before each display of the same
	 * Menu, so inflating every time would add the items again.
	 */
	private boolean isStarted = false;
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!isStarted) {
			getMenuInflater().inflate(R.menu.menu, menu);
			isStarted = true;
		}
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.scan) {
			scan();
		} else if (item.getItemId() == R.id.test) {
			startService(new Intent(this,
					fr.pb.freewifispot.AppService.class));
		} else if (item.getItemId() == R.id.quit) {
			OnBootReceiver.demarre(this);
			finish();
		} else {
			Toast.makeText(getBaseContext(), getString(R.string.soon),
					Toast.LENGTH_SHORT).show();
		}
		// Every branch, including the fallback toast, ends by returning the superclass result.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Unregistering a receiver that is not registered throws, so any exception is ignored here.
	 */
	protected void onStop() {
		try {
			Main.this.unregisterReceiver(mStateReceiver);
		} catch (Exception e) {
			
		}
		Log.d(TAG,"stop");
		Main.FOCUS = false;
		super.onStop();
	}

	/**
	 * Cancelling the timer stops a pending auto-scan from calling scan() after the activity is
	 * gone. The cache is cleared after the superclass call.
	 */
	protected void onDestroy() {
		Main.FOCUS = false;
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
		this.trimCache();
	}

	/**
	 * Any failure while clearing the cache is ignored.
	 */
	public void trimCache() {
		try {
			File dir = this.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth first and returns false at the first child that cannot be deleted, leaving the
	 * remaining entries in place. A plain file is simply deleted. Called on the cache directory,
	 * it removes the directory itself as well.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * WIFI_STATE_CHANGED is a sticky broadcast, so registering delivers the current state at once;
	 * that sets up the buttons and list visibility. refreshed then fills the list immediately
	 * instead of waiting for the next scan.
	 */
	protected void onResume() {
		Log.d(TAG,"resume");
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		mIntentFilter.addAction("android.net.wifi.SCAN_RESULTS");
		mIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
		mIntentFilter.addAction("android.net.wifi.RSSI_CHANGED");
		mIntentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
		Main.this.registerReceiver(mStateReceiver, mIntentFilter);
		Main.FOCUS = true;
		this.refreshed();
		super.onResume();
	}

	/**
	 * Channels 1 to 13 sit at 2412 plus 5 MHz per channel, and channel 14 is 2484. For example,
	 * 2437 gives "6". Any other frequency is returned as text with a unit, so 5180 gives
	 * "5180Mhz".
	 */
	protected String canal(int Mhz) {
		String canal;
		switch (Mhz) {
		case 2412:
			canal = "1";
			break;
		case 2417:
			canal = "2";
			break;
		case 2422:
			canal = "3";
			break;
		case 2427:
			canal = "4";
			break;
		case 2432:
			canal = "5";
			break;
		case 2437:
			canal = "6";
			break;
		case 2442:
			canal = "7";
			break;
		case 2447:
			canal = "8";
			break;
		case 2452:
			canal = "9";
			break;
		case 2457:
			canal = "10";
			break;
		case 2462:
			canal = "11";
			break;
		case 2467:
			canal = "12";
			break;
		case 2472:
			canal = "13";
			break;
		case 2484:
			canal = "14";
			break;
		default:
			canal = Mhz + "Mhz";
			break;
		}
		return canal;
	}

	/**
	 * Buckets are 10 dB wide. For example, -75 gives signal2, -55 gives signal4, -95 gives
	 * signal0, and no_signal gives nosignal.
	 */
	protected static int signalToDrawable(final int dBm) {
		final int dBm_ico;
		if (dBm <= Main.no_signal) {
			dBm_ico = R.drawable.nosignal;
		} else if (dBm <= -90) {
			dBm_ico = R.drawable.signal0;
		} else if (dBm <= -80 && dBm > -90) {
			dBm_ico = R.drawable.signal1;
		} else if (dBm <= -70 && dBm > -80) {
			dBm_ico = R.drawable.signal2;
		} else if (dBm <= -60 && dBm > -70) {
			dBm_ico = R.drawable.signal3;
		} else {
			dBm_ico = R.drawable.signal4;
		}
		return dBm_ico;
	}

	/**
	 * Three flags pick the dialog buttons. In range turns on connect. A saved row that is not
	 * current turns on forget and adds a status header. Status 0 (current) or an SSID equal to the
	 * connected one is treated as the connected case: connect is off, disconnect and forget are
	 * on, and speed, IP and MAC from wifi_info head the text.
	 */
	protected void connectDialog(final int position) {
		boolean forget = false;
		boolean connect = false;
		boolean disconnect = false;
		String dialog_text = "";
		final NetworksClass network = Main.NETWORKS_SORTED.get(position);
		LayoutInflater factory = LayoutInflater.from(this);
		View inflateView = factory.inflate(R.layout.infonetwork, null);
		Button b = (Button) inflateView.findViewById(R.id.authentif);
		// A stored web login is kept in the preference "<SSID>_id" and shown next to the button
		// label.
		String login = MyPref.getString(network.Ssid() + "_id", "");
		if(!TextUtils.isEmpty(login)) {
			b.setText(b.getText() + " ("+ login +")");
		}
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modif_Authentif(network.Id(), network.Ssid());
			}
		});

		Button m = (Button) inflateView.findViewById(R.id.modif);
		m.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editNetwork(network);
			}
		});

		if (!network.Security().equals("")) {
			dialog_text += getString(R.string.securite) + ":  "
					+ network.Security() + "\n";
		} else {
			dialog_text += getString(R.string.securite) + ": "
					+ getString(R.string.open) + "\n";
		}
		if (network.hide()) {
			dialog_text += getString(R.string.hidden_ssid) + "\n";
		}

		if (!TextUtils.isEmpty(network.Bsid())) {
			dialog_text += "BSSID:  " + network.Bsid() + "\n";
		}

		// Any level other than the sentinel counts as in range.
		if (network.Level() != Main.no_signal) {
			connect = true;
			dialog_text += getString(R.string.canal) + ": " + network.Canal()
					+ " | " + getString(R.string.signal) + ": "
					+ network.Level() + "dBm\n";
		} else {
			dialog_text += "\n" + getString(R.string.hors_portee);
		}

		// Unsaved rows carry status -1, which is not 0, so they reach the inner check. There they
		// get the must_add toast, but the dialog still opens, and its connect button leads to
		// editNetwork.
		if (network.Etat() != 0 && !Main.SSID.equals(network.Ssid())) {
			if (network.Id() > -1) {
				forget = true;
				// Status 1 is shown as disabled; any other non-zero status is shown as enabled.
				if (network.Etat() == 1) {
					dialog_text = getString(R.string.etat) + ": "
							+ getString(R.string.disabled) + " | "
							+ getString(R.string.priorite) + ": "
							+ network.Prio() + "\n" + dialog_text;
				} else {
					dialog_text = getString(R.string.etat) + ": "
							+ getString(R.string.enabled) + " | "
							+ getString(R.string.priorite) + ": "
							+ network.Prio() + "\n" + dialog_text;
				}
			} else {
				Toast.makeText(getBaseContext(), R.string.must_add,
						Toast.LENGTH_LONG).show();
			}
		} else {
			disconnect = true;
			connect = false;
			forget = true;
			dialog_text = getString(R.string.etat) + ": "
					+ getString(R.string.connected) + " | "
					+ getString(R.string.priorite) + ": " + network.Prio()
					+ "\n" + getString(R.string.vitesse) + ": "
					+ Main.wifi_info.getLinkSpeed() + " "
					+ WifiInfo.LINK_SPEED_UNITS + "\n" + "IP: "
					+ WifiUtils.UnderstandableIp(Main.wifi_info.getIpAddress())
					+ "\n" + "MAC: " + Main.wifi_info.getMacAddress() + "\n\n"
					+ dialog_text;
		}

		final TextView info = (TextView) inflateView.findViewById(R.id.infos);

		// trim removes the trailing newline and any leading one left by the order in which the
		// text was built.
		info.setText(dialog_text.trim());

		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setIcon(Main.signalToDrawable(network.Level()))
				.setTitle(network.Ssid()).setView(inflateView);

		if (connect) {
			dialog.setPositiveButton(getString(R.string.connect_to),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (network.Id() > -1) {
								// enableNetwork with true also disables the other saved networks,
								// so the device tries to join this one.
								if (!Main.wm.enableNetwork(network.Id(), true)) {
									Toast.makeText(
											getBaseContext(),
											getString(R.string.no_success)
													+ ": " + network.Ssid(),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								editNetwork(network);
							}
						}
					});
		} else if (disconnect) {
			dialog.setPositiveButton(getString(R.string.disconnect_to),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (!Main.wm.disconnect()) {
								Toast.makeText(
										getBaseContext(),
										getString(R.string.no_success) + ": "
												+ network.Ssid(),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}

		if (forget) {
			dialog.setNeutralButton(getString(R.string.forget_it),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							confirmForget(position);
						}
					});
		}
		dialog.setNegativeButton(getString(R.string.cancel), null);
		dialog.show();
	}

	/**
	 * The network is looked up by position again when the button is pressed. saveConfiguration
	 * runs only if removeNetwork succeeded; if either fails, a toast names the SSID, and on
	 * success the list is re-merged.
	 */
	protected void confirmForget(final int position) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(Main.NETWORKS_SORTED.get(position).Ssid())
				.setMessage(R.string.confirm_forget)
				.setPositiveButton(getString(R.string.forget_it),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (Main.wm
										.removeNetwork(Main.NETWORKS_SORTED.get(
												position).Id())
										&& Main.wm.saveConfiguration()) {
									Main.this.refreshed();
								} else {
									Toast.makeText(
											getBaseContext(),
											getString(R.string.no_success)
													+ ": "
													+ Main.NETWORKS_SORTED.get(
															position).Ssid(), Toast.LENGTH_SHORT)
											.show();
								}
							}
						}).setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	/**
	 * On every broadcast this first refreshes wifi_info and SSID, then branches on the action.
	 * Only RSSI_CHANGED skips the re-merge: it patches one signal value and re-sorts.
	 */
	protected BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "broadcastreceiver " + action);
			final NetworkInfo ni = (NetworkInfo) intent
					.getParcelableExtra("networkInfo");
			
			final WifiInfo wi = Main.wm.getConnectionInfo();
			Main.wifi_info = wi;
			if (wi.getSSID() != null) {
                // Main.SSID is refreshed on every broadcast before any branch uses it.
                // connectDialog compares against it, unquoted like the rows, to spot the connected network.
                Main.SSID = wi.getSSID().replaceAll("\"", "");
            } else {
            	Main.SSID = "";
            }
			String ETAT_WIFI = "";
			if (action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
				Log.d(TAG, "Wifi: " + Main.wm.getWifiState());
				if( Main.wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED ) {
					// A pulse that scales from 75% to 100% around the icon's center over 650 ms.
					// It restarts at each end for as long as Wi-Fi stays disabled.
					final ScaleAnimation anim = new ScaleAnimation(0.75f, 1f, 0.75f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		            anim.setDuration(650);
		            anim.setStartOffset(10);         
		             anim.setAnimationListener(new Animation.AnimationListener() {
		                 public void onAnimationStart(Animation animation) {
		                	 Toggle_WiFi.setImageResource(R.drawable.ic_wifi);
		                 }
		                 public void onAnimationRepeat(Animation animation) {
		                 }
		                  public void onAnimationEnd(Animation animation) {
		                     if( Main.wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED ) {
		                    	 Toggle_WiFi.startAnimation(anim);
		                     }
		                  }
		             });
					Toggle_WiFi.startAnimation(anim);
					Toggle_WiFi.setEnabled(true);
					ETAT_WIFI = "/!\\ " + getString(R.string.wifi_disabled);
					Main.wifi_etat.setTextColor(Color.RED);
					Toggle_WiFi.setAlpha(255);
					listView.setVisibility(View.GONE);
					Main.titre.setVisibility(View.VISIBLE);
					Add.setAlpha(50);
					Add.setEnabled(false);
					Connectivity.setEnabled(false);
					Connectivity.setAlpha(50);
					Scan.setEnabled(false);
					Scan.setAlpha(50);
				} else if (Main.wm.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
					ETAT_WIFI = getString(R.string.wifi_disabling);
					Main.wifi_etat.setTextColor(Color.LTGRAY);
					listView.setVisibility(View.GONE);
					Toggle_WiFi.setEnabled(false);
					Toggle_WiFi.setAlpha(90);
					Add.setAlpha(60);
					Add.setEnabled(false);
					Connectivity.setEnabled(false);
					Connectivity.setAlpha(60);
					Scan.setEnabled(false);
					Scan.setAlpha(60);
				} else if (Main.wm.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
					Toggle_WiFi.setEnabled(false);
					Toggle_WiFi.setAlpha(90);
					ETAT_WIFI = getString(R.string.wifi_enabling);
					Main.wifi_etat.setTextColor(Color.LTGRAY);
					listView.setVisibility(View.GONE);
					Add.setAlpha(60);
					Add.setEnabled(false);
					Connectivity.setEnabled(false);
					Connectivity.setAlpha(60);
					Scan.setEnabled(false);
					Scan.setAlpha(60);
				} else if (Main.wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					ETAT_WIFI = getString(R.string.wifi_enabled);
					Main.wifi_etat.setTextColor(Color.BLUE);
					listView.setVisibility(View.VISIBLE);
					Toggle_WiFi.setImageResource(R.drawable.ic_wifi);
					Main.titre.setVisibility(View.GONE);
					Toggle_WiFi.setEnabled(true);
					Toggle_WiFi.setAlpha(255);
					Add.setEnabled(true);
					Add.setAlpha(255);
					Connectivity.setEnabled(true);
					Connectivity.setAlpha(255);
					Scan.setEnabled(true);
					Scan.setAlpha(255);
				} else {
					ETAT_WIFI = getString(R.string.wifi_unknown);
				}
				Main.wifi_etat.setText(ETAT_WIFI);
				setTitle(getString(R.string.app_name) + " - " + ETAT_WIFI);
				refreshed();
			} else if (action.equals("android.net.wifi.STATE_CHANGE")) {
				// The text comes from the "networkInfo" extra's detailed state. States not listed
				// fall through to a "state (detailed state)" text.
				if (ni.getDetailedState() == NetworkInfo.DetailedState.FAILED) {
					ETAT_WIFI = context.getString(R.string.wifi_failed);
					if (ni.getReason() != null) {
						ETAT_WIFI += " (" + ni.getReason() + ")";
					}
				} else if (ni.getDetailedState() == NetworkInfo.DetailedState.SCANNING) {
					ETAT_WIFI = context.getString(R.string.wifi_scan);
				} else if (ni.getDetailedState() == NetworkInfo.DetailedState.IDLE) {
					ETAT_WIFI = context.getString(R.string.wifi_idle);
				} else if (ni.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
					ETAT_WIFI = Main.SSID + ": "
							+ context.getString(R.string.wifi_ip).toLowerCase();
				} else if (ni.getDetailedState() == NetworkInfo.DetailedState.AUTHENTICATING) {
					ETAT_WIFI = Main.SSID + ": "
							+ context.getString(R.string.authentif).toLowerCase();
				} else if (ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTING) {
					ETAT_WIFI = context.getString(R.string.connexion);
				} else if (ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
					ETAT_WIFI = Main.SSID + ": "
							+ context.getString(R.string.connected).toLowerCase()
							+ " " + WifiUtils.UnderstandableIp(wi.getIpAddress());
				} else if (ni.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
					ETAT_WIFI = context.getString(R.string.disconnected);
				} else if (ni.getDetailedState() != null) {
					ETAT_WIFI = ni.getState() + " (" + ni.getDetailedState() + ")";
				}
				Main.wifi_etat.setText(ETAT_WIFI);
				setTitle(ETAT_WIFI);
				// On API 11 and later the status goes into the action bar subtitle, and the title
				// goes back to the app name.
				if (Build.VERSION.SDK_INT >= 11) {
					getActionBar().setSubtitle(ETAT_WIFI);
					setTitle(getString(R.string.app_name));
				}
			} else if (action.equals("android.net.wifi.SCAN_RESULTS")) {
				// Called before clearing SCANNING, so the icon finishes one more turn.
				animScan();
				SCANNING = false;
				Log.d(TAG, "Scan updated");
				refreshed();
	            
				// The old timer is cancelled first, so only one scan is ever pending. For example,
				// with AUTO_SCAN 10 the next scan starts 10000 ms after these results arrive.
				if (MyPref.getInt("SCAN", AUTO_SCAN) > 0) {
					if(timer!=null) {
						timer.cancel();
						timer.purge();
					}
					timer = new Timer();
					// The TimerTask runs on the timer's own thread. Posting through this Handler,
					// created on the receiver's main thread, makes scan() and its view animation
					// run on the UI thread.
					final Handler handler = new Handler();
					timer.schedule(new TimerTask() {
					    public void run() {
					        handler.post(new Runnable() {
					            public void run() {
					            	scan();
					            }
					        });
					    }
					}, AUTO_SCAN*1000);
				}
			} else if (action.equals("android.net.wifi.RSSI_CHANGED")) {
				final WifiInfo data = Main.wm.getConnectionInfo();
				int t = -1;
				// Only the signal of the row whose saved id matches the current connection is
				// updated. The list is re-sorted from the existing lists without re-reading the
				// scan.
				if(Main.this.LIST_KNOWN_ID!=null) {
					t = Main.this.LIST_KNOWN_ID.indexOf(data.getNetworkId());
				}
				if (t > -1) {
					Main.this.LIST_SIGNAL.set(t, data.getRssi());
				}
				Main.this.refreshUI();
			} else if (action.equals("android.net.wifi.NETWORK_IDS_CHANGED")) {
				Main.this.refreshed();
			} else {
				Toast.makeText(Main.this.getBaseContext(), "Action non analysé: " + action, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
