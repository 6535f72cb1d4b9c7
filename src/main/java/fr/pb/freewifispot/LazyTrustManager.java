/*
 * An X509TrustManager that hands server-chain validation to the platform's default trust manager.
 * After a chain passes, it stores the public key text of the first certificate with a subject in
 * the static KEY field. Client checks accept any chain, and no accepted issuers are reported.
 */
package fr.pb.freewifispot;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LazyTrustManager implements X509TrustManager {
		
	/**
	 * Shared by every instance and overwritten after each accepted server chain; it holds "" until
	 * the first one.
	 */
	protected static String KEY = "";
	
	private final X509TrustManager defaultTrustManager;
	
    public LazyTrustManager() {
    	defaultTrustManager = findDefaultTrustManager();
    }
    
    /**
     * Takes the first X509TrustManager from a default factory initialised with a null KeyStore,
     * which means the system trust store; it returns null if there is none or on error.
     */
    private static X509TrustManager findDefaultTrustManager() {
    	try {
    		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    		tmf.init((KeyStore) null);
    		for (TrustManager tm : tmf.getTrustManagers()) {
    			if (tm instanceof X509TrustManager) {
    				return (X509TrustManager) tm;
    			}
    		}
    	} catch (GeneralSecurityException e) {
    		Log.e("Certificat", "TrustManager indisponible", e);
    	}
    	return null;
    }
        
    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException { 
    	// this method is intentionally empty 
    }
 
    @Override
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
    	// Without a default manager, every server chain is rejected.
    	if (defaultTrustManager == null) {
    		throw new CertificateException("Certificat invalide !");
    	}
    	// Throws on an untrusted chain, so KEY changes only for chains that pass.
    	defaultTrustManager.checkServerTrusted(cert, authType);
		for (X509Certificate x : cert) {
			if (x.getSubjectDN() != null && x.getPublicKey().toString() != null) {
				KEY = x.getPublicKey().toString();
				return;
			}
		}
		// Reached for an empty chain or one with no usable certificate, so the chain is rejected.
		throw new CertificateException("Certificat invalide !");
    }
 
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
    
}
