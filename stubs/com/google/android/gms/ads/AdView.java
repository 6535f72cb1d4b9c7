/*
 * Stand-in for the ads library's AdView: no ad network is reached. loadAd shows a plain "Ad"
 * placeholder and tells the listener that the ad loaded; destroy takes the placeholder away.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		// onAdLoaded runs here before loadAd returns, unlike the library, which reports it later.
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	public void destroy() {
		setText("");
		setVisibility(GONE);
	}
}
