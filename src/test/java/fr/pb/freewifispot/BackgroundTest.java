/*
 * Runs the app's receivers and services the way the system would, by sending real broadcasts or
 * starting services and then idling the main looper. The results are read back from the
 * "freewifispot" preferences, the status notification, scheduled alarms, toasts and the shadow
 * WifiManager's Wi-Fi state. Radio sets up the Wi-Fi state, saved networks, scan results and
 * connection that each test needs. Disconnects go through DisconnectingWifiManager so that they
 * can be counted.
 */
package fr.pb.freewifispot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The receivers and services that run in the background, as the system runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisconnectingWifiManager.class)
public class BackgroundTest {

	Context context;
	Application app;
	SharedPreferences sp;

	@Before
	public void prefs() {
		context = Radio.context();
		app = (Application) context;
		// This is the same preferences file the app writes, so tests can set options such as
		// "delai" or "boot" and read state such as "SSID" or "ETAT_WIFI".
		sp = context.getSharedPreferences("freewifispot", 0);
	}

	void broadcast(Intent intent) {
		context.sendBroadcast(intent);
		// Receivers run on the main looper, so without idling it the assertions would run before
		// the broadcast is handled.
		ShadowLooper.idleMainLooper();
	}

	Notification status() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when nothing is posted under NOTIF_ID, which the tests use to prove that a
		// notification was withheld.
		return shadowOf(nm).getNotification(Custom_notif.NOTIF_ID);
	}

	String text(Notification n, int view) {
		// Inflates the RemoteViews into a real view tree, since that is the only way to read a
		// notification's texts.
		return ((TextView) n.contentView.apply(context, null).findViewById(view)).getText().toString();
	}

	@Test
	public void statusNotification() throws Exception {
		Radio.wifi(WifiManager.WIFI_STATE_ENABLED);
		Custom_notif.showNotif("Titre", "message", false, false, context);
		Notification n = status();
		assertEquals("Titre", text(n, R.id.title));
		assertEquals("message", text(n, R.id.text));
		View shown = n.contentView.apply(context, null);
		// The notification's icon starts AppService, the same check that the main screen's
		// connectivity button runs.
		shown.findViewById(R.id.icon).performClick();
		assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The image toggles Wi-Fi: Wi-Fi is on here, so this click turns it off.
		shown.findViewById(R.id.image).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(Radio.wm().isWifiEnabled());
		Custom_notif.showNotif("", "", false, false, context);
		// Re-posting needs a freshly applied view, and this time the image click turns Wi-Fi back
		// on.
		status().contentView.apply(context, null).findViewById(R.id.image).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Radio.wm().isWifiEnabled());
		status().contentIntent.send();
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Custom_notif.cancelNotif();
		// With "notif" off, showNotif posts nothing. The cancel just before makes sure the null
		// below comes from the option and not from an earlier notification.
		sp.edit().putBoolean("notif", false).commit();
		Custom_notif.showNotif("Titre", "message", false, false, context);
		assertNull(status());
	}

	@Test
	public void wifiListenerKeepsTheStateAndSetsTheServiceAlarm() {
		// "delai" is stored as a string of seconds: "30" gives an alarm about 30000 ms after the
		// connection broadcast.
		sp.edit().putString("delai", "30").commit();
		Radio.wifi(WifiManager.WIFI_STATE_ENABLED);
		ShadowLooper.idleMainLooper();
		assertEquals(context.getString(R.string.wifi_enabled), sp.getString("ETAT_WIFI", ""));
		assertEquals(context.getString(R.string.wifi_enabled), text(status(), R.id.title));

		int id = Radio.known("Gare-WiFi", WifiConfiguration.KeyMgmt.NONE, WifiConfiguration.Status.CURRENT, 1);
		Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		state.putExtra(WifiManager.EXTRA_NETWORK_INFO, Radio.connect("Gare-WiFi", id, -60));
		long now = System.currentTimeMillis();
		broadcast(state);
		// The SSID is kept with the quotes that WifiManager puts around it.
		assertEquals("\"Gare-WiFi\"", sp.getString("SSID", ""));
		assertTrue(sp.getString("ETAT_WIFI", "").startsWith("\"Gare-WiFi\": " + context.getString(R.string.connected).toLowerCase()));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AppService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Expects the trigger at about now + 30 s, allowing 2 s for the broadcast to be handled.
		assertTrue(Math.abs(alarm.triggerAtTime - now - 30000) < 2000);
	}

	@Test
	public void bootShowsTheNotificationOnlyForThisApp() {
		sp.edit().putBoolean("boot", true).commit();
		// A package-replaced broadcast for another package must leave the notification off, even
		// with "boot" on.
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.autre.app"));
		broadcast(replaced);
		assertNull(status());
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(context.getString(R.string.clik_open), text(status(), R.id.text));
	}

	@Test
	public void batteryTurnsWifiOnAndOffWhenTheAppTurnedItOn() {
		// "force_wifi_on" turns Wi-Fi on when power is plugged in, and "force_wifi_off" turns it
		// off again when power is unplugged.
		sp.edit().putBoolean("force_wifi_on", true).putBoolean("force_wifi_off", true).commit();
		Radio.wifi(WifiManager.WIFI_STATE_DISABLED);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertTrue(Radio.wm().isWifiEnabled());
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals(context.getString(R.string.wifi_on), ((TextView) toast.findViewById(R.id.TextToast)).getText().toString());
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertFalse(Radio.wm().isWifiEnabled());

		// Wi-Fi turned on outside the app stays on when power is unplugged, so only Wi-Fi the app
		// itself turned on is turned off.
		Radio.wm().setWifiEnabled(true);
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertTrue(Radio.wm().isWifiEnabled());
	}

	@Test
	public void openWifiSwitchesToASavedSecuredNetwork() {
		sp.edit().putBoolean("forceSecure", true).commit();
		Radio.wifi(WifiManager.WIFI_STATE_ENABLED);
		int gare = Radio.known("Gare-WiFi", WifiConfiguration.KeyMgmt.NONE, WifiConfiguration.Status.CURRENT, 1);
		int maison = Radio.known("Maison", WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Status.ENABLED, 1);
		int bureau = Radio.known("Bureau", WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Status.ENABLED, 1);
		NetworkInfo ni = Radio.connect("Gare-WiFi", gare, -50);
		// The device is connected to the open Gare-WiFi while the saved WPA2 network Maison is in
		// range. With "forceSecure" on, the scan broadcast must drop the open network once and
		// enable Maison.
		Radio.scan(Radio.inRange("Gare-WiFi", "b1", "[ESS]", -50, 2412),
				Radio.inRange("Maison", "b2", "[WPA2-PSK-CCMP][ESS]", -70, 2437));
		DisconnectingWifiManager.disconnects = 0;
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertEquals(1, DisconnectingWifiManager.disconnects);
		assertEquals(maison, (int) shadowOf(Radio.wm()).getLastEnabledNetwork().first);
		assertEquals(context.getString(R.string.prio) + ": Maison", text(status(), R.id.text));

		// After the switch, a scan broadcast that shows Bureau does not enable another network:
		// Maison stays the last one enabled.
		Radio.scan(Radio.inRange("Bureau", "b3", "[WPA2-PSK-CCMP][ESS]", -60, 2437));
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertEquals(maison, (int) shadowOf(Radio.wm()).getLastEnabledNetwork().first);

		Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// Starting HotspotService directly with the scan intent does enable Bureau, which is in
		// range.
		Robolectric.buildService(HotspotService.class, scanned).create().startCommand(0, 1);
		assertEquals(bureau, (int) shadowOf(Radio.wm()).getLastEnabledNetwork().first);
	}

	@Test
	public void aSecuredNetworkIsJudgedByItsIdNotItsPosition() {
		sp.edit().putBoolean("forceSecure", true).commit();
		Radio.wifi(WifiManager.WIFI_STATE_ENABLED);
		Radio.known("Maison", WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Status.ENABLED, 1);
		int forgotten = Radio.known("Ancien", WifiConfiguration.KeyMgmt.NONE, WifiConfiguration.Status.ENABLED, 1);
		int bureau = Radio.known("Bureau", WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Status.CURRENT, 1);
		Radio.known("Gare-WiFi", WifiConfiguration.KeyMgmt.NONE, WifiConfiguration.Status.ENABLED, 1);
		// Forgetting the open network Ancien leaves a gap in the saved list, so Bureau's position
		// there no longer matches its network id. A lookup by position could land on another
		// entry.
		Radio.wm().removeNetwork(forgotten);
		Radio.connect("Bureau", bureau, -50);
		Radio.scan(Radio.inRange("Bureau", "b3", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
				Radio.inRange("Maison", "b2", "[WPA2-PSK-CCMP][ESS]", -70, 2437));
		DisconnectingWifiManager.disconnects = 0;
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// The device is already on the secured Bureau, so no disconnect may happen.
		assertEquals(0, DisconnectingWifiManager.disconnects);
	}

	@Test
	public void debugLogMasksThePasswordAndNeedsReport() throws Exception {
		// The password stored under "Gare-WiFi_mdp" for the current SSID must be replaced by ****
		// in the log file.
		sp.edit().putString("SSID", "\"Gare-WiFi\"").putString("Gare-WiFi_mdp", "s3cret").commit();
		Debug.Debug("\"Gare-WiFi\" debug.log", "pass=s3cret", false, context);
		File log = new File(context.getFilesDir(), "\"Gare-WiFi\" debug.log");
		String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(written, written.contains("pass=****") && !written.contains("s3cret"));

		// With "report" off, Debug writes no log file at all.
		sp.edit().putBoolean("report", false).commit();
		Debug.Debug("\"Cafe\" debug.log", "rien", false, context);
		assertFalse(new File(context.getFilesDir(), "\"Cafe\" debug.log").exists());
	}

	@Test
	public void backupAgentKeepsThePreferencesAndTheFile() {
		MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
		// BackupAgentHelper keeps its helpers in private fields, which are read here by
		// reflection. "prefs" and "freewifispot" are the keys the agent registered them under.
		Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
		SharedPreferencesBackupHelper prefs = (SharedPreferencesBackupHelper) helpers.get("prefs");
		String[] groups = ReflectionHelpers.getField(prefs, "mPrefGroups");
		assertEquals(java.util.List.of("freewifispot", "fr.pb.freewifispot_preferences"), java.util.List.of(groups));
		FileBackupHelper file = (FileBackupHelper) helpers.get("freewifispot");
		assertEquals("freewifispot", ((String[]) ReflectionHelpers.getField(file, "mFiles"))[0]);
		// FileBackupHelper resolves file names against getFilesDir(). Pointing the agent's files
		// dir at the databases directory is what makes the "freewifispot" file the database of
		// that name.
		assertEquals(context.getDatabasePath("freewifispot").getParentFile(), agent.getFilesDir());
	}
}
