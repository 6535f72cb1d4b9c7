/*
 * A dialog-style screen for editing the login and password saved for one SSID, under SSID+"_id"
 * and SSID+"_mdp" in the "freewifispot" preferences. The starting intent supplies the SSID and an
 * ID. That ID is first used to cancel a notification, and later, if the connect box is ticked and
 * Wi-Fi is on, to enable that network after saving.
 */
package fr.pb.freewifispot;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class ModifAuthentification extends Activity {

	String SSID;
	int ID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Sets a semi-transparent black window background before the content view is created.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(130, 0, 0, 0)));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add);

		Intent intent = getIntent();
		SSID = intent.getStringExtra("SSID"); 
		// Defaults to -1 when the intent carries no ID.
		ID = intent.getIntExtra("ID", -1); 
		final WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		final NotificationManager mNotificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification that was posted under this same ID.
		mNotificationManager.cancel(ID);

		final SharedPreferences MyPref = getSharedPreferences("freewifispot", Context.MODE_PRIVATE);

		String id = MyPref.getString(SSID+"_id", "");
		String mdp = MyPref.getString(SSID+"_mdp", "");

		TextView t = (TextView) findViewById(R.id.titre);
		t.setText(SSID +":");
		final TextView i = (TextView) findViewById(R.id.id);
		i.setText(id);
		final TextView m = (TextView) findViewById(R.id.mdp);
		m.setText(mdp);

		CheckBox c = (CheckBox) findViewById(R.id.show_pwd);
		c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked, the password is masked; when unchecked, it is shown as plain text.
				if ( buttonView.isChecked() ){ m.setTransformationMethod(new PasswordTransformationMethod()); } else { m.setTransformationMethod(null); }
			}
		});

		Button valid = (Button) findViewById(R.id.submit);
		valid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = MyPref.edit();
				editor.putString(SSID+"_id", i.getText().toString());
				editor.putString(SSID+"_mdp", m.getText().toString());
				// commit writes synchronously, so the new values are stored before the network is
				// enabled and the screen closes.
				editor.commit();

				CheckBox c = (CheckBox) findViewById(R.id.connect);
				// Passing true to enableNetwork makes this network the only enabled one.
				if ( c.isChecked() && wm != null && wm.isWifiEnabled() ) {
					wm.enableNetwork(ID, true);
				}

				finish();
			}
		});

	}
	
}
