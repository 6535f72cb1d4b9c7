/*
 * Sends one bug report as a URL-encoded form POST on a background thread. The caller passes the
 * network name and the report text; no result is handed back, since doInBackground returns null.
 */
package fr.pb.freewifispot;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class SendMail
extends AsyncTask<String, Void, String> {

	String sujet, msg;
	
	@Override
	protected void onPreExecute() {
		// Defaults set on the UI thread; doInBackground overwrites both from its parameters.
		sujet = "Free WiFi Spot";
		msg = "";
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String...params) {
		
		// params[0] is the SSID with double quotes removed, sent as both "ssid" and "submit";
		// params[1] is the report body.
		sujet = params[0].replaceAll("[\"]","");
		msg = params[1];
		
		Log.d("Report "+sujet, "Sending "+msg);

		String url_post = "http://reports.example/android/FreeWifiSpot/report_bug.php";
		try
		{
			URL url = new URL(url_post);
			
			ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
			values.add(new BasicNameValuePair("ssid", sujet));
			values.add(new BasicNameValuePair("report", msg));
			values.add(new BasicNameValuePair("submit", sujet));
			// A new client per report; abort afterwards releases the connection without reading
			// the response body.
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url.toURI());
			httppost.setEntity(new UrlEncodedFormEntity(values));
			HttpResponse response = httpclient.execute(httppost);
			// The status code is read but not used, so a server-side failure looks the same as
			// success.
			response.getStatusLine().getStatusCode();
			httppost.abort();
		}
		catch(Exception e)
		{
			// Any failure, including no network, is only logged, and the task still ends normally.
			e.printStackTrace();
			Log.e("Error report", e.getMessage() + " " + e );
		}
		
		return null;
	}

	protected void onPostExecute() {
	}

}
