/*
 * Wraps the IabHelper billing helper to unlock a single "premium" item, with all state held in
 * static fields tied to one Activity. init creates the helper and starts setup; on success the
 * inventory query sets mIsPremium, which savePremium writes to a preferences file named after
 * PAYLOAD. onUpgradeAppButtonClicked launches the purchase flow, whose listener sets and saves the
 * flag after a payload check, and isPremium reads the stored flag back. The listeners return early
 * once close has nulled mHelper.
 */
package fr.pb.freewifispot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.vending.utils.IabHelper;
import com.android.vending.utils.IabResult;
import com.android.vending.utils.Inventory;
import com.android.vending.utils.Purchase;

public class Billing {
	
	// Debug tag, for logging
		static final String TAG = "TrackingBilling";
	
	// Does the user have the premium upgrade?
	protected static boolean mIsPremium = false;
	
	/**
	 * Set by init and used for dialogs, the purchase flow and preference access; every other
	 * method assumes init has already run.
	 */
	static Activity mContext;
	
	// The helper object
	static IabHelper mHelper;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;
	
	// Debug logging of the helper
	static boolean DEBUG = false;
	
	/**
	 * Sent as the developer payload with each purchase and compared in verifyDeveloperPayload. It
	 * is also the name of the preferences file holding the premium flag.
	 */
	protected static String PAYLOAD = "Rsp974";
	
	// SKUs for our products
	protected static final String SKU_PREMIUM = "premium";
	
	/**
	 * Setup is asynchronous: mIsPremium keeps its current value until the inventory callback runs.
	 */
	protected static void init(Activity activity) {
		
		mContext = activity;
		
		// public key used to verify purchase signatures
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(mContext, base64EncodedPublicKey);
		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(DEBUG);
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync( mGotInventoryListener);
			}
		});
	}
	
	// Listener that's called when we finish querying the items and
	// subscriptions we own
			static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
				public void onQueryInventoryFinished(IabResult result,
						Inventory inventory) {
					Log.d(TAG, "Query inventory finished.");

					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
						return;

					// Is it a failure?
					if (result.isFailure()) {
						complain("Failed to query inventory: " + result);
						return;
					}

					Log.d(TAG, "Query inventory was successful.");

					/*
					 * Check for items we own. Notice that for each purchase, we
					 * check the developer payload to see if it's correct! See
					 * verifyDeveloperPayload().
					 */

					// Do we have the premium upgrade?
					Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
					// Premium only when a SKU_PREMIUM purchase exists and its payload equals
					// PAYLOAD. The result is saved either way, so a missing purchase overwrites a
					// stored true with false.
					mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
					
					Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

					savePremium(mContext);
					setWaitScreen(false);
					Log.d(TAG, "Initial inventory query finished; enabling main UI.");
					}
				};
				
			// "Upgrade/unlock" button clicked by user
			// setWaitScreen will show the loading progress bar
			// while
			// the purchase screen loads
			protected static void onUpgradeAppButtonClicked() {
				
				// Relies on mIsPremium as left by the last inventory query, purchase or isPremium
				// call.
				if (mIsPremium){
					alert("Already premium !");
				}
				else {
				Log.d(TAG,
						"Upgrade button clicked; launching purchase flow for upgrade.");
				setWaitScreen(true);

				// launch the premium purchase UI flow.
				// We will be notified of completion via mPurchaseFinishedListener				
				mHelper.launchPurchaseFlow(mContext, SKU_PREMIUM, RC_REQUEST,
						mPurchaseFinishedListener, PAYLOAD);
				}
			}

			static void setWaitScreen(boolean b) {
				// No wait screen yet

			}

			// Callback for when a purchase is finished
			static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result,
						Purchase purchase) {
					Log.d(TAG, "Purchase finished: " + result + ", purchase: "
							+ purchase);

					// if we were disposed of in the meantime, quit.
					if (mHelper == null)
						return;

					if (result.isFailure()) {
						complain("Error purchasing: " + result);
						setWaitScreen(false);
						return;
					}
					// The purchase is rejected when its payload differs from PAYLOAD, even though
					// the store reported success.
					if (!verifyDeveloperPayload(purchase)) {
						complain("Error purchasing. Authenticity verification failed.");
						setWaitScreen(false);
						return;
					}

					Log.d(TAG, "Purchase successful.");

					// Only SKU_PREMIUM changes state; any other SKU is just logged.
					if (purchase.getSku().equals(SKU_PREMIUM)) {
						// bought the premium upgrade!
						Log.d(TAG,
								"Purchase is premium upgrade. Congratulating user.");
						// Notify users
						alert("Purchase is premium upgrade. Thanks !");
						mIsPremium = true;
						savePremium(mContext);
						setWaitScreen(false);
					}
				}
			};

			// Verify a purchase before to grant access to premium content
			static boolean verifyDeveloperPayload(Purchase p) {
				// The check is an exact, case-sensitive comparison with PAYLOAD, so any purchase
				// made with the same payload passes.
				String payload = p.getDeveloperPayload();

				/*
				 * WARNING: Locally generating a random string when starting a
				 * purchase and verifying it here might seem like a good
				 * approach, but this will fail in the case where the user
				 * purchases an item on one device and then uses your app on
				 * a different device, because on the other device you will not
				 * have access to the random string you originally generated.
				 *
				 * So a good developer payload has these characteristics:
				 *
				 * 1. If two different users purchase an item, the payload is
				 * different between them, so that one user's purchase can't be
				 * replayed to another user.
				 *
				 * 2. The payload must be such that you can verify it even when
				 * the app wasn't the one who initiated the purchase flow (so that
				 * items purchased by the user on one device work on other
				 * devices owned by the user).
				 */

				return payload.equals(PAYLOAD);
			}


		/**
		 * Nulling mHelper after dispose is what makes the pending listeners return early.
		 */
		public void close() {

	        Log.d(TAG, "Destroying helper.");
	        if (mHelper != null) {
	            mHelper.dispose();
	            mHelper = null;
	        }
	    }
		
		static void complain(String message) {
			Log.e(TAG, "**** Error: " + message);
			alert("Error: " + message);
		}

		/**
		 * The dialog is built on mContext, so this must be called on that Activity's UI thread.
		 */
		static void alert(String message) {
			AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			Log.d(TAG, "Showing alert dialog: " + message);
			bld.create().show();
		}

		// Through the application context: Pref sends its own getSharedPreferences calls to its file.
		static void savePremium(Activity activity) {
			
			// The application context is used so the same file is reached from any Activity; the
			// key is "premium".
			SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(PAYLOAD, Activity.MODE_PRIVATE);
			SharedPreferences.Editor spe = sp.edit();
			spe.putBoolean("premium", mIsPremium);
			spe.commit();
			Log.d(TAG, "Saved data = " + String.valueOf(mIsPremium));
		}
		
		protected static boolean isPremium(Activity activity) {
			
			SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(PAYLOAD, Activity.MODE_PRIVATE);
			// The stored value wins. The in-memory flag is only the default when nothing has been
			// saved, for example false on a fresh install before any query.
			mIsPremium = sp.getBoolean("premium", mIsPremium);
			Log.d(TAG, "Loaded data = " + String.valueOf(mIsPremium));
			return mIsPremium;
		}

	
	
}
