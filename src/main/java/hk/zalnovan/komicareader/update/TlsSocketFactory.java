/*
 * Creates SSL sockets from a platform-default SSLContext and wraps each one in TlsSocketWrapper
 * before returning it. Every createSocket overload funnels through wrapSocket. On API 16 and
 * later, wrapSocket restricts the enabled protocols to TLSv1.2 only, and on older versions it
 * leaves the delegate's defaults. Cipher suite queries go straight to the delegate and are not
 * changed.
 */
package hk.zalnovan.komicareader.update;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate;
    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("SSL");
        // Null key and trust managers make init fall back to the platform's default managers.
        context.init(null, null, new SecureRandom());
        this.delegate = context.getSocketFactory();
    }
    private Socket wrapSocket(Socket socket){
        // The cast relies on the SSLContext factory returning SSLSocket instances. Any other
        // socket type would throw ClassCastException here.
        SSLSocket ssl = (SSLSocket) socket;
        TlsSocketWrapper wrapper = new TlsSocketWrapper(ssl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The setting passes through the wrapper to the underlying socket. On API 15 and below
            // the socket keeps whatever protocols it enables by default.
            wrapper.setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return wrapper;
    }

	@Override
	public final Socket createSocket() throws IOException {
		return wrapSocket(delegate.createSocket());
	}

	@Override
	public final Socket createSocket(String host, int port) throws IOException {
		return wrapSocket(delegate.createSocket(host, port));
	}

	@Override
	public final Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException{
		return wrapSocket(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public final Socket createSocket(InetAddress host, int port) throws IOException {
		return wrapSocket(delegate.createSocket(host, port));
	}

	@Override
	public final Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException{
		return wrapSocket(delegate.createSocket(address, port, localAddress, localPort));
	}

	@Override
	public final Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException{
		// Layers TLS over the already connected socket s. The delegate closes s with this socket
		// when autoClose is true.
		return wrapSocket(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public final String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public final String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}



}
