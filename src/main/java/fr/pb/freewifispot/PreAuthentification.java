/*
 * Parses the HTML of a portal page to find login forms and gathers, for each form, the URL to post
 * to, the fields to send and which fields take the username and password. prepare must run first:
 * it empties the shared static lists, records each form's action URL and character span, then
 * calls scanInputs on each span. scanInputs fills FORM_INPUTS, FORM_USERNAME and FORM_PASSWORD at
 * that form's index. getActionUrl turns a relative action into an absolute URL using HOST and
 * URL_SITE, which prepare sets. All state is static, so each prepare call replaces the results of
 * the previous one.
 */
package fr.pb.freewifispot;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PreAuthentification {

	/**
	 * Quoted attribute value after "=", capturing the text between the quotes; the second pattern
	 * captures every non-space character after "=".
	 */
	final static String recupValue = "=\\s*[\\\"\\']([^\\\"\\']*)?[\\\"\\']";
	final static String recupValue2 = "=([\\S]*)";
	protected static ArrayList<NameValuePair> FORM_VAL;
	/**
	 * Fields to post for each form, keyed by the form's index in FORM_URL.
	 */
	protected static HashMap<Integer, ArrayList<NameValuePair>> FORM_INPUTS;
	protected static ArrayList<String> FORM_USERNAME;
	protected static ArrayList<String> FORM_PASSWORD;
	/**
	 * NOM and VALEUR mirror the names and values collected for the form being scanned, before
	 * query parameters are merged in.
	 */
	protected static ArrayList<String> NOM;
	protected static ArrayList<String> VALEUR;
	protected static ArrayList<String> FORM_URL;
	/**
	 * FORM_START and FORM_END hold each form's start and end offsets in the page, parallel to
	 * FORM_URL.
	 */
	protected static ArrayList<Integer> FORM_START;
	protected static ArrayList<Integer> FORM_END;
	private static String USERNAME = null;
	private static String PASSWORD = null;
	private static String URL_POST = null;
	static String HOST = null;
	static String URL_SITE = null;
	static boolean REDIRECT_BODY = false;
	protected static Context context;
	static String SSID = "";
	protected static Uri mUri;

	protected static synchronized boolean prepare(Context ctx, String CODE,
			String URL) {
		// The parsed URL is also read by scanInputs, which adds its query parameters to every
		// form.
		mUri = Uri.parse(URL);
		// Keeps scheme, host and port. Path and query are dropped.
		HOST = mUri.getScheme() + "://" + mUri.getEncodedAuthority();
		URL_SITE = URL; // initialise glob var
		context = ctx;
		// reset variables
		FORM_URL = new ArrayList<String>();
		FORM_START = new ArrayList<Integer>();
		FORM_END = new ArrayList<Integer>();
		FORM_INPUTS = new HashMap<Integer, ArrayList<NameValuePair>>();
		FORM_USERNAME = new ArrayList<String>();
		FORM_PASSWORD = new ArrayList<String>();
		URL_POST = null;
		REDIRECT_BODY = false;
		// Becomes true only when at least one form or LoginURL tag was found and scanned.
		boolean finished = false;

		SharedPreferences sp = ctx.getSharedPreferences("freewifispot", Context.MODE_PRIVATE);
		SSID = sp.getString("SSID", "");

		// parse les FORMS
		String formPattern = "<\\s*form\\b[^>]*>(.*?)<\\s*\\/form>";
		// DOTALL lets a form span several lines, and the lazy group stops at the first closing
		// tag, so each match covers one form.
		Matcher formMatcher = Pattern.compile(formPattern,
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(CODE);

		while (formMatcher.find()) {
			// The search runs over this form only, so a form without an action gets the current
			// page.
			String result = formMatcher.group(0);
			// récup action form pour retrouver l'url cible à POSTER
			String pattern = "action\\s*=\\s*[\\\"\\']([^\\\"\\']*)?[\\\"\\']";
			Matcher matcher = Pattern.compile(pattern,
					Pattern.CASE_INSENSITIVE).matcher(result);
			String loosePattern = "action\\s*=([\\S]*)";
			Matcher looseMatcher = Pattern.compile(loosePattern,
					Pattern.CASE_INSENSITIVE).matcher(result);

			// The quoted action is tried first; the unquoted pattern otherwise captures everything
			// up to the next whitespace.
			if (matcher.find()) {
				String urlForm = matcher.group(1);
				URL_POST = getActionUrl(urlForm);

			} else if (looseMatcher.find()) {
				Debug.Debug(SSID + " debug.log",
						"Balise FORM "+" action trouvé ss guillemet",
						true, ctx);
				String urlForm = looseMatcher.group(1);
				URL_POST = getActionUrl(urlForm);
			} else {
				Debug.Debug(SSID + " debug.log",
						"Balise FORM trouvé mais URL form action NON-trouvé",
						true, ctx);
				URL_POST = URL;
			}
			FORM_URL.add(URL_POST);
			// Offsets are positions in CODE and are later used to cut out this form for
			// scanInputs.
			FORM_START.add(formMatcher.start());
			FORM_END.add(formMatcher.end());

			// inutile car on ne supporte que POST
			pattern = "method\\s*=\\s*\\\"(get|post)\\\"";
			matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE)
					.matcher(result);
			if (matcher.find()) {
				String method = matcher.group(1);
				Debug.Debug(SSID + " debug.log",
						"Method (ps: seul POST supporté ds mon script): "
								+ method, true, ctx);
			}
		}

		// parse une alternative interprétation du login via la balise
		// <LoginURL>
		Pattern pRedir1 = Pattern
				.compile("<LoginURL>([^<]*)?<\\/LoginURL>");
		Matcher mRedir1 = pRedir1.matcher(CODE);
		// A LoginURL tag is used only when no form was found, and then stands for one form
		// spanning the whole page.
		if (mRedir1.find() && mRedir1.group(1).startsWith("http")) {
			Debug.Debug(SSID + " debug.log", "Balise LoginURL: "
					+ mRedir1.group(1), true, ctx);
			if (FORM_URL.size() == 0) {
				URL_POST = mRedir1.group(1);
				FORM_URL.add(URL_POST);
				FORM_START.add(0);
				FORM_END.add(CODE.length());
			}
		}

		// URL_POST stays null only when neither a form nor a usable LoginURL tag was found.
		if (URL_POST == null) {
			Debug.Debug(SSID + " debug.log",
					"Balise FORM/LoginURL non-trouvé, utilise dc page actuelle: "
							+ URL, true, ctx);
			URL_POST = URL; // utilise la page actuelle
		} else {
			Debug.Debug(SSID + " debug.log",
					"FORM/LoginUrl trouvés: " + FORM_URL.size(), true, ctx);
			// parse les inputs de chaque forms
			for (int x = 0; x < FORM_URL.size(); x++) {
				scanInputs(
						CODE.substring(FORM_START.get(x), FORM_END.get(x)), x);

			}
			Debug.Debug(SSID + " debug.log", "\nFIN", true,
					context);
			finished = true;

			// redirection automatique via <BODY ONLOAD="...submit()">
			Pattern pRedir = Pattern
					.compile(
							"<\\s*BODY*([^>]*)ONLOAD=(\"|')*(.*?)(\"|')*[\\s,>]",
							Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
			// Group 3 is the ONLOAD text, ending at the first space, comma or ">" after optional
			// closing quotes.
			Matcher mRedir = pRedir.matcher(CODE);
			// An onload submit is followed by posting empty credentials. If doConnect returns
			// CONNECT_OK, the returned HTML is parsed again against the same URL, which resets all
			// lists.
			if (mRedir.find() && mRedir.group(3).contains(".submit()")) {

				Debug.Debug(SSID + " debug.log",
						"Redirection BODY: " + mRedir.group(3), true, ctx);

				int ret = Authentification.doConnect("", "", ctx);
				if (ret == Authentification.CONNECT_OK) {
					prepare(ctx, Authentification.HTML, URL);
				}
			}

		}
		// On a recursive call the inner result is discarded; this returns true because this level
		// found forms.
		return finished;
	}

	protected static String getActionUrl(String urlForm) {
		Debug.Debug(SSID + " debug.log", "URL FORM " + FORM_URL.size()
				+ " action trouvé: " + urlForm, true,
				context);
		// An empty action or a one-character action other than "/", such as "#", maps to the page
		// URL itself.
		if (urlForm.length() <= 1 && !urlForm.startsWith("/")) {
			urlForm = URL_SITE;
		} else if (urlForm.startsWith("/")) { // action="/" PRECEDEE!
			// An absolute path is joined to the scheme and authority, so HOST plus "/login" gives
			// scheme, host, port and /login.
			urlForm = HOST + urlForm;
		} else if (!urlForm.startsWith("http")) { // action="index.php" OU
													// action="./index.php"
			Uri myUri = Uri.parse(URL_SITE);
			String scheme = myUri.getScheme() + "://";
			// stub is the page URL without scheme, query and last path segment: for host h and
			// path /a/b/page.php?x=1, it goes from h/a/b/page.php?x=1 to h/a/b.
			String stub = URL_SITE.substring(scheme.length());
			if (stub.contains("?"))
				stub = stub.substring(0, stub.indexOf("?"));
			if (stub.contains("/"))
				stub = stub.substring(0, stub.lastIndexOf("/"));

			// cas ou ACTION="./index.php"
			String redir = urlForm;
			// Each leading "./" is dropped, and each leading "../" removes one trailing directory
			// from stub while a slash remains past its first character, so the host is kept:
			// "../../x" with stub h/a/b gives h/x.
			while (redir.startsWith("./") || redir.startsWith("../")) {
				if (redir.startsWith("./")) {
					redir = redir.substring(2);
				} else if (redir.startsWith("../")) {
					redir = redir.substring(3);
					// supprime le répertoire actuel si < taille racine
					if (stub.lastIndexOf("/") > 0)
						stub = stub
								.substring(0, stub.lastIndexOf("/"));
				}
			}
			urlForm = scheme + stub + "/" + redir;
		}
		return urlForm;
	}

	protected static void scanInputs(String CODE, int formIndex) {
		Debug.Debug(SSID + " debug.log",
				"\n--- Parcours du FORM [" + formIndex + "]: "
						+ FORM_URL.get(formIndex)
						+ " (" + FORM_START.get(formIndex) + " à "
						+ FORM_END.get(formIndex) + ") ---\n", true,
				context);

		// x only numbers the input tags in the log lines.
		int x = 0;
		// Fresh lists for each form, because the previous FORM_VAL list now belongs to
		// FORM_INPUTS.
		FORM_VAL = new ArrayList<NameValuePair>();
		NOM = new ArrayList<String>();
		VALEUR = new ArrayList<String>();
		PASSWORD = null;
		USERNAME = null;

		Debug.Debug(SSID + " debug.log", "Recherche des inputs...",
				true, context);
		// Matches an input tag's text up to, but not including, the closing ">".
		String inputPattern = "<\\s*input\\s*[^>]*";
		Matcher inputMatcher = Pattern.compile(inputPattern,
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(CODE);
		while (inputMatcher.find()) {
			String pattern, loosePattern, ID;

			x++;
			pattern = "(name|id)\\s*=\\s*[\\\"\\']([^\\\"\\']*)?[\\\"\\']";
			Matcher matcher = Pattern.compile(pattern,
					Pattern.CASE_INSENSITIVE)
					.matcher(inputMatcher.group(0));
			loosePattern = "(name|id)\\s*=([\\S]*)";
			Matcher looseMatcher = Pattern.compile(loosePattern,
					Pattern.CASE_INSENSITIVE).matcher(
					inputMatcher.group(0));

			// Whichever of name or id appears first in the tag gives the field name, quoted form
			// first; inputs with neither are skipped.
			if (matcher.find()) {
				ID = matcher.group(2);
			} else if (looseMatcher.find()) {
				ID = looseMatcher.group(2);
			} else {
				Debug.Debug(SSID + " debug.log",
						x + " - Ignoré (NAME/ID not found)", true, context);
				continue;
			}
			Debug.Debug(SSID + " debug.log", x + " - NOM: " + ID,
					true, context);

			// An input with no type attribute counts as a text field.
			String TYPE = "text";
			pattern = "(type)\\s*=\\s*[\\\"\\']([^\\\"\\']*)?[\\\"\\']";
			matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE)
					.matcher(inputMatcher.group(0));
			loosePattern = "(type)\\s*=([\\S]*)";
			looseMatcher = Pattern.compile(loosePattern,
					Pattern.CASE_INSENSITIVE).matcher(
					inputMatcher.group(0));
			if (matcher.find()) {
				TYPE = matcher.group(2);
			} else if (looseMatcher.find()) {
				TYPE = looseMatcher.group(2);
			} 
			Debug.Debug(SSID + " debug.log", x + " - TYPE: " + TYPE,
					true, context);

			// Only a quoted value is read; otherwise the value stays empty.
			String VALUE = ""; // reset
			pattern = "(value)\\s*=\\s*[\\\"\\']([^\\\"\\']*)?[\\\"\\']";
			matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE)
					.matcher(inputMatcher.group(0));
			if (matcher.find()) {
				VALUE = matcher.group(2);
			}
			Debug.Debug(SSID + " debug.log", x + " - VALEUR: "
					+ VALUE, true, context);

			// Hidden and submit fields are sent with their page value.
			if (TYPE.equalsIgnoreCase("hidden")
					|| TYPE.equalsIgnoreCase("submit")) {
				NOM.add(ID);
				VALEUR.add(VALUE);
				FORM_VAL.add(new BasicNameValuePair(ID, VALUE));
			} else if (TYPE.equalsIgnoreCase("checkbox")) {
				// checkbox on considère systématique que l'utilisateur a cocher
				// la case!!
				Debug.Debug(SSID + " debug.log", x
						+ " - Checkbox détecté, force la valeur à checked", true,
						context);
				NOM.add(ID);
				VALEUR.add("checked");
				FORM_VAL.add(new BasicNameValuePair(ID, "checked"));
			} else if (TYPE.equalsIgnoreCase("text")) {
				// The first text field becomes the username field and is left out of FORM_VAL;
				// later text fields are sent with their page value.
				if (USERNAME == null) {
					USERNAME = ID;
					Debug.Debug(SSID + " debug.log",
							" Considère " + ID + " comme id identifiant",
							true, context);
				} else {
					NOM.add(ID);
					VALEUR.add(VALUE);
					FORM_VAL.add(new BasicNameValuePair(ID, VALUE));
				}

			} else if (TYPE.equalsIgnoreCase("password")) { // certains ont
															// plusieurs
															// champs password!!
				if (PASSWORD == null) {
					PASSWORD = ID;
				}
			} else {
				// Other types, such as radio or email, are logged but not sent.
				Debug.Debug(SSID + " debug.log", x
						+ " - CE TAG N'EST PAS TRAITE !!!!", true, context);
			}

		}
		// With a username field but no password field, the first collected field becomes the
		// password field and is removed from all three lists: a text field followed by a hidden
		// "tok" makes "tok" the password field.
		if (USERNAME != null && PASSWORD == null && NOM.size() > 0) { // si
																		// pas
																		// de
																		// type
																		// password
			PASSWORD = NOM.get(0); // force premier du form
			NOM.remove(0);
			VALEUR.remove(0);
			FORM_VAL.remove(0);
			Debug.Debug(SSID + " debug.log",
					"\nPas de type password, force " + PASSWORD,
					true, context);
		}

		Debug.Debug(SSID + " debug.log", "\nRecherche selected...[bientot ici, si necessaire]",
				true, context);
		// Select tags are only counted and logged; their values are not sent.
		String selectPattern = "<\\s*select\\s*[^>]*";
		Matcher selectMatcher = Pattern.compile(selectPattern,
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(CODE);

		int sel = 0;
		while (selectMatcher.find()) {
			sel++;
			Debug.Debug(SSID + " debug.log", "\n " + sel
					+ " Select trouvé ms non analysé !!!!", true, context);
		}

		// ajoute les paramètres de la requête actuelle absents du form
		if (mUri.getQuery() != null) {
			Debug.Debug(SSID + " debug.log", "\nParam requete actuelle:",
					true, context);
			// The encoded query is split on "&" and each pair on "="; names and values are
			// decoded, and a pair without "=" gets an empty value, so a=1&b gives a=1 and b="".
			String[] q = mUri.getEncodedQuery().split("[&]");
			ArrayList<String> URL_ENTRY = new ArrayList<String>();
			ArrayList<String> URL_VALUE = new ArrayList<String>();

			for (int r = 0; q.length > r; r++) {
				String[] qq = q[r].split("[=]");
				qq[0] = Uri.decode(qq[0]);
				URL_ENTRY.add(qq[0]);
				String v="";
				if(qq.length>=2){
					v = Uri.decode(qq[1]);
				}
				URL_VALUE.add(v);

				// A query parameter is added unless the form already has that name; when the
				// form's entry is empty and the query value is not, the entry is removed (i--
				// keeps the loop on the next entry) and the query value is appended, so a form
				// sess="" and a query sess=42 send sess=42.
				boolean needed = true;
				for (int i = 0; i < FORM_VAL.size(); i++) {
					String key = FORM_VAL.get(i).getName();
					String val = FORM_VAL.get(i).getValue();
					if (key.equals(qq[0])) {
						needed = false;
						
						if (TextUtils.isEmpty(val) && !TextUtils.isEmpty(v)) {
							Debug.Debug(
									SSID + " debug.log",
									String.valueOf(FORM_VAL.get(i))
											+ " (VALEUR SUPPRIMEE : EST déja défini ms 'null' DS FORM)",
									true, context);
							FORM_VAL.remove(i--);
							needed = true;
						} else {
							Debug.Debug(SSID + " debug.log", qq[0]
									+ " (VALEUR IGNOREE : DEJA DEFINI DS FORM)",
									true, context);
						}
					}
				}
				if (needed) {
					FORM_VAL.add(new BasicNameValuePair(qq[0],v));
					Debug.Debug(SSID + " debug.log", qq[0]
							+ " = " + v, true, context);
				}
			}
		}
		// add at formIndex requires that indexes 0, 1, 2 and so on arrive in order on freshly
		// emptied lists, as prepare does; any other order would throw IndexOutOfBoundsException.
		FORM_INPUTS.put(formIndex, FORM_VAL);
		FORM_USERNAME.add(formIndex, USERNAME);
		FORM_PASSWORD.add(formIndex, PASSWORD);

		Debug.Debug(SSID + " debug.log",
				"\n"
						+ FORM_INPUTS.get(formIndex).size()
						+ " Valeurs du form "
						+ formIndex
						+ " à transmettre: "
						+ FORM_INPUTS.get(formIndex).toString(),
				true, context);
		Debug.Debug(SSID + " debug.log",
				"\n+ Chps considérés comme identifiants: Username: "
						+ FORM_USERNAME.get(formIndex) + ", Pwd: "
						+ FORM_PASSWORD.get(formIndex), true, context);
		Debug.Debug(SSID + " debug.log",
				"\n--- Fin du form " + formIndex + " ---\n", true,
				context);
	}

}
