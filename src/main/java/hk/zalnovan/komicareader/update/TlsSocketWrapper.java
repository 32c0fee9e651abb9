/*
 * An SSLSocket that holds another SSLSocket and forwards every overridden call to it unchanged.
 * All connection, session, protocol and option state therefore lives in the delegate, and the
 * wrapper's own inherited Socket state stays unused by these methods. TlsSocketFactory builds one
 * around each new socket and sets the enabled protocols through it. Any Socket or SSLSocket method
 * not overridden here runs on the wrapper itself rather than on the delegate, so adding a
 * forwarder is needed before relying on such a method.
 */
package hk.zalnovan.komicareader.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public final class TlsSocketWrapper extends SSLSocket {

	/**
	 * Set once in the constructor and never reassigned here. Nothing checks it for null, so a null
	 * delegate fails on the first call.
	 */
	private SSLSocket delegate;
	public TlsSocketWrapper(SSLSocket delegate){
	        this.delegate = delegate;
	    }

	@Override
	public final void addHandshakeCompletedListener(
			HandshakeCompletedListener listener) {
		// Listeners are registered on the delegate, which is the socket that actually performs the
		// handshake.
		delegate.addHandshakeCompletedListener(listener);
		
	}

	@Override
	public final void bind(SocketAddress localAddr) throws IOException {
		// Binding applies to the delegate and must happen before connect.
		delegate.bind(localAddr);
	}

	@Override
	public final void close() throws IOException {
		// Closing the delegate ends the connection and its streams. The wrapper holds no resources
		// of its own.
		delegate.close();
	}

	@Override
	public final void connect(SocketAddress remoteAddr) throws IOException {
		delegate.connect(remoteAddr);
	}

	@Override
	public final void connect(SocketAddress remoteAddr, int timeout)
			throws IOException {
		// The timeout is in milliseconds, and zero means wait without limit.
		delegate.connect(remoteAddr, timeout);
	}

	@Override
	public final SocketChannel getChannel() {
		return delegate.getChannel();
	}

	@Override
	public final boolean getEnableSessionCreation() {
		return delegate.getEnableSessionCreation();
	}

	@Override
	public final String[] getEnabledCipherSuites() {
		return delegate.getEnabledCipherSuites();
	}

	@Override
	public final String[] getEnabledProtocols() {
		// On API 16 and later this reports the TLSv1.2-only list set by TlsSocketFactory, unless
		// it has been changed since.
		return delegate.getEnabledProtocols();
	}

	@Override
	public final SSLSession getHandshakeSession() {
		// This is only non-null while the delegate is in the middle of a handshake.
		return delegate.getHandshakeSession();
	}

	@Override
	public final InetAddress getInetAddress() {
		return delegate.getInetAddress();
	}

	@Override
	public final InputStream getInputStream() throws IOException {
		// Reading from the delegate's stream starts the handshake if it has not run yet.
		return delegate.getInputStream();
	}

	@Override
	public final boolean getKeepAlive() throws SocketException {
		return delegate.getKeepAlive();
	}

	@Override
	public final InetAddress getLocalAddress() {
		return delegate.getLocalAddress();
	}

	@Override
	public final int getLocalPort() {
		return delegate.getLocalPort();
	}

	@Override
	public final SocketAddress getLocalSocketAddress() {
		return delegate.getLocalSocketAddress();
	}

	@Override
	public final boolean getNeedClientAuth() {
		return delegate.getNeedClientAuth();
	}

	@Override
	public final boolean getOOBInline() throws SocketException {
		return delegate.getOOBInline();
	}

	@Override
	public final OutputStream getOutputStream() throws IOException {
		// Writing to this stream likewise triggers the handshake on first use.
		return delegate.getOutputStream();
	}

	@Override
	public final int getPort() {
		return delegate.getPort();
	}

	@Override
	public final int getReceiveBufferSize() throws SocketException {
		return delegate.getReceiveBufferSize();
	}

	@Override
	public final SocketAddress getRemoteSocketAddress() {
		return delegate.getRemoteSocketAddress();
	}

	@Override
	public final boolean getReuseAddress() throws SocketException {
		return delegate.getReuseAddress();
	}

	@Override
	public final SSLParameters getSSLParameters() {
		return delegate.getSSLParameters();
	}

	@Override
	public final int getSendBufferSize() throws SocketException {
		return delegate.getSendBufferSize();
	}

	@Override
	public final SSLSession getSession() {
		// On the delegate this may start the handshake and block until it finishes.
		return delegate.getSession();
	}

	@Override
	public final int getSoLinger() throws SocketException {
		return delegate.getSoLinger();
	}

	@Override
	public final int getSoTimeout() throws SocketException {
		return delegate.getSoTimeout();
	}

	@Override
	public final String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public final String[] getSupportedProtocols() {
		return delegate.getSupportedProtocols();
	}

	@Override
	public final boolean getTcpNoDelay() throws SocketException {
		return delegate.getTcpNoDelay();
	}

	@Override
	public final int getTrafficClass() throws SocketException {
		return delegate.getTrafficClass();
	}

	@Override
	public final boolean getUseClientMode() {
		return delegate.getUseClientMode();
	}

	@Override
	public final boolean getWantClientAuth() {
		return delegate.getWantClientAuth();
	}

	@Override
	public final boolean isBound() {
		// The connection-state queries below all report the delegate's state, not the wrapper's.
		return delegate.isBound();
	}

	@Override
	public final boolean isClosed() {
		return delegate.isClosed();
	}

	@Override
	public final boolean isConnected() {
		return delegate.isConnected();
	}

	@Override
	public final boolean isInputShutdown() {
		return delegate.isInputShutdown();
	}

	@Override
	public final boolean isOutputShutdown() {
		return delegate.isOutputShutdown();
	}

	@Override
	public final void removeHandshakeCompletedListener(
			HandshakeCompletedListener listener) {
		delegate.removeHandshakeCompletedListener(listener);
	}

	@Override
	public final void sendUrgentData(int value) throws IOException {
		delegate.sendUrgentData(value);
	}

	@Override
	public final void setEnableSessionCreation(boolean flag) {
		delegate.setEnableSessionCreation(flag);
	}

	@Override
	public final void setEnabledCipherSuites(String[] suites) {
		delegate.setEnabledCipherSuites(suites);
	}

	@Override
	public final void setEnabledProtocols(String[] protocols) {
		// This replaces the protocol list TlsSocketFactory set. Names the delegate does not
		// support make it throw IllegalArgumentException.
		delegate.setEnabledProtocols(protocols);
	}

	@Override
	public final void setKeepAlive(boolean keepAlive) throws SocketException {
		delegate.setKeepAlive(keepAlive);
	}

	@Override
	public final void setNeedClientAuth(boolean need) {
		delegate.setNeedClientAuth(need);
	}

	@Override
	public final void setOOBInline(boolean oobinline) throws SocketException {
		delegate.setOOBInline(oobinline);
	}

	@Override
	public final void setPerformancePreferences(int connectionTime, int latency,
			int bandwidth) {
		delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
	}

	@Override
	public final void setReceiveBufferSize(int size) throws SocketException {
		delegate.setReceiveBufferSize(size);
	}

	@Override
	public final void setReuseAddress(boolean reuse) throws SocketException {
		delegate.setReuseAddress(reuse);
	}

	@Override
	public final void setSSLParameters(SSLParameters p) {
		// New parameters can override the protocols and cipher suites set earlier, including the
		// TLSv1.2 restriction.
		delegate.setSSLParameters(p);
	}

	@Override
	public final void setSendBufferSize(int size) throws SocketException {
		delegate.setSendBufferSize(size);
	}

	@Override
	public final void setSoLinger(boolean on, int timeout) throws SocketException {
		// The linger timeout is in seconds and applies only when on is true.
		delegate.setSoLinger(on, timeout);
	}

	@Override
	public final void setSoTimeout(int timeout) throws SocketException {
		// The read timeout is in milliseconds, and zero means reads block indefinitely.
		delegate.setSoTimeout(timeout);
	}

	@Override
	public final void setTcpNoDelay(boolean on) throws SocketException {
		delegate.setTcpNoDelay(on);
	}

	@Override
	public final void setTrafficClass(int value) throws SocketException {
		delegate.setTrafficClass(value);
	}

	@Override
	public final void setUseClientMode(boolean mode) {
		// The mode must be chosen before the handshake, because the delegate rejects a change
		// after that point.
		delegate.setUseClientMode(mode);		
	}

	@Override
	public final void setWantClientAuth(boolean want) {
		delegate.setWantClientAuth(want);
	}

	@Override
	public final void shutdownInput() throws IOException {
		delegate.shutdownInput();
	}

	@Override
	public final void shutdownOutput() throws IOException {
		delegate.shutdownOutput();
	}

	@Override
	public final void startHandshake() throws IOException {
		// Starts the handshake explicitly. Without this call it happens implicitly on the first
		// read, write or getSession.
		delegate.startHandshake();

	}

	@Override
	public final String toString() {
		// Logging the wrapper shows the delegate's description, so the output reflects the
		// underlying socket.
		return delegate.toString();
	}

}
