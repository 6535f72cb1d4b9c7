/*
 * Runs the captive-portal check and login against HotspotPortal, an HttpExchange handler that each
 * test starts and @After stops. Setup connects to the open "Gare-WiFi" and sends the state-change
 * broadcast, which schedules the AppService alarm. Tests then store credentials, run that alarm's
 * intent, and check the forms posted, the retries, the status text and the watchdog alarm. They
 * also cover the https name and certificate checks and the hourly bug report.
 */
package fr.pb.freewifispot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The hotspot check and login (AppService) and the bug report, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

	/**
	 * Quoted the way WifiManager reports it; LAST_BUG and the log file names use this form.
	 */
	static final String SSID = "\"Gare-WiFi\"";
	HotspotPortal portal;
	Context context;
	SharedPreferences sp;
	/**
	 * The network id of Gare-WiFi, which is also the notification id under which a missing login
	 * is asked for.
	 */
	int id;

	@Before
	public void connect() {
		context = Radio.context();
		sp = context.getSharedPreferences("freewifispot", 0);
		Radio.wifi(WifiManager.WIFI_STATE_ENABLED);
		Radio.known("Maison", WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Status.ENABLED, 40);
		id = Radio.known("Gare-WiFi", WifiConfiguration.KeyMgmt.NONE, WifiConfiguration.Status.CURRENT, 10);
		NetworkInfo ni = Radio.connect("Gare-WiFi", id, -60);
		Intent i = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		i.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
		// Sent as the system would send it, so WifiListener records the SSID and schedules the
		// AppService alarm that runAlarm takes.
		context.sendBroadcast(i);
		ShadowLooper.idleMainLooper();
	}

	@After
	public void stop() {
		if (portal != null) {
			portal.stop();
		}
	}

	void store(String login, String password) {
		sp.edit().putString("Gare-WiFi_id", login).putString("Gare-WiFi_mdp", password).commit();
	}

	/** Runs AppService as WifiListener's alarm starts it, and waits for its pass to end. */
	void runAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Uses the alarm's own saved intent, so the service gets exactly what the alarm would
		// deliver.
		Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AppService.class.getName(), intent.getComponent().getClassName());
		AppService service = Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1).get();
		// AppService does its work on its own looper, held in mServiceLooper. Idling that looper
		// runs the whole pass before the assertions.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	String status() {
		// String.valueOf turns a missing ticker into "null" instead of throwing.
		return String.valueOf(notification(Custom_notif.NOTIF_ID).tickerText);
	}

	Notification notification(int notifId) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(notifId);
	}

	@Test
	public void rightLoginIsPostedAndTheWatchdogIsSet() throws Exception {
		portal = new HotspotPortal("jean", "s3cret", "/login").start(null);
		store("jean", "s3cret");
		sp.edit().putString("watchdog", "5").commit();
		runAlarm();
		assertEquals(1, portal.logins.size());
		Map<String, String> form = portal.logins.get(0);
		assertEquals("jean", form.get("user"));
		assertEquals("s3cret", form.get("pass"));
		// The portal's form carries a token field, which must be posted back unchanged along with
		// user and pass.
		assertEquals("a1b2c3", form.get("token"));
		assertTrue(status().matches("\\d\\d:\\d\\d " + context.getString(R.string.good_surf) + " \\("
				+ context.getString(R.string.identified) + "\\)"));
		assertFalse(sp.getString("WATCHDOG_NEXT", "").isEmpty());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		long in = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// watchdog "5" is in minutes: the next alarm must fall within 5 minutes and after 4, which
		// allows for the time the pass took.
		assertTrue(in > 4 * 60000 && in <= 5 * 60000);
	}

	@Test
	public void wrongPasswordTriesThreeTimesThenKeepsTheBug() throws Exception {
		portal = new HotspotPortal("jean", "s3cret", "/login").start(null);
		store("jean", "faux");
		runAlarm();
		// A refused password is posted three times. The SSID is then kept as LAST_BUG, the ongoing
		// status shows try 3/3, and a notification with id 0 is also posted.
		assertEquals(3, portal.logins.size());
		assertEquals(SSID, sp.getString("LAST_BUG", ""));
		assertTrue(status().startsWith(context.getString(R.string.essai) + " 3/3"));
		assertTrue((notification(Custom_notif.NOTIF_ID).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertNotNull(notification(0));
	}

	@Test
	public void aRetryThatSucceedsSetsTheWatchdog() throws Exception {
		portal = new HotspotPortal("jean", "s3cret", "/login") {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// the gateway lets the client through at its second login
				if ("POST".equals(ex.getRequestMethod()) && logins.size() == 1) open();
				super.handle(ex);
			}
		}.start(null);
		store("jean", "faux");
		// LAST_BUG already names this SSID, so a pass that ends online must remove it and set the
		// watchdog.
		sp.edit().putString("watchdog", "5").putString("LAST_BUG", SSID).commit();
		runAlarm();
		assertEquals(1, portal.logins.size());
		assertFalse(sp.getString("WATCHDOG_NEXT", "").isEmpty());
		assertFalse(sp.contains("LAST_BUG"));
	}

	@Test
	public void aFailedCheckKeepsTheFormsOfTheLastPage() throws Exception {
		portal = new HotspotPortal("jean", "s3cret", "/login").start(null);
		assertEquals(VerifInternet.TEST_NEED, VerifInternet.grab(context));
		portal.stop();
		// Set to null after stopping, so @After does not stop the portal a second time.
		portal = null;
		assertEquals(VerifInternet.TEST_ERROR, VerifInternet.grab(context));
		// The failed grab leaves FORM_URL holding the one form found on the earlier page, instead
		// of emptying it.
		assertEquals(1, PreAuthentification.FORM_URL.size());
	}

	@Test
	public void aPageThatRefreshesToItselfEndsTheCheck() throws Exception {
		portal = new HotspotPortal("jean", "s3cret", "/login") {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// Every request gets the same refresh page, so following the redirect never
				// reaches another page. grab must still stop and report TEST_NEED.
				byte[] page = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=http://perdu.com/\"></head></html>".getBytes("UTF-8");
				ex.sendResponseHeaders(200, page.length);
				ex.getResponseBody().write(page);
				ex.close();
			}
		}.start(null);
		assertEquals(VerifInternet.TEST_NEED, VerifInternet.grab(context));
	}

	@Test
	public void aFormActionKeepsThePortalsPort() {
		PreAuthentification.prepare(context, "<form method=\"post\" action=\"/login\"><input name=\"user\"></form>",
				"http://portal.hotspot.example:8080/accueil");
		// The relative action is resolved against the page URL and keeps its :8080 port.
		assertEquals("http://portal.hotspot.example:8080/login", PreAuthentification.FORM_URL.get(0));
	}

	@Test
	public void theServiceThreadEndsWithTheService() throws Exception {
		AppService service = Robolectric.buildService(AppService.class).create().destroy().get();
		Thread thread = ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
		// Destroying the service must end its looper thread; five seconds is the longest wait
		// allowed.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void noStoredLoginAsksForItOnTheLastTry() throws Exception {
		portal = new HotspotPortal("jean", "s3cret", "/login").start(null);
		runAlarm();
		// No login is stored, so the pass asks for one under the network's id. The notification
		// opens ModifAuthentification for the SSID without quotes.
		Notification ask = notification(id);
		assertNotNull(ask);
		Intent open = shadowOf(ask.contentIntent).getSavedIntent();
		assertEquals(ModifAuthentification.class.getName(), open.getComponent().getClassName());
		assertEquals("Gare-WiFi", open.getStringExtra("SSID"));
	}

	@Test
	public void alreadyOnlineNeedsNoLogin() throws Exception {
		portal = new HotspotPortal("jean", "s3cret", "/login").start(null);
		// open() lets the client through, so the check succeeds and no form is posted.
		portal.open();
		store("jean", "s3cret");
		runAlarm();
		assertTrue(portal.logins.isEmpty());
		assertTrue(status().endsWith(context.getString(R.string.good_surf)));
	}

	@Test
	public void httpsLoginThroughLazySSLSocketFactory() throws Exception {
		portal = new HotspotPortal("jean", "s3cret", "https://portal.hotspot.example/login").start("src/test/resources/portal.p12");
		assertEquals(VerifInternet.TEST_NEED, VerifInternet.grab(context));
		assertEquals(Authentification.CONNECT_OK, Authentification.doConnect("jean", "s3cret", context));
		assertEquals("jean", portal.logins.get(0).get("user"));
		// The https login goes through LazySSLSocketFactory, and LazyTrustManager must have kept
		// the server's key.
		assertFalse(LazyTrustManager.KEY.isEmpty());
	}

	@Test
	public void aTrustedCertificateForAnotherHostIsRefused() throws Exception {
		// The certificate accepted for portal.hotspot.example in the test above is served here as
		// localhost. The host name check therefore refuses it before any form is posted.
		portal = new HotspotPortal("jean", "s3cret", "https://localhost/login").start("src/test/resources/portal.p12");
		assertEquals(VerifInternet.TEST_NEED, VerifInternet.grab(context));
		assertEquals(Authentification.CONNECT_ERROR_CERTIF, Authentification.doConnect("jean", "s3cret", context));
		assertTrue(portal.logins.isEmpty());
	}

	@Test
	public void untrustedCertificateIsReported() throws Exception {
		portal = new HotspotPortal("jean", "s3cret", "https://portal.hotspot.example/login").start("src/test/resources/rogue.p12");
		store("jean", "s3cret");
		assertEquals(VerifInternet.TEST_NEED, VerifInternet.grab(context));
		// rogue.p12 fails the certificate check. The alarm pass then ends with the wrong_certif
		// status and writes a line to the SSID's debug log.
		assertEquals(Authentification.CONNECT_ERROR_CERTIF, Authentification.doConnect("jean", "s3cret", context));
		runAlarm();
		assertTrue(portal.logins.isEmpty());
		assertTrue(status().endsWith(context.getString(R.string.wrong_certif)));
		assertTrue(read(SSID + " debug.log").contains("Certificat pour le hotspot " + SSID));
	}

	String read(String file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File(context.getFilesDir(), file).toPath()), "UTF-8");
	}

	@Test
	public void bugReportIsSentOnceAnHourAndOldLogsGo() throws Exception {
		portal = new HotspotPortal("jean", "s3cret", "/login").start(null);
		sp.edit().putString("LAST_BUG", SSID).commit();
		Debug.Debug(SSID + " debug.log", "portail muet", false, context);
		File old = new File(context.getFilesDir(), "vieux.log");
		new FileOutputStream(old).close();
		// Sixteen days old, so the report pass deletes it.
		old.setLastModified(System.currentTimeMillis() - 16L * 24 * 3600 * 1000);
		// An empty log with the SSID's prefix; its name must still appear in the report.
		new FileOutputStream(new File(context.getFilesDir(), SSID + " vide.log")).close();
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// The report is sent off the main thread, so this polls every 100 ms for up to 100 rounds,
		// 10 s in all.
		for (int n = 0; n < 100 && portal.reports.isEmpty(); n++) {
			Thread.sleep(100);
		}
		assertEquals(1, portal.reports.size());
		assertEquals("Gare-WiFi", portal.reports.get(0).get("ssid"));
		assertTrue(portal.reports.get(0).get("report").contains("portail muet"));
		assertTrue(portal.reports.get(0).get("report").contains(SSID + " vide.log"));
		assertFalse(old.exists());

		Debug.Debug(SSID + " debug.log", "encore", false, context);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// Nothing should arrive, so there is no condition to poll; a fixed 500 ms wait gives any
		// second report time to show up.
		Thread.sleep(500);
		assertEquals(1, portal.reports.size());
		// Within the hour no second report is sent, and the new log is kept for the next report.
		assertTrue(new File(context.getFilesDir(), SSID + " debug.log").exists());
	}
}
