/*
 * Gives Apache HttpClient TLS sockets from a context that is built once, on first use, around
 * LazyTrustManager. connectSocket binds, connects with the params' timeouts, completes the
 * handshake and then checks the host name, so a caller only ever receives a socket that has passed
 * both checks.
 */
package fr.pb.freewifispot;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory for portal logins over https when "certificat" is off: the server is checked by
 * LazyTrustManager, which records its key, and its name is checked against the certificate as the
 * strict factory does.
 */
public class LazySSLSocketFactory implements LayeredSocketFactory {

	/**
	 * Null until getSSLContext first runs; every later call reuses this same context.
	 */
	private SSLContext sslcontext = null;

	private SSLContext getSSLContext() throws IOException {
		if (this.sslcontext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new LazyTrustManager() }, null);
				this.sslcontext = context;
			} catch (Exception e) {
				// Any setup failure, for example TLS being unavailable, reaches HttpClient as an
				// IOException that carries only the message.
				throw new IOException(e.getMessage());
			}
		}
		return this.sslcontext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
		if (localAddress != null || localPort > 0) {
			// A negative local port is bound as 0, which lets the system pick one.
			sslsock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		sslsock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		// The handshake must finish before verify, which checks the host against the certificate
		// the handshake delivered. A name mismatch throws, so the socket is not returned.
		sslsock.startHandshake();
		SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslsock);
		return sslsock;
	}

	public boolean isSecure(Socket sock) {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
