/*
 * Checks server certificate chains by pinning: only the first certificate is examined, and it
 * passes only when its subject begins with one of three wildcard name prefixes and its public key
 * text contains the modulus string stored for that prefix. Any other case throws
 * CertificateException. Each check also records the leaf key's text in the static KEY field, which
 * other code can read.
 */
package fr.pb.freewifispot;

import android.util.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
	/**
	 * Matched by substring against PublicKey.toString(), so the check depends on the provider's
	 * text format including this exact "modulus: ..." fragment.
	 */
	private static final String KEY_FREE = "modulus: b1ddfaec2053c7c24385b98469794483b297dc3bfa95a6c40808d68665de3f64758ee2865be3987fcb59a8045c029a3dada153ac3813d650caabfaf3c744e2db4d768bf64f1ecded95eccae6b7a6b73f90b421e1dc57eb051c934e36395c86b4c78fd14aa272c64eb130c63b32d3680c459ce02935f26f2063e2bbd526acafd0132398acd66e34d0de05852082d4b47e45b194a2118f16e7da797ebadae4834423e9a63bcf960a8f136ad0f733e86efbef0458b2c2461121a4693738a0055c80feb4ca517a12e79ae25536dd1a8e81b89c148c19c26d56535c6606158c604f770962dadae4fbbfe754176ea0d3415f5817c40d0760ab67760275f262092a4113";
	private static final String KEY_NEUF = "modulus: ea50a60483015ad539ebcf7385863ce1e5fd6bc8e57103bf67110c39ddc3b55c68605608bf84718cce08d5a03f61bf3e5df0534b35da9ce287aafa6ede3762d969e575fcdf0c69b56ffafd24aa476fd13d471cf8e6df9ae927d72bbf6b6cf231758d43178f56f0388478df7f0cf3cd13f211972fb8ed3c2a24ab67ea4075a08311cd3179104445ea468cb3a9c645880a4a6ab9476ff344cc830b20277472b2b5f847dc0f7e9d9f6c296f530371ff3cc9616af201e15681515fc5948f8d07c3eb921c8822689712d30e3cd676979747109c0729f8e23e508e6f61e1ef3d7fec7a1e6af306e9ff2743a6afb6b8b7b6b215d567a53636687eec87dc2ef79ffbac73";
	/**
	 * Shared across instances and threads; holds the key text of the most recently checked leaf,
	 * even one that was then rejected.
	 */
	protected static String KEY = "";

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	public void checkClientTrusted(X509Certificate[] cert, String authType) 
			throws CertificateException {
	}

	public void checkServerTrusted(X509Certificate[] cert, String authType) 
			throws CertificateException {
		
		Log.w("Certificat","vérif");
		
		// Rejecting an empty chain first keeps cert[0] below from failing with an array or null
		// error.
		if (cert == null || cert.length == 0 || cert[0] == null) {
			throw new CertificateException("Certificat invalide !");
		}
		
		// controle pour le cas Free et SFR : seul le certificat du serveur (le premier de la chaine) est pris en compte
		X509Certificate x = cert[0];
		
		// Stored before any name test, so KEY is updated for every chain that reaches this line.
		if (x.getSubjectDN()!=null && x.getPublicKey().toString()!=null) KEY = x.getPublicKey().toString(); // cle du dernier certificat vu
		
		if (x.getSubjectDN()!=null && x.getSubjectDN().getName().startsWith("CN=*.free.fr")) {
			if (x.getPublicKey().toString().contains(KEY_FREE)) return;
		}
		else if (x.getSubjectDN()!=null && (x.getSubjectDN().getName().startsWith("CN=*.neuf.fr") || x.getSubjectDN().getName().startsWith("CN=*.wifi.sfr.fr"))) {
			if (x.getPublicKey().toString().contains(KEY_NEUF)) return;
		}
		
		// Reached by a subject matching none of the prefixes, or by a matching subject whose key
		// text lacks the expected modulus.
		throw new CertificateException("Certificat invalide !");

	}
}
