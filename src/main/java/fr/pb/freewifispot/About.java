package fr.pb.freewifispot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

public class About extends Activity {
	/**
	 * Filled in by onCreate from the package info. It stays empty if that lookup fails, and
	 * contact() appends it to the subject, so the subject then ends with the app name and a space.
	 */
	String version = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Any failure while reading the package info or setting the build text is only printed, so
		// the rest of the screen is still built.
		try {
			PackageManager pm = About.this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(About.this.getPackageName(), 0);
			// For example, versionName "2.1" with versionCode 15 gives "v.2.1 (build 15)".
			version = "v." + pi.versionName + " (build " + pi.versionCode + ")";

			TextView build = (TextView) findViewById(R.id.build);
			build.setText(version);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Calendar calendar = Calendar.getInstance();

		TextView appname = (TextView) findViewById(R.id.appname);
		appname.setText(getString(R.string.app_name));

		TextView rights = (TextView) findViewById(R.id.rights);
		// The year is read once, each time the activity is created.
		rights.setText("© 2011-" + calendar.get(Calendar.YEAR) + " Wifidev");

		TextView about = (TextView) findViewById(R.id.about);
		about.setText(getString(R.string.about_txt));

		ImageView market_icon = (ImageView) findViewById(R.id.market);
		market_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The store link is built from this installed package's name, so it follows the
				// application id rather than a fixed value.
				gotoUrl("market://details?id=" + getPackageName());
			}
		});

		ImageView share_icon = (ImageView) findViewById(R.id.share);
		share_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				share();
			}
		});

		ImageView contact_icon = (ImageView) findViewById(R.id.contact);
		contact_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				contact();
			}
		});

		// Logo
		final ImageView myFadeInImage = new ImageView(this);
		// The logo is created in code rather than in the layout, placed centred with wrap-content
		// size, and made GONE once the fade-out ends.
		myFadeInImage.setImageResource(R.drawable.icon);
		RelativeLayout RL = (RelativeLayout) findViewById(R.id.about_layout);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		RL.addView(myFadeInImage, param);

		final LinearLayout content = (LinearLayout) findViewById(R.id.about_content);
		// The content stays hidden for the whole logo sequence and is revealed only by the
		// fade-out listener.
		content.setVisibility(View.GONE);

		// The fade-in runs from alpha 0 to 1 for 4000 ms after a 10 ms offset, and its end starts
		// this 1-to-0 fade-out of 3000 ms after 100 ms, so the content appears about
		// 10+4000+100+3000 = 7110 ms after start.
		final AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(3000);
		fadeOut.setStartOffset(100);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				content.setVisibility(View.VISIBLE);
				myFadeInImage.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(4000);
		fadeIn.setStartOffset(10);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The two animations are chained through this listener, so the fade-out starts
				// only after the fade-in has fully ended.
				myFadeInImage.startAnimation(fadeOut);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		myFadeInImage.startAnimation(fadeIn);
	} // Fin onCreate

	/**
	 * Sends a mail intent to the fixed recipient, with the app name and version as subject and a
	 * body of three blank lines followed by a footer giving the device, model and SDK level.
	 */
	public void contact() {
		String str = "---\n\n";
		str += "Device: " + Build.DEVICE + " " + Build.MODEL + "\n";
		// Build.VERSION.SDK is the API level as a string.
		str += "Sdk: " + Build.VERSION.SDK + "\n";
		str += "---";

		Intent msg = new Intent(Intent.ACTION_SEND);
		msg.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "wifidev@mail.example" });
		msg.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.app_name) + " " + version);
		msg.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n" + str);
		msg.setType("text/csv");
		startActivity(msg);
	}

	/**
	 * Shares the store listing address for this package, with the app name as subject, through any
	 * app that accepts ACTION_SEND.
	 */
	public void share() {
		Intent msg = new Intent(Intent.ACTION_SEND);
		msg.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));

		msg.putExtra(android.content.Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id="
						+ getPackageName() + "\n\n");
		msg.setType("text/csv");
		startActivity(msg);
	}

	protected void gotoUrl(String url) {

		// The URL is parsed as is and opened with ACTION_VIEW in a new task.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
}
