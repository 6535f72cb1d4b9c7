/*
 * Drives Main as the launcher opens it, on three saved networks: Maison (WPA2, current, priority
 * 40), Gare-WiFi (open, enabled, 10) and Bureau (WPA2, disabled, 30). The scan shows Maison at -52
 * dBm, Gare-WiFi at -75 and the unsaved Cafe at -85. Rows are read through the adapter and
 * Main.NETWORKS_SORTED, and dialogs through ShadowAlertDialog. The effect on Wi-Fi is read through
 * the shadow WifiManager and the disconnect count, and every action is followed by idle().
 */
package fr.pb.freewifispot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisconnectingWifiManager.class)
public class MainTest {

	Context context;
	SharedPreferences sp;
	int maison, gare, bureau;

	@Before
	public void world() {
		// With the choreographer paused, animation frames run only as the looper's clock moves
		// forward.
		ShadowChoreographer.setPaused(true);
		AddNetwork.raz();
		// The counter is static, so it is zeroed for each test.
		DisconnectingWifiManager.disconnects = 0;
		context = Radio.context();
		sp = context.getSharedPreferences("freewifispot", 0);
		Radio.wifi(WifiManager.WIFI_STATE_ENABLED);
		maison = Radio.known("Maison", WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Status.CURRENT, 40);
		gare = Radio.known("Gare-WiFi", WifiConfiguration.KeyMgmt.NONE, WifiConfiguration.Status.ENABLED, 10);
		bureau = Radio.known("Bureau", WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Status.DISABLED, 30);
		Radio.scan(Radio.inRange("Maison", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -52, 2437),
				Radio.inRange("Gare-WiFi", "00:11:22:33:44:66", "[ESS]", -75, 2412),
				Radio.inRange("Cafe", "00:11:22:33:44:77", "[ESS]", -85, 2462));
	}

	/** The tutorial, warning and offer were seen at an earlier open. */
	void seen() {
		sp.edit().putInt("TUTO", Tutorial.TUTO).putInt("lastBeta", Calendar.getInstance().get(Calendar.MONTH)).commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PubApp.KEY, true).commit();
	}

	Main launch() {
		// Uses the package's launch intent, so Main starts with what the launcher would send.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		idle();
		return main;
	}

	/** Runs what is due in the next 50 ms: the scan and Wi-Fi-off animations repeat for as long as they last. */
	static void idle() {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	ListView list(Main main) {
		return (ListView) main.findViewById(android.R.id.list);
	}

	View row(Main main, int n) {
		// A null convertView builds a fresh row, so the row shows the adapter's current data.
		return list(main).getAdapter().getView(n, null, list(main));
	}

	List<String> ssids(Main main) {
		List<String> names = new ArrayList<String>();
		for (int n = 0; n < list(main).getAdapter().getCount(); n++) {
			names.add(((TextView) row(main, n).findViewById(R.id.ssid)).getText().toString());
		}
		return names;
	}

	int icon(View row, int view) {
		// Returns the resource id the drawable was created from, for comparison with the
		// R.drawable constants.
		return shadowOf(((ImageView) row.findViewById(view)).getDrawable()).getCreatedFromResId();
	}

	int position(String ssid) {
		// Row positions are taken from NETWORKS_SORTED, which the tests treat as the list's order;
		// returns -1 when the SSID is absent.
		for (int n = 0; n < Main.NETWORKS_SORTED.size(); n++) {
			if (Main.NETWORKS_SORTED.get(n).Ssid().equals(ssid)) return n;
		}
		return -1;
	}

	void select(Main main, int spinner, int position) {
		((Spinner) main.findViewById(spinner)).setSelection(position);
		// Lets the spinner's selection listener refilter or resort the list before the list is
		// read.
		idle();
	}

	void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		idle();
	}

	/** The STATE_CHANGE broadcast the system sends with ni. */
	void connected(NetworkInfo ni) {
		Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		state.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
		broadcast(state);
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The details dialog's text. */
	String infos(AlertDialog details) {
		return ((TextView) shadowOf(details).getView().findViewById(R.id.infos)).getText().toString();
	}

	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void openShowsTheListAndFirstOpenDialogs() {
		// A stored login for Gare-WiFi makes its row show the green lock instead of the plain
		// green icon.
		sp.edit().putString("Gare-WiFi_id", "jean").commit();
		Main main = launch();
		assertEquals(context.getString(R.string.wifi_enabled), ((TextView) main.findViewById(R.id.wifi_etat)).getText().toString());
		// The default filter lists saved networks only, so the unsaved Cafe is missing.
		assertEquals(List.of("Maison", "Gare-WiFi", "Bureau"), ssids(main));
		View maisonRow = row(main, 0);
		assertEquals("WPA2", ((TextView) maisonRow.findViewById(R.id.text)).getText().toString());
		assertEquals(R.drawable.red_lock, icon(maisonRow, R.id.secu));
		// Signal icons follow the level: -52 dBm gives signal4, -75 gives signal2, and out of
		// range gives nosignal.
		assertEquals(R.drawable.signal4, icon(maisonRow, R.id.signal));
		// State icons: ok for the current network, star for an enabled one, star1 for a disabled
		// one.
		assertEquals(R.drawable.ok, icon(maisonRow, R.id.state));
		assertEquals(R.drawable.green_lock, icon(row(main, 1), R.id.secu));
		assertEquals(R.drawable.signal2, icon(row(main, 1), R.id.signal));
		assertEquals(R.drawable.star, icon(row(main, 1), R.id.state));
		assertEquals(R.drawable.nosignal, icon(row(main, 2), R.id.signal));
		assertEquals(R.drawable.star1, icon(row(main, 2), R.id.state));
		// A first open starts the tutorial and shows two dialogs: the R.string.alert warning and
		// PubApp.ALERT.
		assertEquals(Tutorial.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		List<String> messages = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}
		assertEquals(List.of(context.getString(R.string.alert), PubApp.ALERT), messages);

		sp.edit().remove("Gare-WiFi_id").commit();
		Main again = launch();
		assertEquals(R.drawable.green, icon(row(again, 1), R.id.secu));
		assertNull(shadowOf(again).getNextStartedActivity());
		// The shown-dialog list spans both launches, so a size that is still 2 means the second
		// open showed no dialog.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void filterIsKeptAcrossARestart() {
		seen();
		Main main = launch();
		// Filter 2 keeps networks in range (Cafe appears, Bureau goes), 0 shows all four, and 1
		// shows saved networks only.
		select(main, R.id.show, 2);
		assertEquals(List.of("Maison", "Gare-WiFi", "Cafe"), ssids(main));
		select(main, R.id.show, 0);
		assertEquals(List.of("Maison", "Gare-WiFi", "Cafe", "Bureau"), ssids(main));
		select(main, R.id.show, 1);
		assertEquals(List.of("Maison", "Gare-WiFi", "Bureau"), ssids(main));
		select(main, R.id.show, 0);
		Main again = launch();
		// The last filter chosen, 0, is restored at the next open.
		assertEquals(0, ((Spinner) again.findViewById(R.id.show)).getSelectedItemPosition());
		assertEquals(4, ssids(again).size());
	}

	@Test
	public void sortIsKeptAcrossARestart() {
		seen();
		Main main = launch();
		// Sort 2 is by name, 1 by signal, and 5 by priority: Maison 40, Bureau 30, Gare-WiFi 10.
		select(main, R.id.sort_by, 2);
		assertEquals(List.of("Bureau", "Gare-WiFi", "Maison"), ssids(main));
		select(main, R.id.sort_by, 1);
		assertEquals(List.of("Maison", "Gare-WiFi", "Bureau"), ssids(main));
		select(main, R.id.sort_by, 5);
		assertEquals(List.of("Maison", "Bureau", "Gare-WiFi"), ssids(main));
		Main again = launch();
		assertEquals(5, ((Spinner) again.findViewById(R.id.sort_by)).getSelectedItemPosition());
		assertEquals(List.of("Maison", "Bureau", "Gare-WiFi"), ssids(again));
	}

	@Test
	public void wifiButtonTurnsWifiOffAndOn() {
		seen();
		Main main = launch();
		// The button only asks to disable Wi-Fi; the screen is checked once Radio.wifi has set the
		// disabled state.
		main.findViewById(R.id.wifi).performClick();
		assertFalse(Radio.wm().isWifiEnabled());
		Radio.wifi(WifiManager.WIFI_STATE_DISABLED);
		idle();
		assertEquals("/!\\ " + context.getString(R.string.wifi_disabled), ((TextView) main.findViewById(R.id.wifi_etat)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.titre).getVisibility());
		assertEquals(View.GONE, list(main).getVisibility());
		assertFalse(main.findViewById(R.id.add).isEnabled());
		assertFalse(main.findViewById(R.id.scan).isEnabled());
		assertFalse(main.findViewById(R.id.connectivity).isEnabled());

		main.findViewById(R.id.wifi).performClick();
		assertTrue(Radio.wm().isWifiEnabled());
		Radio.wifi(WifiManager.WIFI_STATE_ENABLED);
		idle();
		assertEquals(context.getString(R.string.wifi_enabled), ((TextView) main.findViewById(R.id.wifi_etat)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.titre).getVisibility());
		assertEquals(View.VISIBLE, list(main).getVisibility());
		assertTrue(main.findViewById(R.id.add).isEnabled());
		assertTrue(main.findViewById(R.id.scan).isEnabled());
	}

	@Test
	public void scanAutoScanAndScanResults() {
		seen();
		Main main = launch();
		main.findViewById(R.id.scan).performClick();
		assertTrue(main.SCANNING);
		assertTrue(main.findViewById(R.id.scan).getAnimation() != null);

		// A long press toggles auto scan, stored as "SCAN": 0 when off, Main.AUTO_SCAN when on.
		main.findViewById(R.id.scan).performLongClick();
		assertEquals(0, sp.getInt("SCAN", -1));
		assertEquals("Scanner auto: OFF", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.scan).performLongClick();
		assertEquals(main.AUTO_SCAN, sp.getInt("SCAN", -1));
		assertEquals("Scanner auto: ON", ShadowToast.getTextOfLatestToast());

		// Only Bureau is found now, at -64 dBm. The results end the scan, update Bureau's level,
		// put it first and leave the auto-scan timer set.
		Radio.scan(Radio.inRange("Bureau", "00:11:22:33:44:88", "[WPA2-PSK-CCMP][ESS]", -64, 2412));
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertFalse(main.SCANNING);
		assertEquals(List.of("Bureau", "Maison", "Gare-WiFi"), ssids(main));
		assertEquals(-64, Main.NETWORKS_SORTED.get(0).Level());
		assertTrue(main.timer != null);

		// Cleared by hand so that the menu item's restart of the scan can be seen.
		main.SCANNING = false;
		shadowOf(main).clickMenuItem(R.id.scan);
		assertTrue(main.SCANNING);
	}

	@Test
	public void detailsDialogConnectsDisconnectsAndForgets() {
		seen();
		Main main = launch();
		list(main).performItemClick(null, position("Gare-WiFi"), 0);
		AlertDialog details = dialog();
		String infos = infos(details);
		assertTrue(infos, infos.startsWith(context.getString(R.string.etat) + ": " + context.getString(R.string.enabled)));
		assertTrue(infos, infos.contains("BSSID:  00:11:22:33:44:66"));
		// 2412 MHz is shown as channel 1, with the level in dBm.
		assertTrue(infos, infos.contains(context.getString(R.string.canal) + ": 1 | " + context.getString(R.string.signal) + ": -75dBm"));
		assertEquals(context.getString(R.string.connect_to), details.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Gare-WiFi is saved but not connected, so the positive button connects to it.
		press(details, AlertDialog.BUTTON_POSITIVE);
		assertEquals(gare, (int) shadowOf(Radio.wm()).getLastEnabledNetwork().first);

		list(main).performItemClick(null, position("Maison"), 0);
		details = dialog();
		// For the connected Maison the same button disconnects, which is counted once.
		assertEquals(context.getString(R.string.disconnect_to), details.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(details, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, DisconnectingWifiManager.disconnects);

		list(main).performItemClick(null, position("Bureau"), 0);
		details = dialog();
		assertTrue(infos(details).endsWith(context.getString(R.string.hors_portee)));
		// Bureau is out of range. The neutral button forgets it after a confirmation, leaving two
		// saved networks and two rows.
		press(details, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog confirm = dialog();
		assertEquals(context.getString(R.string.confirm_forget), shadowOf(confirm).getMessage().toString());
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Maison", "Gare-WiFi"), ssids(main));
		assertEquals(2, Radio.configured().size());

		select(main, R.id.show, 0);
		// Cafe is not saved, so a click warns with must_add and offers the add form with Cafe's
		// SSID filled in.
		list(main).performItemClick(null, position("Cafe"), 0);
		assertEquals(context.getString(R.string.must_add), ShadowToast.getTextOfLatestToast());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(context.getString(R.string.add_network) + ":", shadowOf(dialog()).getTitle().toString());
		assertEquals("Cafe", ((EditText) shadowOf(dialog()).getView().findViewById(R.id.ssid)).getText().toString());
	}

	@Test
	public void longPressOffersModifyAndWebLogin() {
		seen();
		Main main = launch();
		int gareRow = position("Gare-WiFi");
		list(main).getOnItemLongClickListener().onItemLongClick(list(main), null, gareRow, gareRow);
		AlertDialog choices = dialog();
		// The long-press menu has two items: 0 edits the network, 1 opens the web login for its
		// SSID.
		assertEquals(2, shadowOf(choices).getItems().length);
		shadowOf(choices).clickOnItem(1);
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(ModifAuthentification.class.getName(), web.getComponent().getClassName());
		assertEquals("Gare-WiFi", web.getStringExtra("SSID"));

		list(main).getOnItemLongClickListener().onItemLongClick(list(main), null, gareRow, gareRow);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(context.getString(R.string.modify_it) + ":", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void webLoginCarriesTheNetworkIdNotTheRow() {
		seen();
		Main main = launch();
		// Sorting by name moves Maison to row 2, so a row index passed as the id would point at
		// another network.
		select(main, R.id.sort_by, 2);
		int maisonRow = position("Maison");
		list(main).performItemClick(null, maisonRow, 0);
		shadowOf(dialog()).getView().findViewById(R.id.authentif).performClick();
		assertEquals(maison, shadowOf(main).getNextStartedActivity().getIntExtra("ID", -1));
		list(main).getOnItemLongClickListener().onItemLongClick(list(main), null, maisonRow, maisonRow);
		shadowOf(dialog()).clickOnItem(1);
		// Builds the web login screen from the intent the menu started, then submits it with
		// connect checked.
		ModifAuthentification web = Robolectric.buildActivity(ModifAuthentification.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((CheckBox) web.findViewById(R.id.connect)).setChecked(true);
		web.findViewById(R.id.submit).performClick();
		assertEquals(maison, (int) shadowOf(Radio.wm()).getLastEnabledNetwork().first);
	}

	AlertDialog addForm(Main main, String ssid, int security, String password, String prio, boolean hidden) {
		// Fills in the latest dialog. Security index 0 is none, 1 is WEP and 2 is WPA-PSK, as the
		// tests below show.
		AlertDialog form = dialog();
		View v = shadowOf(form).getView();
		((EditText) v.findViewById(R.id.ssid)).setText(ssid);
		((Spinner) v.findViewById(R.id.security)).setSelection(security);
		((EditText) v.findViewById(R.id.mdp)).setText(password);
		((EditText) v.findViewById(R.id.prio)).setText(prio);
		((CheckBox) v.findViewById(R.id.hidden_ssid)).setChecked(hidden);
		return form;
	}

	/** Opens the edit form of ssid's row through the long-press menu. */
	void edit(Main main, String ssid) {
		int row = position(ssid);
		list(main).getOnItemLongClickListener().onItemLongClick(list(main), null, row, row);
		shadowOf(dialog()).clickOnItem(0);
	}

	@Test
	public void addEditAndEmptySsid() {
		seen();
		Main main = launch();
		main.findViewById(R.id.add).performClick();
		// An empty SSID is not saved: the count stays at 3.
		press(addForm(main, "", 0, "", "40", false), AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, Radio.configured().size());

		main.findViewById(R.id.add).performClick();
		press(addForm(main, "Nouveau", 2, "motdepasse", "25", true), AlertDialog.BUTTON_POSITIVE);
		WifiConfiguration added = Radio.configured().get(3);
		assertEquals("\"Nouveau\"", added.SSID);
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		// The SSID and passphrase are stored inside quotes, as WifiConfiguration expects.
		assertEquals("\"motdepasse\"", added.preSharedKey);
		assertEquals(25, added.priority);
		assertTrue(added.hiddenSSID);

		main.findViewById(R.id.add).performClick();
		press(addForm(main, "Vieux", 1, "cle01", "5", false), AlertDialog.BUTTON_POSITIVE);
		WifiConfiguration wep = Radio.configured().get(4);
		// "cle01" is not hex, so the WEP key is stored quoted, as text.
		assertEquals("\"cle01\"", wep.wepKeys[0]);
		assertEquals("WEP", WifiUtils.getWifiConfigurationSecurity(wep));

		edit(main, "Gare-WiFi");
		AlertDialog edit = dialog();
		assertEquals("Gare-WiFi", ((EditText) shadowOf(edit).getView().findViewById(R.id.ssid)).getText().toString());
		((EditText) shadowOf(edit).getView().findViewById(R.id.prio)).setText("99");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		// Editing changes Gare-WiFi in place: the count stays at 5 and its priority becomes 99.
		assertEquals(5, Radio.configured().size());
		assertEquals(99, shadowOf(Radio.wm()).getWifiConfiguration(gare).priority);
	}

	@Test
	public void editWritesTheNewSsidAndSecurityAndAHexWepKeyStaysHex() {
		seen();
		Main main = launch();
		edit(main, "Maison");
		// Editing rewrites the SSID and the security: Maison becomes the open "Maison-2" under the
		// same network id.
		press(addForm(main, "Maison-2", 0, "", "40", false), AlertDialog.BUTTON_POSITIVE);
		WifiConfiguration edited = shadowOf(Radio.wm()).getWifiConfiguration(maison);
		assertEquals("\"Maison-2\"", edited.SSID);
		assertEquals(WifiUtils.SECURITY_NONE, WifiUtils.getSecurity(edited));

		main.findViewById(R.id.add).performClick();
		press(addForm(main, "Hexa", 1, "0123456789", "5", false), AlertDialog.BUTTON_POSITIVE);
		// Ten hex digits are kept unquoted as a raw WEP key, unlike a text key such as "cle01".
		assertEquals("0123456789", Radio.configured().get(3).wepKeys[0]);
	}

	@Test
	public void emptySsidInTheEditFormLeavesTheNextAddNew() {
		seen();
		Main main = launch();
		edit(main, "Gare-WiFi");
		// Saving the edit form with an empty SSID changes nothing, and the next add must open as a
		// new network rather than edit Gare-WiFi.
		press(addForm(main, "", 0, "", "10", false), AlertDialog.BUTTON_POSITIVE);
		main.findViewById(R.id.add).performClick();
		assertEquals(context.getString(R.string.add_network) + ":", shadowOf(dialog()).getTitle().toString());
		press(addForm(main, "Ecole", 0, "", "10", false), AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, Radio.configured().size());
		// Four networks, with Gare-WiFi's SSID unchanged, show that "Ecole" was added and did not
		// overwrite Gare-WiFi.
		assertEquals("\"Gare-WiFi\"", shadowOf(Radio.wm()).getWifiConfiguration(gare).SSID);
	}

	@Test
	public void connectivityButtonAndMenuTestStartAppService() {
		seen();
		Main main = launch();
		main.findViewById(R.id.connectivity).performClick();
		// Both the button and the menu's test entry start AppService for a connectivity check.
		assertEquals(AppService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.test);
		assertEquals(AppService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void menuQuitAppliesBootAndCloses() {
		seen();
		sp.edit().putBoolean("boot", true).commit();
		Main main = launch();
		shadowOf(main).clickMenuItem(R.id.quit);
		assertTrue(main.isFinishing());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Quitting with "boot" on leaves the status notification showing the clik_open text.
		assertEquals(context.getString(R.string.clik_open), String.valueOf(shadowOf(nm).getNotification(Custom_notif.NOTIF_ID).tickerText));
	}

	@Test
	public void stateChangeAndRssiChange() {
		seen();
		Main main = launch();
		// The subtitle is "SSID: connected" followed by the IP; the shadow connection has no
		// address, so it shows 0.0.0.0.
		connected(Radio.connect("Maison", maison, -52));
		assertEquals(Main.SSID + ": " + context.getString(R.string.connected).toLowerCase() + " 0.0.0.0",
				main.getActionBar().getSubtitle().toString());
		assertEquals(context.getString(R.string.app_name), main.getTitle().toString());

		Radio.connect("Maison", maison, -83);
		// Radio.connect changes only the level, and the RSSI broadcast makes Main read it again:
		// -83 dBm gives signal1.
		broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		assertEquals(-83, Main.NETWORKS_SORTED.get(position("Maison")).Level());
		assertEquals(R.drawable.signal1, icon(row(main, position("Maison")), R.id.signal));
	}

	@Test
	public void detailsOfTheConnectedNetworkAreCurrent() {
		seen();
		Radio.connect("Gare-WiFi", gare, -75);
		shadowOf(Radio.wm().getConnectionInfo()).setLinkSpeed(72);
		Main main = launch();
		NetworkInfo ni = Radio.connect("Maison", maison, -52);
		// The link speed changes from 72 to 54 after launch. The details must show 54, read when
		// the dialog opens rather than kept from startup.
		shadowOf(Radio.wm().getConnectionInfo()).setLinkSpeed(54);
		connected(ni);
		list(main).performItemClick(null, position("Maison"), 0);
		assertTrue(infos(dialog()), infos(dialog()).contains(context.getString(R.string.vitesse) + ": 54 "));
	}

	@Test
	public void theConnectedNetworkIsFoundByItsSsid() {
		seen();
		Main main = launch();
		// Gare-WiFi is not marked CURRENT in its saved configuration, so Main must match the
		// connection by SSID to give it the disconnect button.
		connected(Radio.connect("Gare-WiFi", gare, -75));
		assertEquals("Gare-WiFi: " + context.getString(R.string.connected).toLowerCase() + " 0.0.0.0",
				main.getActionBar().getSubtitle().toString());
		list(main).performItemClick(null, position("Gare-WiFi"), 0);
		assertEquals(context.getString(R.string.disconnect_to), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void webLoginFromTheDetailsDialogIsStoredAndConnects() {
		seen();
		sp.edit().putString("Gare-WiFi_id", "ancien").commit();
		Main main = launch();
		list(main).performItemClick(null, position("Gare-WiFi"), 0);
		shadowOf(dialog()).getView().findViewById(R.id.authentif).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		ModifAuthentification web = Robolectric.buildActivity(ModifAuthentification.class, open).setup().get();
		// The screen shows the SSID as its title and prefills the login stored earlier.
		assertEquals("Gare-WiFi:", ((TextView) web.findViewById(R.id.titre)).getText().toString());
		assertEquals("ancien", ((TextView) web.findViewById(R.id.id)).getText().toString());
		((TextView) web.findViewById(R.id.id)).setText("jean");
		((TextView) web.findViewById(R.id.mdp)).setText("s3cret");
		((CheckBox) web.findViewById(R.id.connect)).setChecked(true);
		web.findViewById(R.id.submit).performClick();
		assertTrue(web.isFinishing());
		assertEquals("jean", sp.getString("Gare-WiFi_id", ""));
		assertEquals("s3cret", sp.getString("Gare-WiFi_mdp", ""));
		assertEquals(gare, (int) shadowOf(Radio.wm()).getLastEnabledNetwork().first);
		// A fresh launch shows the new login as Gare-WiFi's green lock.
		assertEquals(R.drawable.green_lock, icon(row(launch(), position("Gare-WiFi")), R.id.secu));
	}

	@Test
	public void listAdapterScreenListsMainsLastList() {
		seen();
		launch();
		android.app.ListActivity screen = Robolectric.buildActivity(ListAdapter.class).setup().get();
		ListView rows = screen.getListView();
		// ListAdapter shows the list Main built last: the three saved networks, with Maison first.
		assertEquals(3, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("Maison", ((TextView) first.findViewById(R.id.ssid)).getText().toString());
	}
}
