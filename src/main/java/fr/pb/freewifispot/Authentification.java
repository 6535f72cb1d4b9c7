/*
 * Logs the device into a captive portal by replaying HTML login forms that PreAuthentification
 * collected into parallel lists: field inputs, target URL, username field name and password field
 * name. doConnect reorders those lists so that a form known to work is tried first. It then walks
 * them from the last position down, calling connect for each form until one returns CONNECT_OK,
 * and stores the winning form number per SSID in the "freewifispot" preferences. connect posts the
 * credentials, reads the reply, follows at most one redirect and maps exceptions to the CONNECT_
 * codes. The two methods share state through static fields (sp, SSID, ID), so doConnect must run
 * before connect.
 */
package fr.pb.freewifispot;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Authentification {

	private static final String TAG = "FreeWifiSpot-Authentification";
	/**
	 * Body of the last page read by connect. It is reset to empty before each read and replaced by
	 * the redirect page's body when a redirect is followed; lines are joined without line breaks.
	 */
	protected static String HTML;
	/**
	 * Assigned by doConnect and read by connect, which relies on doConnect having set it first.
	 */
	protected static SharedPreferences sp;
	public static final int CONNECT_OK = 0; // auth ok
	public static final int CONNECT_ERROR_UNKNOWN = 1; // erreur inconnue
	public static final int CONNECT_ERROR_CERTIF = 2; // erreur de certificat
	public static final int CONNECT_ERROR_TIMEOUT = 3; // erreur de timeout
	/**
	 * Reread from the "certificat" preference on every connect call. true registers the platform
	 * SSL socket factory for https on port 443; false registers a LazySSLSocketFactory instead.
	 */
	protected static boolean CERTIF;

	protected static int RESULT;
	/**
	 * Last code seen by doConnect. If the loop never runs because there are no forms, doConnect
	 * returns whatever this still holds, which is 1 (CONNECT_ERROR_UNKNOWN) on first use.
	 */
	protected static int retour = 1;
	/**
	 * One-based number of the form being tried; connect subtracts 1 from it to index the lists.
	 */
	protected static int ID = -1;

	static String SSID;

	/**
	 * Returns CONNECT_OK, or the code from the last failed attempt. A null user only changes the
	 * notification text to the connexion string; the null is still passed on to connect.
	 */
	public static synchronized int doConnect(String user, String password, Context mContext) {

		sp = mContext.getSharedPreferences("freewifispot",
				Context.MODE_PRIVATE);
		SSID = sp.getString("SSID", "");

		Log.d(mContext.getPackageName(), "S'identifier sur " + SSID);

		// Les formulaires sont essayés du dernier au premier : le formulaire
		// déjà réussi est donc recopié en fin de liste pour être traité en premier
		int last_success = sp.getInt(SSID + "_formID", -1);
		// A stored form number is used only when there is more than one form and the number does
		// not exceed the count. For example, last_success 2 with 3 forms copies the entry at index
		// 1 to index 3, so the lists grow to 4 and the loop, starting at ID 4, tries that form
		// first.
		if (last_success > -1 && PreAuthentification.FORM_INPUTS.size() >= last_success && PreAuthentification.FORM_INPUTS
				.size() > 1) {

			Debug.Debug(PreAuthentification.SSID + " result.log", "FORM " + last_success + "+\"/" + PreAuthentification.FORM_URL.size()
					+ " déja réussi dc recopié pr etre traité en 1er position", true,
					mContext);

			// FORM_INPUTS is keyed by position, so using its current size as the key appends in
			// step with the add calls on the three lists.
			PreAuthentification.FORM_INPUTS.put(PreAuthentification.FORM_INPUTS.size(),
					PreAuthentification.FORM_INPUTS.get(last_success - 1));
			PreAuthentification.FORM_URL.add(PreAuthentification.FORM_URL.get(last_success - 1));
			PreAuthentification.FORM_USERNAME.add(PreAuthentification.FORM_USERNAME.get(last_success - 1));
			PreAuthentification.FORM_PASSWORD.add(PreAuthentification.FORM_PASSWORD.get(last_success - 1));

		} else if (SSID.equals("Quick WiFi") || SSID.equals("FLUNCH - WIFI GRATUIT") || SSID
				.startsWith("FON_")) {
			// Pour ces réseaux, le 1er formulaire est recopié en dernier pour être traité en premier

			Debug.Debug(PreAuthentification.SSID + " result.log", "1er FORM  recopié en dernier pr etre traité en 1er position", true,
					mContext);

			PreAuthentification.FORM_INPUTS.put(PreAuthentification.FORM_INPUTS.size(), PreAuthentification.FORM_INPUTS.get(0));
			PreAuthentification.FORM_URL.add(PreAuthentification.FORM_URL.get(0));
			PreAuthentification.FORM_USERNAME.add(PreAuthentification.FORM_USERNAME.get(0));
			PreAuthentification.FORM_PASSWORD.add(PreAuthentification.FORM_PASSWORD.get(0));

		}

		// This check only logs. The loop still runs, and a position missing from FORM_USERNAME or
		// FORM_PASSWORD raises an exception inside connect, which its catch-all turns into
		// CONNECT_ERROR_UNKNOWN.
		if (PreAuthentification.FORM_INPUTS.size() != PreAuthentification.FORM_URL.size() ||
				PreAuthentification.FORM_URL.size() != PreAuthentification.FORM_USERNAME.size()) {
			Debug.Debug(SSID + " debug.log",
					"ERREUR Forms/input verif " + PreAuthentification.FORM_INPUTS.size() + " = " + PreAuthentification.FORM_URL
							.size() + " " + PreAuthentification.FORM_USERNAME.size(), true, mContext);
		}

		// Counting runs down from the last form to 1. connect reads ID directly instead of taking
		// it as an argument.
		ID = PreAuthentification.FORM_URL.size();

		while (ID > 0) {

			String auth = mContext.getString(R.string.authentification);
			if (user == null)
				auth = mContext.getString(R.string.connexion);

			Custom_notif.showNotif("", auth, false, false, mContext);

			Debug.Debug(PreAuthentification.SSID + " result.log",
					"Tentative authentification sur form " + ID + "/" + PreAuthentification.FORM_URL.size() + " : "
							+ PreAuthentification.FORM_URL.get(ID - 1), true, mContext);

			retour = connect(user, password, mContext);

			if (retour != CONNECT_OK) {
				Debug.Debug(PreAuthentification.SSID + " result.log",
						"ECHEC " + retour + " d'authentification sur FORM " + ID + "/" + PreAuthentification.FORM_URL
								.size(), true, mContext);
				// On failure the previous form is tried next. When ID reaches 0 the loop ends and
				// the last failure code is returned.
				ID--;
			} else {

				Debug.Debug(PreAuthentification.SSID + " result.log", "Authentification FORM " + ID + " REUSSI et mémorisé :)",
						true, mContext);

				// Si plusieurs formulaires, mémoriser l'ID de celui qui a réussi
				if (PreAuthentification.FORM_INPUTS.size() > 1) {
					// The number is written only when it differs from the stored one, which avoids
					// a needless commit.
					if (last_success != ID) {
						sp.edit().putInt(SSID + "_formID", ID).commit();
					}
				}

				// Informer le Backup manager
				BackupManager.dataChanged(mContext.getPackageName());

				// Stops at the first success, so retour stays CONNECT_OK.
				break;
			}

		}

		return retour;

	}

	/**
	 * Submits form number ID once. RESULT becomes CONNECT_OK whenever the POST and any redirect
	 * finish without an exception, whatever the HTTP status or page content; otherwise an error
	 * code is chosen by exception type.
	 */
	protected static synchronized int connect(String user, String password, Context mContext) {

		CERTIF = sp.getBoolean("certificat", false);
		SSID = sp.getString("SSID", "");

		int i = ID;

		try {

			i = i - 1; // index des listes

			HttpResponse httpresponse;
			HttpEntity responseEntity;
			HttpPost post;
			Scheme sch;
			DefaultHttpClient httpclient;

			// 9000 ms applies both to connecting and to waiting for data; a SocketTimeoutException
			// from either ends in CONNECT_ERROR_TIMEOUT.
			int connection_Timeout = 9000;
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams, connection_Timeout);
			HttpConnectionParams.setSoTimeout(my_httpParams, connection_Timeout);
			httpclient = new DefaultHttpClient(my_httpParams);

			if (CERTIF) {
				Log.w("Certif", "vérification");

				SSLSocketFactory tasslf = SSLSocketFactory.getSocketFactory();
				sch = new Scheme("https", tasslf, 443);

			} else {// Le certificat n'est pas vérifié
				Log.w("Certif", "accepté ss vérif");

				LazySSLSocketFactory tasslf = new LazySSLSocketFactory();
				sch = new Scheme("https", tasslf, 443);
			}

			httpclient.getConnectionManager().getSchemeRegistry().register(sch);

			ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();

			// Champs identifiant et mot de passe du formulaire
			if (!TextUtils.isEmpty(PreAuthentification.FORM_USERNAME.get(i)))
				values.add(new BasicNameValuePair(PreAuthentification.FORM_USERNAME.get(i), user));
			if (!TextUtils.isEmpty(PreAuthentification.FORM_PASSWORD.get(i)))
				values.add(new BasicNameValuePair(PreAuthentification.FORM_PASSWORD.get(i), password));

			// Au cas où name=username / name=login / name=password directement
			if (!TextUtils.isEmpty(PreAuthentification.FORM_USERNAME.get(i))
					&& !PreAuthentification.FORM_USERNAME.get(i).equalsIgnoreCase("username"))
				values.add(new BasicNameValuePair("username", user));
			// Each generic name is added only when the form has a field of that kind under a
			// different name. A username field named "user" therefore sends user, username and
			// login with the same value, while one named "login" sends login and username.
			if (!TextUtils.isEmpty(PreAuthentification.FORM_USERNAME.get(i))
					&& !PreAuthentification.FORM_USERNAME.get(i).equalsIgnoreCase("login"))
				values.add(new BasicNameValuePair("login", user));
			if (!TextUtils.isEmpty(PreAuthentification.FORM_PASSWORD.get(i))
					&& !PreAuthentification.FORM_PASSWORD.get(i).equalsIgnoreCase("password"))
				values.add(new BasicNameValuePair("password", password));

			// Autres champs du formulaire, sauf identifiant, mot de passe et champs vides
			if (PreAuthentification.FORM_INPUTS.get(i) != null)
				for (int i1 = 0; i1 < PreAuthentification.FORM_INPUTS.get(i).size(); i1++) {

					// A field is copied unless its value is empty or its name matches the username
					// or password field, ignoring case; those two were already sent above with the
					// user's own values.
					if (!PreAuthentification.FORM_INPUTS.get(i).get(i1).getName().equalsIgnoreCase(
							PreAuthentification.FORM_PASSWORD.get(i))
							&& PreAuthentification.FORM_INPUTS.get(i).get(i1).getValue().length() > 0
							&& !PreAuthentification.FORM_INPUTS.get(i).get(i1).getName()
									.equalsIgnoreCase(PreAuthentification.FORM_USERNAME.get(i))) {

						values.add(PreAuthentification.FORM_INPUTS.get(i).get(i1));

					} else
						Log.d("xxx" + i1, PreAuthentification.FORM_INPUTS.get(i).get(i1).getName() + " = "
								+ PreAuthentification.FORM_INPUTS.get(i).get(i1).getValue() + " [NON ENVOYE]");

				}

			Log.d("xxx", "Valeurs transmises");
			// Every pair about to be sent is logged, with any value equal to the password masked.
			for (int i1 = 0; i1 < values.size(); i1++) {
				String value = values.get(i1).getValue();
				if (!TextUtils.isEmpty(password) && password.equals(value))
					value = "****";
				Log.d("xxx", values.get(i1).getName() + " = " + value);
			}

			post = new HttpPost(PreAuthentification.FORM_URL.get(i));
			post.getParams().setParameter(CoreProtocolPNames.USER_AGENT, VerifInternet.UA);

			post.setEntity(new UrlEncodedFormEntity(values));
			// Runs with VerifInternet.localContext, so this request and the redirect below share
			// that HTTP context.
			httpresponse = httpclient.execute(post, VerifInternet.localContext);

			// reponse du site a la connexion (redirection)
			responseEntity = httpresponse.getEntity();

			String s;
			String data = "";
			data = data + "--- HEADERS: ---\n\n";

			// Detect the HTML Charset
			String contentType = null;
			// Used when the Content-Type header has no charset parameter.
			String charsetStr = "utf-8";
			for (Header h : httpresponse.getAllHeaders()) {

				data = data + h.getName() + ": " + h.getValue() + "\n";
				if (h.getName().equalsIgnoreCase("content-type"))
					contentType = h.getValue();

			}
			data = data + "Statut: " + httpresponse.getStatusLine() + "\n";
			data = data + "--- FIN HEADERS: ---\n\n";
			if (contentType != null) {
				// For "text/html; charset='ISO-8859-1'", group 1 is ISO-8859-1. Quotes, spaces and
				// a trailing semicolon are left out of the capture.
				String patternStr = "charset *=[ '\"]*([^ ;'\"]+)[ ;'\"]*";
				Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(contentType);
				if (matcher.find())
					charsetStr = matcher.group(1);
			}

			Charset ch = null;
			// Any unusable charset name falls back to the platform default instead of aborting the
			// read.
			if (contentType != null) {
				try {
					ch = Charset.forName(charsetStr);
				} catch (IllegalCharsetNameException e) {
					Log.w("Charset name is illegal: {0}", charsetStr);
					ch = Charset.defaultCharset();
				} catch (UnsupportedCharsetException e) {
					Log.w("Charset {0} is not supported in this JVM.", charsetStr);
					ch = Charset.defaultCharset();
				} catch (IllegalArgumentException e) {
					Log.w("charset", "Charset parameter is not available in Content-Type header!");
					ch = Charset.defaultCharset();
				}
			} else {
				ch = Charset.defaultCharset();
				Log.w("Content-Type header not available in response. Using platform default encoding: {0}",
						ch.name());
			}

			BufferedReader br;

			br = new BufferedReader(new InputStreamReader(responseEntity.getContent(), ch));

			String redirect = null;
			HTML = "";
			while ((s = br.readLine()) != null) {
				data = data + s;
				HTML = HTML + s;

				// Redirection JavaScript
				String y = "window.location = \"";
				// Only the text up to the next double quote after window.location = " is taken. A
				// later matching line replaces it, and a META match below overrides both.
				if (s.indexOf(y) > -1) {
					s = s.substring(s.indexOf(y) + y.length());
					redirect = s.substring(0, s.indexOf('"'));
					Log.w(TAG + " Redirection JS:", redirect);
				}

			}

			// libère la connexion pour pouvoir la réutiliser
			responseEntity.consumeContent();
			br.close();

			// Redirection META Refresh
			Pattern pRedir = Pattern.compile(
					"<\\s*META\\s*HTTP-EQUIV=(\"|')*Refresh(\"|')*([^URL]*)URL=(\"|')*(.*?)(\"|')*[\\s,>]",
					Pattern.CASE_INSENSITIVE);

			// Matching runs on the joined body, so a tag split across lines still matches. For
			// <meta http-equiv="refresh" content="0; URL=/ok">, group 5 is /ok.
			Matcher mRedir = pRedir.matcher(HTML);
			if (mRedir.find()) {
				Debug.Debug(SSID + " debug.log", "Redirection META +> " + mRedir.group(5), true, mContext);
				redirect = mRedir.group(5);

			}

			// The password is masked only in the logged copy; the POST itself carried it in clear.
			String loggedValues = values.toString();
			if (!TextUtils.isEmpty(password))
				loggedValues = loggedValues.replace(password, "****");
			data = new Date().toString() + ":\n\n" + PreAuthentification.FORM_URL.get(i) + "\n" + loggedValues + "\n\n" + data;

			Debug.Debug(SSID + " result.log", data, false, mContext);

			// Suivre la redirection trouvée
			if (redirect != null) {

				Debug.Debug(SSID + " result result.log", "Redirection JS: " + redirect, true, mContext);

				// Only one redirect hop is followed, as a GET on the same client. Its body
				// replaces HTML and is decoded with the platform default charset, not the charset
				// detected above.
				HttpGet get2 = new HttpGet(redirect);
				HttpResponse response2 = httpclient.execute(get2, VerifInternet.localContext);
				responseEntity = response2.getEntity();

				data = "";
				HTML = "";
				for (Header h : response2.getAllHeaders()) {

					Log.v(TAG, h.getName() + ": " + h.getValue());
					data = data + h.getName() + ": " + h.getValue() + "\n";

				}

				br = new BufferedReader(new InputStreamReader(responseEntity.getContent()));
				while ((s = br.readLine()) != null) {
					data = data + s;
					HTML = HTML + s;
				}

				responseEntity.consumeContent();
				br.close();

				data = new Date().toString() + ":\n\n" + redirect + "\n\n" + data;
				Debug.Debug(SSID + " result Redirect.log", data, false, mContext);

			}

			// Reached only when nothing threw. The status line and page are logged, not examined.
			RESULT = CONNECT_OK;

		}

		catch (SSLException e) {

			Debug.Debug(SSID + " result.log", "ERREUR CERTIFICAT", true, mContext);

			Log.e(TAG, "Certif " + e.getCause() + ": " + e.getMessage());
			// SSL failures during the POST or the redirect, such as a rejected certificate when
			// CERTIF is true, map to this code.
			RESULT = CONNECT_ERROR_CERTIF;

		}

		catch (SocketTimeoutException st) {
			Log.e(TAG, "Timeout ! " + st.getCause() + ": " + st.getMessage());
			Debug.Debug(SSID + " result.log", "ERREUR Timeout " + st.getCause() + ": " + st.getMessage(), true, mContext);
			RESULT = CONNECT_ERROR_TIMEOUT;
		}

		catch (Throwable t) {
			Debug.Debug(SSID + " result.log",
					"ERREUR Authentif " + t.getCause() + ": " + t.getMessage() + " " + t, true, mContext);
			Log.e(TAG, t.getCause() + ": " + t.getMessage() + " " + t);
			t.printStackTrace();
			// The catch-all also takes Errors and runtime exceptions, such as a bad index or a
			// malformed redirect URL.
			RESULT = CONNECT_ERROR_UNKNOWN;
		}

		return RESULT;
	}

}
