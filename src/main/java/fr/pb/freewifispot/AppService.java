/*
 * Runs a hotspot login routine in the background each time the service is started, by handing
 * every start request to a dedicated HandlerThread whose handler calls init() and then stops the
 * service for that start id. init() checks that auto-connect is on and Wi-Fi is connected, probes
 * internet access through VerifInternet and, only when a login is needed, loads per-SSID
 * credentials from the "freewifispot" preferences and calls doConnect(). doConnect() retries
 * authentication up to max_tentative times with growing pauses, posts a notification for each
 * attempt and records the SSID under "LAST_BUG" after the last failure. On success watchdog() sets
 * an alarm that starts this same service again later, so the check repeats. The methods share the
 * fields sp, ni, wm, SSID, user, password and tentative, which init() sets before the others read
 * them.
 */
package fr.pb.freewifispot;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class AppService extends Service {
	
	/* Service stuff */
    private Looper mServiceLooper;
    /**
     * Created in onCreate and fed by onStartCommand; its messages run one after another on a
     * single background thread, so runs of init() never overlap.
     */
    private ServiceHandler mServiceHandler;
    
	SharedPreferences sp;
    NetworkInfo ni;
	private String user, password;
	String SSID;
	WifiManager wm;                        
	/**
	 * Attempt counter: init() resets it to 1 before each login and doConnect() raises it on
	 * failure, so with max_tentative = 3 a login makes at most three attempts.
	 */
	int tentative = 1;
	int max_tentative = 3;
	
    static long TIME;
	
	protected static String CODE;
	
	static String URL_POST = null, 
				  PATH, 
				  USERNAME = null,
				  PASSWORD = null;
	
	static ArrayList<String> NOM, VALEUR;
	
	protected static HttpUriRequest req;
	protected static HttpHost target;
	protected static HttpGet httpget;
	
	// Handler qui lance le thread
	private final class ServiceHandler extends Handler {
        
		public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the HandlerThread, so the network calls and the Thread.sleep in doConnect() do
         * not block the main thread; stopSelf(startId) stops the service only if no newer start
         * request has arrived since.
         */
        @Override
        public void handleMessage(Message msg) {  
            
        	// lance "init()" qui fera le travail
        	init();

            // quitte le service...
            stopSelf(msg.arg1);
        }
    }
	
    // installe le thread
    @Override
    public void onCreate() {
    	
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_MORE_FAVORABLE);
        thread.setPriority(Thread.MAX_PRIORITY);
        // The thread must be started before getLooper(), which waits until the thread's looper
        // exists.
        thread.start();
    	 
        // recupere le thread et l'attache au Looper
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }
    
    // transmet la demande au thread du service
     @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d(this.getClass().getName(), "Service starting...");
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // Returns at once after queuing the work; START_STICKY asks the system to recreate the
        // service if it is killed.
        return START_STICKY;
    }
    
    // parametre et déclenche la connexion
    protected synchronized void init() {          
    	
    	Log.d(this.getClass().getName(), "Service démarré...");
    	
		// permet d'obtenir etat services connections & wifi
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which the condition below checks before calling
        // isConnected().
        ni = connectivityManager.getActiveNetworkInfo();
        
        wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        
        sp = getSharedPreferences("freewifispot", Context.MODE_PRIVATE);
        
        WifiInfo wi = wm.getConnectionInfo();
        SSID = "";
		// The SSID may come wrapped in quotes, so the credential lookups try the raw key first and
		// then the quote-stripped one, e.g. "\"Spot\"_id" then "Spot_id".
		if(wi.getSSID() != null) SSID = wi.getSSID();

		//Une connexion existe ET Autoconnexion activée
		boolean autoconnect = sp.getBoolean("onoff", true);    	
		
		if( autoconnect
        &&  wm.isWifiEnabled()
	    && 	ni != null
        &&  ni.isConnected())
    	{
    		// Vire la notif d'erreur si elle existe
    		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears the id-0 notification that not_connected() posts, since Wi-Fi is connected
			// again.
			mNotificationManager.cancel(0);	

			// lance un scan afin d'avoir pour le prochain reveil des infos à jour...
			wm.startScan();
			
			// True Si on doit lancer le Watchdog
			boolean loged = true; 
				
			// verifie l'acces internet
			int verif = VerifInternet.grab(this);
			// Reset here so every run of init() gets the full set of attempts, even after an
			// earlier run used them up.
			tentative = 1;
			
			Log.d(this.getClass().getName(), "verif " + verif);

			// Only TEST_NEED leads to a login; any other probe result keeps loged true, so the
			// watchdog is still scheduled.
			if (verif == VerifInternet.TEST_NEED) {
				
				user = sp.getString(SSID + "_id", sp.getString(SSID.replaceAll("\"" , "")+"_id", null));					
				password = sp.getString(SSID + "_mdp", sp.getString(SSID.replaceAll("\"" , "")+"_mdp", null));   			

				Log.d(this.getClass().getName(), "FAUT authentifier");
				
				loged = doConnect();
			}
			
			// en fonction du resultat, lance le watchdog ou non
			if(loged) {
				watchdog(); 
				
				// purge le bug si c'etait le SSID en cours!
				if (SSID.equals(sp.getString("LAST_BUG", ""))) {				
					// A successful run on the SSID that last failed removes that record.
					sp.edit().remove("LAST_BUG").commit();
				}
			}

		    stopSelf();		
    	}
    	else 
    		Log.d(this.getClass().getName(), "Connexion auto désactivée OU Wifi non connecté! Abandon...");
    }
    
    protected synchronized void watchdog()
    {
    	// test que le watchdog est activé ...
		int delai = 0;
		String delaiStr = sp.getString("watchdog", "0");
		
		try {
			// A value that cannot be parsed leaves delai at 0, which turns the watchdog off
			// instead of crashing.
			delai = Integer.parseInt(delaiStr);
		} catch (Throwable t) {
			// surtout eviter les plantages...
		}
		
		if(delai > 0) 
		{		
			// si le délai configuré par l'utilisateur est inferieur à 2min, alors force 2min minimum
			int min = 2;
			// Minutes become milliseconds with a 2-minute floor: "1" gives now + 120000 ms, "10"
			// gives now + 600000 ms.
			long next = System.currentTimeMillis() + (delai >= min ? delai : min)*60*1000;
			
			CharSequence c = DateFormat.format("dd-MM-yyyy kk:mm:ss",	new Date(next));
			// The next check time is stored as text under WATCHDOG_NEXT.
			sp.edit().putString("WATCHDOG_NEXT", c.toString()).commit();
			
			Log.d(getClass().getName(), "Programmation du test de déconnexion pour: "+c);
    	
			// lance le chien ...
	    	Intent svcintent = new Intent(this, AppService.class);    		
			// The same intent and request code 0 are used every time, so each new alarm replaces
			// the one set before.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, svcintent, 0);
				
			AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP wakes the device at that time and starts the service again, which runs
			// init() anew.
			am.set(AlarmManager.RTC_WAKEUP, next, pendingIntent);
		}	
	
	}
	
    // connexion par defaut
    protected synchronized boolean doConnect()
    {
    	
    	String notif = "";
    	// Becomes true only when authentication succeeds and a second probe confirms internet
    	// access.
    	boolean ok = false;
    	
    	// lance la connexion
		int test = Authentification.doConnect(user, password, this);
    	
    	
		/* Affichage du resultat de l'authentification */    	
        
    	if( test == Authentification.CONNECT_OK ) {

    		// test la connexion internet
    		int code = VerifInternet.grab(this);
    		
    		// Ok... grab est correct
    		if(code == VerifInternet.TEST_CONNECTED) {

    			Calendar time = Calendar.getInstance();
    			java.text.DateFormat date = new SimpleDateFormat("HH:mm");  
    			// Success message such as "14:05 <good_surf> (<identified>)"; the suffix depends
    			// on whether both credentials are present.
    			String Time = date.format(time.getTime());
    			notif = Time
    			+ " " +
    			getString(R.string.good_surf);
    			
    			if( !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password))
    				notif += " ("+getString(R.string.identified)+")";
    			else
    				notif += " ("+getString(R.string.connected)+")";
    			
    			ok = true;
    		}
    		// Mais pas sur le net ...
    		// Alors faut s'identifier !
    		else if(code == VerifInternet.TEST_NEED) {
    				notif = getString(R.string.verif_login);
    				// Still behind the portal after login, so the stored "_formID" entry for this
    				// SSID is removed.
    				sp.edit().remove(SSID + "_formID").commit();

    				// dernier essai sans identifiants en mémoire : demande de les saisir
    				if ( user == null && tentative == max_tentative){
    					// Only on the last attempt, and only when no user name is stored, is the
    					// user asked to enter credentials.
    					notif = getString(R.string.enter_login);
    					// notifie l'utilisateur
    				    identifiant_error(this);
    				}
        		
	    	} else notif = getString(R.string.error_verif);  
    	}
    	else if( test == Authentification.CONNECT_ERROR_CERTIF ) {
    		notif = getString(R.string.error_certif);
    		Custom_notif.showNotif("", notif, false, false, this);
    		// The certificate message has already been shown, so notif is replaced by the
    		// SSID-prefixed text used below.
    		notif = SSID+": "+getString(R.string.wrong_certif);
    		
    		// Genere un Debug.log ...
    		String trust_key = "Certificat pour le hotspot "+SSID+" invalide\n\n\n"+TrustAllManager.KEY;
            // Writes a debug log named after the SSID, holding the certificate details.
            Debug.Debug(SSID + " debug.log", trust_key, true, this);
    		
    	} else if( test == Authentification.CONNECT_ERROR_TIMEOUT ) {
    		
    		notif = SSID+": "+getString(R.string.timeout);
    		
    	} else {
    		
    		if( !TextUtils.isEmpty(user) && !TextUtils.isEmpty(password))
    			notif = SSID+": "+getString(R.string.error_identif);
    		else {
    			notif = SSID+": "+getString(R.string.error_connect);
        	}
    		
    		// Adds a hint telling whether no network was active at init() time or the network was
    		// not connected.
    		if(ni == null)
    			notif += " (network)";
    		else if (ni != null && ni.getState() != NetworkInfo.State.CONNECTED)
    			notif += " (WiFi)";
    	}
    	
		// préfixe le message avec le numéro d'essai en cas d'échec
        if( !ok ) 
        	notif = getString(R.string.essai)+" "+tentative+"/"+max_tentative+": "+notif;

        // affiche le message si erreur
        if((tentative == max_tentative) && !ok) {
			// The fourth argument is true only for the final failed attempt; every other attempt
			// uses false.
			Custom_notif.showNotif("", notif, false, true, this);
        }
        	else
			Custom_notif.showNotif("", notif, false, false, this);
        
        
    	/* Something goes wrong... reCONNECT */
    	if(!ok){

    	    // passe à l'essai suivant
    		tentative ++;
    		Log.d("echec", notif);      
    		
    		// Retries by recursion after waiting tentative*4 s: 8 s before attempt 2 and 12 s
    		// before attempt 3; the inner result becomes this call's result. After a third failure
    		// tentative is 4, so the else branch runs.
    		if(tentative <= max_tentative) {
    			try {
    				Thread.sleep(tentative*4*1000);
    			}
    			catch(Throwable t) { t.printStackTrace();}
    			ok = doConnect();
    		}
    		else {
    			
    			// ajoute à la liste noire et notifie
    			sp.edit().putString("LAST_BUG", SSID).commit();
    			// The failure notification is posted only if Wi-Fi is still enabled.
    			if(wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
    				not_connected(this);
    		}
    	}
    	
    	return ok;
    }
    
	/* Notifie l'échec de connexion */
    protected void not_connected(Context context) {

    	// Posted under id 0, which init() cancels on its next connected run; FLAG_AUTO_CANCEL also
    	// removes it when tapped.
    	String t = SSID+": "+getString(R.string.error_connect);
		String t2 = getString(R.string.need_action);    	
    	
		// Définit l'icône de la notification
		Notification notification = new Notification(R.drawable.network_error, t,
				 System.currentTimeMillis());
        
		// Définit ce qu'il faut démarrer (ici on veut un activity)
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.fr"));
		notificationIntent.putExtra("SSID", SSID.replaceAll("\"" , ""));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Passe la notification à NotificationManager 
	    notification.setLatestEventInfo(context, t, t2, contentIntent);
 	    notification.vibrate = new long[] {100, 250, 100, 500};
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		// Ajoute une LED...
		notification.vibrate = new long[] {100, 6, 100, 6};
	    // The LED blinks 1000 ms on and 250 ms off.
	    notification.ledOnMS = 1000; //Set led blink
	    notification.ledOffMS = 250; //Set led blink
	    notification.ledARGB = 0x40D50000;
	    notification.flags |= Notification.FLAG_SHOW_LIGHTS;

	    // rend la notif visible !
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.notify(0, notification);           
    }
    
    protected void identifiant_error(Context context) {

    	String t = SSID+": "+getString(R.string.need_action);
		String t2 = getString(R.string.complet_form);    	
    	
		// Définit l'icône de la notification
		Notification notification = new Notification(R.drawable.need_login, t, System.currentTimeMillis());    
  
		// Opens ModifAuthentification with the quote-stripped SSID and the current network id so
		// credentials can be entered for this network.
		Intent notificationIntent = new Intent(context, ModifAuthentification.class);
		notificationIntent.putExtra("SSID", SSID.replaceAll("\"" , ""));
		int id = wm.getConnectionInfo().getNetworkId();
		notificationIntent.putExtra("ID", id);
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);            

	    // Passe la notification à NotificationManager et affiche
	    notification.setLatestEventInfo(context, SSID, t2, contentIntent);
	    notification.vibrate = new long[] {100, 250, 100, 500};
	    // Ongoing, so it stays until it is cancelled explicitly; the network id is used as the
	    // notification id, giving one notification per network.
	    notification.flags = Notification.FLAG_ONGOING_EVENT;
    
	    // rend la notif visible et la stocke
	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.notify(id, notification);    
    }

     @Override
     public IBinder onBind(Intent intent) {
         // pas besoin de la liason... Retourne NULL
         return null;
     }

     // quitte proprement!
     @Override
     public void onDestroy() {
         Log.d(this.getClass().getName(), "Service Done");
         // Stops the looper so the HandlerThread created in onCreate ends with the service.
         mServiceLooper.quit();
     }
}
