/*
 * Wraps another SSLSocketFactory and limits its sockets to the protocols in ENABLED_PROTOCOLS.
 * Each overridden createSocket overload passes its arguments unchanged to the delegate, runs the
 * result through enableTlsProtocols, and returns it. Cipher-suite queries go straight to the
 * delegate.
 */
package nortetor.app.model.api

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TlsSocketFactory : SSLSocketFactory {
    /**
     * The delegate builds every socket; this class only narrows the protocol list of what it
     * returns.
     */
    private val delegate: SSLSocketFactory

    constructor(delegate: SSLSocketFactory) {
        this.delegate = delegate
    }

    @Throws(IOException::class)
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        // Layers TLS over an already-connected socket; with autoClose true, closing the returned
        // socket also closes the one beneath it.
        val ss: Socket = delegate.createSocket(socket, host, port, autoClose)
        enableTlsProtocols(ss)
        return ss
    }

    /**
     * Cipher suites are passed through from the delegate unchanged.
     */
    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int): Socket {
        val ss: Socket = delegate.createSocket(host, port)
        enableTlsProtocols(ss)
        return ss
    }

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val ss: Socket = delegate.createSocket(host, port, localHost, localPort)
        enableTlsProtocols(ss)
        return ss
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        val ss: Socket = delegate.createSocket(host, port)
        enableTlsProtocols(ss)
        return ss
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val ss: Socket = delegate.createSocket(address, port, localAddress, localPort)
        enableTlsProtocols(ss)
        return ss
    }

    companion object {
        /**
         * Has one element, so only TLSv1.2 stays enabled and every other protocol version the
         * delegate allows is turned off.
         */
        @JvmField
        val ENABLED_PROTOCOLS: Array<String> = arrayOf("TLSv1.2")

        // Restricts SSL sockets to the enabled protocol list; other sockets are left untouched.
        @JvmStatic
        fun enableTlsProtocols(socket: Socket) {
            if (socket is SSLSocket) {
                // Replaces the socket's enabled set rather than adding to it; a name the socket
                // does not support makes this call throw IllegalArgumentException.
                socket.setEnabledProtocols(ENABLED_PROTOCOLS)
            }
        }
    }
}
