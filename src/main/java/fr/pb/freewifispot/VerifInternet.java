/*
 * Checks whether the device has open Internet access or needs a login step, by fetching a known
 * page and looking for a known text in it. grab runs up to three attempts of grabIt, the first on
 * URL1 with MATCH1 and the rest on URL2 with MATCH2, and stops at the first answer other than
 * TEST_ERROR. grabIt fetches the page, keeps headers and body in the static CODE, writes them to
 * debug logs, follows META refresh redirects by calling itself, and hands an unmatched page to
 * PreAuthentification.prepare. All state lives in static fields shared by these synchronized
 * static methods.
 */
package fr.pb.freewifispot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class VerifInternet {

	/**
	 * Result codes of grab and grabIt: 0 when the reference text was found, 1 on failure, 2 when
	 * the page was passed to PreAuthentification.prepare as needing authentication or action.
	 */
	protected static final int TEST_CONNECTED = 0;
	protected static final int TEST_ERROR = 1;
	protected static final int TEST_NEED = 2;

	/**
	 * Last result of grabIt; a recursive redirect call overwrites it before the outer call returns
	 * it.
	 */
	protected static int RETOUR;
	/**
	 * Address for the next grabIt call; grab sets it per attempt and META redirects replace it.
	 */
	static String URL;
	static String URL1 = "http://perdu.com";
	static String URL2 = "http://m.google.fr";
	/**
	 * Stays tied to the attempt, not to the redirected address, so a redirect chain started from
	 * URL1 is still judged by MATCH1.
	 */
	static String MATCH;
	static String MATCH1 = "Vous\\s*Etes\\s*Perdu";
	static String MATCH2 = "<title>\\s*Google&nbsp;Mobile\\s*</title>";
	static String UA = "Mozilla/5.0 (Linux; U; Android 1.5; fr-fr; HTC Hero Build/CUPCAKE) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1)";
	static String SSID = "";
	protected static HttpGet httpget;
	/**
	 * Headers section followed by the body; each grabIt call, a redirect's included, starts it
	 * afresh.
	 */
	protected static String CODE;
	protected static Context context;
	protected static HttpUriRequest req;
	static HttpContext localContext;

	/**
	 * Host of the first request, read from the execution context; null until that request returns,
	 * which the portal branch checks.
	 */
	protected static HttpHost target;

	static int ESSAI_MAX = 3;
	/**
	 * The post-increment test lets REDIRECTS 0 through 9 pass, so ten META redirects are followed
	 * per attempt.
	 */
	static int REDIRECT_MAX = 10;
	static int REDIRECTS;

	static SharedPreferences sp;

	/**
	 * Attempt 1 checks URL1 against MATCH1; after it, URL and MATCH switch to the second pair, so
	 * attempts 2 and 3 both use URL2. REDIRECTS is reset before each attempt, and if all three
	 * fail the last TEST_ERROR is returned.
	 */
	protected synchronized static int grab(Context c) {
		// Opened here because grabIt reads SSID from it; calling grabIt without grab first needs
		// sp already set.
		sp = c.getSharedPreferences("freewifispot", Context.MODE_PRIVATE);

		Log.d(c.getClass().getName(), "Verif " + c);
		URL = URL1;
		MATCH = MATCH1;
		int retour = TEST_ERROR;
		for (int essais = 1; essais <= ESSAI_MAX; essais++) {
			Log.d(c.getClass().getName(), "V\u00e9rifie " + URL + ", TEST " + essais
					+ "/" + ESSAI_MAX);
			REDIRECTS = 0;
			retour = grabIt(c);
			URL = URL2;
			MATCH = MATCH2;
			if (retour == TEST_CONNECTED || retour == TEST_NEED) {
				break;
			}

		}

		return retour;

	}

	/**
	 * Makes two GET requests with one client and context: the first collects headers, target host
	 * and final request; the second, with redirect handling set, fetches the body. The finally
	 * block decides the outcome even after the catch block returned: its returns replace the
	 * catch's TEST_ERROR, and when it falls through, the catch's value or, after a normal try,
	 * TEST_NEED stands.
	 */
	protected synchronized static int grabIt(Context c) {
		RETOUR = TEST_ERROR;
		context = c;

		Custom_notif.showNotif("", c.getString(R.string.verif_web), false, false, c);

		// ATTENTION CECI N'EST PAS L'ONLY WIFI_STATE, MAIS CE QUI ETAIT LA
		// DERNIERE FOIS QUE LE LISTENER A ECHO
		SSID = sp.getString("SSID", "");

		String contentype = null;
		String charset = "utf-8";
		try {
			Debug.Debug(SSID + " debug.log", "R\u00e9cup source html", false, c);
			DefaultHttpClient Client = new DefaultHttpClient();
			Log.d(c.getClass().getName(), "Client: " + Client);

			CODE = "";
			// Reset so a failure before the first response leaves no host from an earlier call,
			// and the portal branch then returns TEST_ERROR.
			target = null;
			Log.d(c.getClass().getName(), "url: " + URL);
			httpget = new HttpGet(URL);
			httpget.addHeader("Referer", URL);
			httpget.getParams().setParameter(CoreProtocolPNames.USER_AGENT, UA);

			Log.d(c.getClass().getName(), "Httpget " + httpget);
			CookieStore cookieStore = new BasicCookieStore();
			localContext = new BasicHttpContext();
			Log.d(c.getClass().getName(), "localcontext " + localContext);
			// The same context and cookie store serve both requests, so cookies set by the first
			// response go with the second.
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			HttpResponse response = Client.execute(httpget, localContext);

			Log.d(c.getClass().getName(),
					"Http reponse: " + response.getStatusLine());

			// Je récup aussi les headers

			CODE += "--- HEADERS: ---\n\n";
			for (Header h : response.getAllHeaders()) {
				CODE += h.getName() + ": " + h.getValue() + "\n";
				if (h.getName().equalsIgnoreCase("content-type")) {
					contentype = h.getValue();
				}

			}
			// libère la connexion avant la seconde requête du même client
			if (response.getEntity() != null) response.getEntity().consumeContent();

			// The context now holds the host and request actually sent; they build the address
			// given to PreAuthentification.
			target = (HttpHost) localContext
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			req = (HttpUriRequest) localContext
					.getAttribute(ExecutionContext.HTTP_REQUEST);

			CODE += "Target host: " + target + "\n";
			CODE += "URI: " + req.getURI() + "\n";
			CODE += "Requete final: " + httpget.getRequestLine() + "\n";
			CODE += "Statut: " + response.getStatusLine() + "\n";

			CODE += "\n--- FIN HEADERS: ---\n\n";
			CODE += "\n\n";
			Log.d(c.getClass().getName(), "CODE: " + CODE);

			if (contentype != null) {
				// Takes the charset value without quotes or spaces: for text/html;
				// charset='ISO-8859-1' group 1 is ISO-8859-1. With no charset, utf-8 is kept.
				Pattern p = Pattern.compile(
						"charset *=[ '\"]*([^ ;'\"]+)[ ;'\"]*",
						Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(contentype);
				if (m.find()) {
					charset = m.group(1);
				}
			}
			Charset ch;
			// A name the platform cannot resolve falls back to the default charset, as does a
			// missing Content-Type.
			if (contentype != null) {
				try {
					ch = Charset.forName(charset);
				} catch (IllegalCharsetNameException e1) {
					Log.w("Charset name is illegal: {0}", charset);
					ch = Charset.defaultCharset();
				} catch (UnsupportedCharsetException e1) {
					Log.w("Charset {0} is not supported in this JVM.", charset);
					ch = Charset.defaultCharset();
				} catch (IllegalArgumentException e) {
					Log.w("charset",
							"Charset parameter is not available in Content-Type header!");
					ch = Charset.defaultCharset();
				}
			} else {
				ch = Charset.defaultCharset();
				Log.w("Content-Type header not available in response. Using platform default encoding: {0}",
						ch.name());
			}

			httpget.getParams()
					.setBooleanParameter(
							ClientPNames.ALLOW_CIRCULAR_REDIRECTS,
							true);

			httpget.getParams().setParameter(
					ClientPNames.HANDLE_REDIRECTS, true);
			httpget.getParams().setParameter(
					ClientPNames.MAX_REDIRECTS, 50);
			// Redirect rules are set on the request before the second run, with DEFAULT_HOST taken
			// from the first run's host.
			httpget.getParams().setParameter(ClientPNames.DEFAULT_HOST,
					target);
			// Second passage sur la même requête pour récupérer la source
			HttpResponse response2 = Client.execute(httpget, localContext);

			HttpEntity entity2 = response2.getEntity();
			if (entity2 != null) {
				InputStream is = entity2.getContent();

				Reader in = new InputStreamReader(is, ch);
				BufferedReader br = new BufferedReader(in);
				String read;
				StringBuffer sb = new StringBuffer();
				while ((read = br.readLine()) != null) {
					sb.append(read);
					// Lines are rejoined with the platform separator, so the page's own line
					// endings are not kept.
					sb.append(System.getProperty("line.separator"));
				}
				CODE += sb;
			}
			httpget.abort();
		} catch (Exception ee) {
			Custom_notif.showNotif("", c.getString(R.string.error_test)+ " ("+ee.getCause()+")", false,
					false, c);
			Debug.Debug(SSID + " debug.log", "Erreur " + ee.getCause() + ": "
					+ ee.getMessage() + " " + ee.toString(), true, c);
			Debug.Debug(SSID + " source.log", CODE, false, c);
			System.out.print("ERREUR " + ee.getCause() + ": " + ee.getMessage());
			ee.printStackTrace();
			Log.e(c.getClass().getName(), "ERREUR: " + ee.getMessage());
			RETOUR = TEST_ERROR;
			return (RETOUR);
		} finally {
			Debug.Debug(SSID + " debug.log", "Fin recup code source: \u00e9criture ds fichier",
					true, c);
			Debug.Debug(SSID + " source.log", CODE, false, c);

			// Runs on all of CODE, headers included, so after an exception whatever was collected
			// so far is still searched.
			Pattern p = Pattern.compile(MATCH);
			Matcher m = p.matcher(CODE);

			if (m.find()) {
				Calendar time = Calendar.getInstance();
				DateFormat date = new SimpleDateFormat("HH:mm");
				String Time = date.format(time.getTime());

				Custom_notif.showNotif("", Time + " " + c.getString(R.string.good_surf), false, false,
															c);

				Debug.Debug(SSID + " debug.log", "Authentification inutile.",
						true, c);

				RETOUR = TEST_CONNECTED;
				return (RETOUR);
			} else {

				// Group 5 is the text after URL=; [^URL]* skips characters other than U, R and L
				// between Refresh and URL=.
				Pattern pRedir = Pattern
						.compile(
								"<\\s*META\\s*HTTP-EQUIV=(\"|')*Refresh(\"|')*([^URL]*)URL=(\"|')*(.*?)(\"|')*[\\s,>]",
								Pattern.CASE_INSENSITIVE);
				Matcher mRedir = pRedir.matcher(CODE);
				// The && short-circuit means REDIRECTS grows only when a META refresh is found.
				if (mRedir.find() && REDIRECTS++ < REDIRECT_MAX) {
					Debug.Debug(SSID + " debug.log",
							"Redirection META vers: " + mRedir.group(5), true,
							c);
					// Group 5 is the URL value, cut at a quote, whitespace, comma or '>'. The new
					// URL stays in the shared static field, and the recursive call's result
					// becomes this call's result. Past REDIRECT_MAX redirects in one attempt, the
					// page is read as the portal's.
					URL = mRedir.group(5);

					RETOUR = grabIt(context);

					return (RETOUR);
				}

				Debug.Debug(SSID + " debug.log", "Authentification/action requise", true, c);

				// target comes from this call's first request; without it no address can be
				// built.
				if (target == null) {
					RETOUR = TEST_ERROR;
					return (RETOUR);
				}
				// The address passed on is the host string followed by the request URI; a null req
				// leaves just the host.
				String url = target.toString();

				if (req != null)
					url += req.getURI();

				// Control then leaves finally without a return: a normal try reaches TEST_NEED
				// below, while a caught exception keeps TEST_ERROR.
				PreAuthentification.prepare(c, CODE, url);

			}

		}

		RETOUR = TEST_NEED;
		return (RETOUR);
	}

}
