/*
 * Shows a dialog for adding or editing a saved Wi-Fi network. Callers preset the static SSID,
 * SECURE, PRIO and ID fields before calling add(). When ID and SSID are both set, the matching
 * configuration from Main.wm is loaded into wfc and edited in place. On save, the entered fields
 * are written into a WifiConfiguration according to the security choice (0 open, 1 WEP, 2
 * WPA/WPA2). The network is then added or updated through WifiManager, enabled and saved, and can
 * open ModifAuthentification for a web login. Save, cancel and back all call raz(), which restores
 * the defaults for the next call.
 */
package fr.pb.freewifispot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

public class AddNetwork {

	/**
	 * The SSID preset shown in the dialog; in edit mode it is replaced by the stored SSID with its
	 * quotes removed.
	 */
	static String SSID = "";
	/**
	 * Spinner position preset: 0 open, 1 WEP, 2 WPA/WPA2, and higher positions only show the
	 * "soon" toast. It is never read from the edited network, so it keeps whatever the caller set.
	 */
	static int SECURE = 0;
	/**
	 * Default priority shown in the priority field.
	 */
	static int PRIO = 40;
	/**
	 * Id of the network to edit; -1 means a new network is being added.
	 */
	static int ID = -1;
	/**
	 * The configuration being edited or built; it is null until the edit lookup or the save step
	 * sets it.
	 */
	static WifiConfiguration wfc;

	protected static void add(final Activity mContext) {
		LayoutInflater factory = LayoutInflater.from(mContext);
		final View textEntryView = factory.inflate(R.layout.addnetwork, null);

		final EditText ssid = (EditText) textEntryView.findViewById(R.id.ssid);
		final EditText mdp = (EditText) textEntryView.findViewById(R.id.mdp);
		final EditText prio = (EditText) textEntryView.findViewById(R.id.prio);
		final CheckBox web_login = (CheckBox) textEntryView.findViewById(R.id.auth_require);
		final Spinner secure = (Spinner) textEntryView.findViewById(R.id.security);
		secure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 (open) hides the password field; every other position shows it and
				// also opens the beta warning dialog.
				if (pos == 0) {
					mdp.setVisibility(View.GONE);
				} else {
					mdp.setVisibility(View.VISIBLE);
				}

				if (pos > 0) {
					new AlertDialog.Builder(mContext)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("ATTENTION: Beta")
							.setMessage(mContext.getString(R.string.security_nb))
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final CheckBox hide = (CheckBox) textEntryView.findViewById(R.id.hidden_ssid);
		// Only checking the box shows the warning. In edit mode, setChecked(true) for a hidden
		// network fires this listener, so the toast also appears when the dialog opens.
		hide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					alertHidden(mContext);
				}
			}
		});

		final CheckBox show_pwd = (CheckBox) textEntryView.findViewById(R.id.show_pwd);
		show_pwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					mdp.setTransformationMethod(new PasswordTransformationMethod());
				} else {
					mdp.setTransformationMethod(null);
				}
			}
		});

		String title = mContext.getString(R.string.add_network);

		// Edit mode needs both ID > -1 and a non-empty SSID. If the list is null or no entry has
		// this id, wfc stays null and saving creates a new network.
		if (ID > -1 && !TextUtils.isEmpty(SSID)) {
			title = mContext.getString(R.string.modify_it);
			List<WifiConfiguration> currentNetworks = Main.wm
					.getConfiguredNetworks();
			if (currentNetworks != null) {
				for (final WifiConfiguration wifiConfig : currentNetworks) {
					if (wifiConfig.networkId == ID) {
						if (wifiConfig.hiddenSSID) {
							hide.setChecked(true);
						}
						// The hidden box can't be changed while editing, but its state is still
						// written back on save.
						hide.setVisibility(View.GONE);
						// For example, a stored "\"Cafe\"" becomes Cafe; every quote is removed,
						// including any inside the name.
						SSID = wifiConfig.SSID.replaceAll("\"", "");
						PRIO = wifiConfig.priority;
						wfc = wifiConfig;
						break;
					}
				}
			}
		}

		ssid.setText(SSID);
		secure.setSelection(SECURE);
		prio.setText("" + PRIO);

		new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.ic_menu_add)
				.setTitle(title + ":")
				.setView(textEntryView)
				.setPositiveButton(mContext.getString(R.string.save),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// This local SSID shadows the static field, so the text typed here
								// never changes the static value.
								String SSID = ssid.getText().toString();
								String MDP = mdp.getText().toString();

								// An empty SSID closes the dialog without saving, and resets the
								// static fields like every other exit.
								if (TextUtils.isEmpty(SSID)) {
									raz();
									return;
								}

								// A new configuration starts as DISABLED with a quoted SSID, e.g.
								// Cafe becomes "\"Cafe\"". For both new and existing networks, a
								// priority that isn't an integer is ignored and wfc keeps the
								// value it already had.
								if (wfc == null) {
									wfc = new WifiConfiguration();
									wfc.SSID = "\"".concat(SSID).concat("\"");
									wfc.status = WifiConfiguration.Status.DISABLED;
									try {
										wfc.priority = Integer.parseInt(prio
												.getText().toString());
									} catch (final NumberFormatException e) {
									}
								} else {
									wfc.SSID = "\"".concat(SSID).concat("\"");
									try {
										wfc.priority = Integer.parseInt(prio
												.getText().toString());
									} catch (final NumberFormatException e) {
									}
								}

								wfc.hiddenSSID = hide.isChecked();

								// Bits are only added to the existing BitSets, so an edited
								// network keeps earlier flags, but its key management is
								// cleared for open, WEP and WPA. allowedAuthAlgorithms is
								// cleared for open only.
								if (secure.getSelectedItemPosition() == 0) { // Ouvert
									wfc.allowedKeyManagement.clear();
									wfc.allowedKeyManagement
											.set(WifiConfiguration.KeyMgmt.NONE);
									wfc.allowedProtocols
											.set(WifiConfiguration.Protocol.RSN);
									wfc.allowedProtocols
											.set(WifiConfiguration.Protocol.WPA);
									wfc.allowedAuthAlgorithms.clear();
									wfc.allowedPairwiseCiphers
											.set(WifiConfiguration.PairwiseCipher.CCMP);
									wfc.allowedPairwiseCiphers
											.set(WifiConfiguration.PairwiseCipher.TKIP);
									wfc.allowedGroupCiphers
											.set(WifiConfiguration.GroupCipher.WEP40);
									wfc.allowedGroupCiphers
											.set(WifiConfiguration.GroupCipher.WEP104);
									wfc.allowedGroupCiphers
											.set(WifiConfiguration.GroupCipher.CCMP);
									wfc.allowedGroupCiphers
											.set(WifiConfiguration.GroupCipher.TKIP);
								} else if (secure.getSelectedItemPosition() == 1) { // WEP
									wfc.allowedKeyManagement.clear();
									wfc.allowedKeyManagement
											.set(WifiConfiguration.KeyMgmt.NONE);
									wfc.allowedProtocols
											.set(WifiConfiguration.Protocol.RSN);
									wfc.allowedProtocols
											.set(WifiConfiguration.Protocol.WPA);
									wfc.allowedAuthAlgorithms
											.set(WifiConfiguration.AuthAlgorithm.OPEN);
									wfc.allowedAuthAlgorithms
											.set(WifiConfiguration.AuthAlgorithm.SHARED);
									wfc.allowedPairwiseCiphers
											.set(WifiConfiguration.PairwiseCipher.CCMP);
									wfc.allowedPairwiseCiphers
											.set(WifiConfiguration.PairwiseCipher.TKIP);
									wfc.allowedGroupCiphers
											.set(WifiConfiguration.GroupCipher.WEP40);
									wfc.allowedGroupCiphers
											.set(WifiConfiguration.GroupCipher.WEP104);
									// Key slot 0 is the transmit key, so the key below is written
									// to wepKeys[0].
									wfc.wepTxKeyIndex = 0;

									// An empty password leaves any existing WEP key unchanged.
									// Otherwise slot 0 gets a hex key as is, any other in quotes.
									if (!TextUtils.isEmpty(MDP)) {
										wfc.wepKeys[wfc.wepTxKeyIndex] = WifiUtils.isHexWepKey(MDP) ? MDP : "\"".concat(MDP).concat(
												"\"");
									}
								} else if (secure.getSelectedItemPosition() == 2) { // WPA/WPA2
									wfc.allowedKeyManagement.clear();
									wfc.allowedGroupCiphers
											.set(WifiConfiguration.GroupCipher.TKIP);
									wfc.allowedGroupCiphers
											.set(WifiConfiguration.GroupCipher.CCMP);
									wfc.allowedKeyManagement
											.set(WifiConfiguration.KeyMgmt.WPA_PSK);
									wfc.allowedPairwiseCiphers
											.set(WifiConfiguration.PairwiseCipher.CCMP);
									wfc.allowedPairwiseCiphers
											.set(WifiConfiguration.PairwiseCipher.TKIP);
									wfc.allowedProtocols
											.set(WifiConfiguration.Protocol.RSN);
									wfc.allowedProtocols
											.set(WifiConfiguration.Protocol.WPA);
									// An empty password keeps any existing PSK. Exactly 64 hex
									// digits are stored raw as a key, and anything else is stored
									// as a quoted passphrase, e.g. secret123 becomes
									// "\"secret123\"".
									if (!TextUtils.isEmpty(MDP)) {
										if (MDP.length() == 64 && WifiUtils.isHex(MDP)) {
											wfc.preSharedKey = MDP;
										} else {
											wfc.preSharedKey = WifiUtils.convertToQuotedString(MDP);
										}
									}
								} else {
									Toast.makeText(mContext,
											mContext.getString(R.string.soon) + ": " + SSID,
											Toast.LENGTH_SHORT).show();
								}
								// The WifiManager used here comes from the dialog's context, not
								// from Main.wm, which is used for the lookup.
								WifiManager wm = (WifiManager) mContext
										.getSystemService(Context.WIFI_SERVICE);
								int n;
								// A configuration with networkId -1 has never been saved, so it is
								// added; an existing one is updated. Either call returns -1 on
								// failure or the network id otherwise.
								if (wfc.networkId == -1) {
									n = wm.addNetwork(wfc);
								} else {
									n = wm.updateNetwork(wfc);
								}

								if (n != -1) {
									// enableNetwork with false leaves other networks enabled, and
									// saveConfiguration writes the change to persistent storage.
									wm.enableNetwork(n, false);
									wm.saveConfiguration();
									Toast.makeText(
											mContext,
											mContext.getString(R.string.success) + ": " + SSID,
											Toast.LENGTH_SHORT).show();
									// The web-login screen receives the typed SSID and the id n
									// returned by add or update.
									if (web_login.isChecked()) {
										Intent i = new Intent(mContext,
												ModifAuthentification.class);
										i.putExtra("SSID", SSID);
										i.putExtra("ID", n);
										mContext.startActivity(i);
									}
								} else {
									Toast.makeText(
											mContext,
											mContext.getString(R.string.no_success) + ": " + SSID,
											Toast.LENGTH_SHORT).show();
								}
								// The defaults are reset whether the save succeeded or failed.
								raz();
							}
						})
				.setNegativeButton(mContext.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								raz();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						raz();
					}
				}).show();
	}

	/**
	 * Restores every static field to its initial value, which puts the next add() call back in add
	 * mode with no configuration carried over.
	 */
	protected static void raz() {
		SSID = "";
		SECURE = 0;
		PRIO = 40;
		ID = -1;
		wfc = null;
	}

	protected static void alertHidden(Activity mContext) {
		// A long toast explaining the hidden-SSID option.
		Toast.makeText(mContext, R.string.hidden_alert, Toast.LENGTH_LONG).show();
	}
}
