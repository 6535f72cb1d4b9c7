/*
 * Runs a paged help tour from two parallel string-array resources, page text and drawable names.
 * onCreate and every touch on the layout call show(), which draws page T, animates it in and then
 * advances T. The tour ends when T passes the shorter array. The back key jumps to the last page
 * or exits.
 */
package fr.pb.freewifispot;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;

public class Tutorial extends Activity {

	static int TUTO = 1;
	Timer timer;
	int T=0, LAST=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tuto);
		
		final RelativeLayout l = (RelativeLayout) findViewById(R.id.tuto);
		
		l.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				show();
				// Returning false leaves the touch unconsumed; show() runs for each touch event
				// this listener receives.
				return false;
			}});

		show();
		
	}
	
	public void show() {
		TextView t;
		TextView top;
		t = (TextView) findViewById(R.id.help);
		top = (TextView) findViewById(R.id.top);
		
		String[] text_array = getResources().getStringArray(R.array.list_tuto);
		String[] img_array = getResources().getStringArray(R.array.img_tuto);
		
		// Index of the final text page, recomputed on every call; the back-key handler relies on
		// it.
		LAST = text_array.length-1;
		
		// Both arrays need an entry at T, so the shorter one sets the length: with 5 texts and 4
		// images, show() finishes when T reaches 4. After finish() the rest of the method still
		// runs.
		if (img_array.length > T && text_array.length > T) {
			try {
				// A name with no drawable yields identifier 0, and getDrawable then throws; the
				// catch shows the text with an error marker and no icon.
				int ico = getResources().getIdentifier(img_array[T], "drawable", getPackageName());
				t.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(ico), null,null,null);
				t.setText(text_array[T]);
			} catch (Exception e) {
				t.setCompoundDrawablesWithIntrinsicBounds(null, null,null,null);
				t.setText("[ERROR: Drawable "+img_array[T]+"]\n\n"+ text_array[T]);
			}
		} else {
			finish();
		}
		
		// The first page shows the app name; later pages show a counter, e.g. T=2 with 5 texts
		// gives "3/5".
		if (T==0) top.setText(R.string.app_name);
		else top.setText((T+1)+"/"+text_array.length);
		
		Display display = getWindowManager().getDefaultDisplay();
	    int height = display.getHeight(); // deprecated
	    // Slides the text up from half the screen height to its place over 2.5 seconds.
	    TranslateAnimation anim = new TranslateAnimation(0, 0, height/2, 0);
	    anim.setDuration(2500);
	    t.startAnimation(anim);
		
		// Advanced after drawing, so T always names the next page to show.
		T++;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	      switch(keyCode) 
	    		  {
	      	case KeyEvent.KEYCODE_BACK:
	      		// On any page before the last (show() has left T one past it), back jumps to the
	      		// last page. With 5 pages, T becomes 4 and show() leaves it at 5, so the next back
	      		// finishes.
	      		if (T <= LAST) { // passe a la fin !
	      			T = LAST;
	      			show();
	      		} else
	      			finish();
	      		return true;
	    		  }
	      return super.onKeyDown(keyCode, event);
	    }

}
