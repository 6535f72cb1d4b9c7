/*
 * Drives the preference, About and Tutorial activities through Robolectric and checks what each
 * shows and starts. Preferences go into the file named freewifispot before a screen is built, and
 * assertions read back through the same SharedPreferences. Clicks are sent straight to listeners,
 * and the main looper is then idled so posted work, such as dialogs and started activities, exists
 * before an assertion looks. Started activities are taken one at a time off the shadow's queue, so
 * clicks and checks must come in the same order.
 */
package fr.pb.freewifispot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings, About and Tutorial screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	Context context;
	/**
	 * The preference file the screens read and write; tests seed it before building a screen.
	 */
	SharedPreferences sp;

	@Before
	public void prefs() {
		context = Radio.context();
		sp = context.getSharedPreferences("freewifispot", 0);
		// A static flag, reset before every test so a premium state set in one test never reaches
		// the next.
		Billing.mIsPremium = false;
	}

	String started(android.app.Activity screen) {
		// Takes the next intent off the queue, so each call sees a later start; there is no null
		// check, so calling it when nothing was started fails.
		Intent i = shadowOf(screen).getNextStartedActivity();
		// Explicit intents give the target class name; implicit ones, such as the system Wi-Fi
		// settings, give their action.
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
	}

	void click(Preference p) {
		// The listener is called directly rather than through a view click, and idling the looper
		// then runs whatever it posted.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsScreen() throws Exception {
		// WATCHDOG_NEXT is shown as written in the watchdog_debug summary, and the two quoted
		// SSIDs become the log preference's title and summary.
		sp.edit().putString("WATCHDOG_NEXT", "16-12-2026 10:00:00").putString("LAST_BUG", "\"Gare\"")
				.putString("LAST_SSID_REPORT", "\"Cafe\"").commit();
		// Two logs for different networks, so picking one in the file list must show its trace and
		// not the other's.
		Debug.Debug("\"Gare\" debug.log", "trace du portail", false, context);
		Debug.Debug("\"Maison\" debug.log", "autre trace", false, context);
		Pref pref = Robolectric.buildActivity(Pref.class).setup().get();
		for (String key : new String[] { "boot", "notif", "onoff", "forceSecure", "force_wifi_on",
				"force_wifi_off", "report", "certificat", "delai", "watchdog" }) {
			assertNotNull(key, pref.findPreference(key));
		}
		assertEquals("16-12-2026 10:00:00", pref.findPreference("watchdog_debug").getSummary().toString());
		click(pref.findPreference("about"));
		assertEquals(About.class.getName(), started(pref));
		click(pref.findPreference("help"));
		assertEquals(Tutorial.class.getName(), started(pref));
		click(pref.findPreference("settings_wifi"));
		assertEquals(Settings.ACTION_WIFI_SETTINGS, started(pref));
		click(pref.findPreference("settings_wifi2"));
		assertEquals(Settings.ACTION_WIFI_IP_SETTINGS, started(pref));

		Preference log = pref.findPreference("log");
		assertEquals("Last error: \"Gare\"", log.getTitle().toString());
		assertEquals("Last report: \"Cafe\"", log.getSummary().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Six clicks leave the latest dialog unchanged; only the seventh opens the list of logs,
		// with one item per saved file.
		for (int n = 0; n < 6; n++) click(log);
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
		click(log);
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, shadowOf(files).getItems().length);
		// The item is found by its label rather than its position, so the listing order does not
		// matter; the label is the quoted SSID without the file suffix.
		shadowOf(files).clickOnItem(java.util.Arrays.asList(shadowOf(files).getItems()).indexOf("\"Gare\""));
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.contains("trace du portail") && !shown.contains("autre trace"));

		// Checking boot writes the preference and posts the notification with NOTIF_ID; unchecking
		// it cancels that notification.
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		((CheckBoxPreference) pref.findPreference("boot")).setChecked(true);
		assertTrue(sp.getBoolean("boot", false));
		assertNotNull(shadowOf(nm).getNotification(Custom_notif.NOTIF_ID));
		((CheckBoxPreference) pref.findPreference("boot")).setChecked(false);
		assertNull(shadowOf(nm).getNotification(Custom_notif.NOTIF_ID));
		((CheckBoxPreference) pref.findPreference("certificat")).setChecked(true);
		assertTrue(sp.getBoolean("certificat", false));
	}

	@Test
	public void aboutScreen() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		// Version name and code must match this text exactly, so changing the app's version means
		// changing this expectation too.
		assertEquals("v.3.1 (build 31)", ((TextView) about.findViewById(R.id.build)).getText().toString());
		assertEquals(context.getString(R.string.app_name), ((TextView) about.findViewById(R.id.appname)).getText().toString());
		// The year comes from the clock, so the expected text follows the current year.
		assertEquals("© 2011-" + Calendar.getInstance().get(Calendar.YEAR) + " Wifidev",
				((TextView) about.findViewById(R.id.rights)).getText().toString());
		assertEquals(context.getString(R.string.about_txt), ((TextView) about.findViewById(R.id.about)).getText().toString());
		// The content starts hidden and delayed work reveals it; eight seconds of looper time
		// covers that delay, so any delay up to eight seconds passes.
		assertEquals(android.view.View.GONE, about.findViewById(R.id.about_content).getVisibility());
		shadowOf(about.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals(android.view.View.VISIBLE, about.findViewById(R.id.about_content).getVisibility());

		about.findViewById(R.id.market).performClick();
		// Market opens the store page by package id, share puts the same id in the text, and
		// contact fills in the recipient and a subject made of the app name and version.
		assertEquals("market://details?id=fr.pb.freewifispot", shadowOf(about).getNextStartedActivity().getDataString());
		about.findViewById(R.id.share).performClick();
		assertTrue(shadowOf(about).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("id=fr.pb.freewifispot"));
		about.findViewById(R.id.contact).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals("wifidev@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(context.getString(R.string.app_name) + " v.3.1 (build 31)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void tutorialPagesThroughAndBackJumpsToTheEnd() {
		Tutorial tuto = Robolectric.buildActivity(Tutorial.class).setup().get();
		String[] pages = context.getResources().getStringArray(R.array.list_tuto);
		TextView top = (TextView) tuto.findViewById(R.id.top), help = (TextView) tuto.findViewById(R.id.help);
		// The first page shows the app name instead of a counter; later pages show "n/N".
		assertEquals(context.getString(R.string.app_name), top.getText().toString());
		assertEquals(pages[0], help.getText().toString());
		assertEquals(R.drawable.icon, shadowOf(help.getCompoundDrawables()[0]).getCreatedFromResId());
		// A single ACTION_DOWN on the tuto view turns the page, with no matching ACTION_UP needed.
		tuto.findViewById(R.id.tuto).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals("2/" + pages.length, top.getText().toString());
		assertEquals(pages[1], help.getText().toString());
		assertEquals(R.drawable.signal4, shadowOf(help.getCompoundDrawables()[0]).getCreatedFromResId());
		// Back on any earlier page jumps to the last one instead of leaving; only back on the last
		// page finishes the activity.
		tuto.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(pages.length + "/" + pages.length, top.getText().toString());
		assertFalse(tuto.isFinishing());
		tuto.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(tuto.isFinishing());
	}

	@Test
	public void backOnTheNextToLastPageShowsTheLast() {
		Tutorial tuto = Robolectric.buildActivity(Tutorial.class).setup().get();
		String[] pages = context.getResources().getStringArray(R.array.list_tuto);
		// The screen starts on page 1, so pages.length - 2 touches reach page pages.length - 1:
		// with 5 pages, three touches give "4/5".
		for (int n = 1; n < pages.length - 1; n++) {
			tuto.findViewById(R.id.tuto).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		}
		TextView top = (TextView) tuto.findViewById(R.id.top);
		assertEquals((pages.length - 1) + "/" + pages.length, top.getText().toString());
		// Here jumping to the end and turning one page lead to the same page, and either way back
		// must not finish.
		tuto.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(tuto.isFinishing());
		assertEquals(pages.length + "/" + pages.length, top.getText().toString());
	}
}
