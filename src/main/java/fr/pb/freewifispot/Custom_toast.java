/*
 * Shows a short toast at the bottom of the screen using a custom layout with the app icon, a title
 * of the app name plus its version name, and the given message.
 */
package fr.pb.freewifispot;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Custom_toast {

	protected static void showToast(CharSequence msg, Context mActivity) {
		
		View layout = LayoutInflater.from(mActivity).inflate(R.layout.custom_toast, null);
		
		PackageManager pm = mActivity.getPackageManager();
		String v = "";
		// If the package lookup fails, v stays empty and the title reads like "App (v.)".
		try {
			PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
			v = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String TITRE = mActivity.getString(R.string.app_name) + " (v."+ v +")";

		ImageView image = (ImageView) layout.findViewById(R.id.ImageToast);
	    image.setImageResource(R.drawable.icon);
	    TextView title = (TextView) layout.findViewById(R.id.TitleToast);
	    title.setText(TITRE);
	    TextView text = (TextView) layout.findViewById(R.id.TextToast);
	    text.setText(msg);
	    
	    // The toast is built on the application context rather than the caller's context.
	    Toast toast = new Toast(mActivity.getApplicationContext());
	    toast.setGravity(Gravity.BOTTOM, 0, 0);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(layout);
	    toast.show();
	}
	
}
