/*
 * Provides a socket factory that hands every socket creation to the default HTTPS factory and then
 * takes "SSLv3" out of the new socket's enabled protocols, while cipher-suite queries pass
 * straight through to that factory.
 */
package com.gallarex.awhmcs2.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Keeps SSLv3 off the connections made when certificates are checked.
 */
public class NoSSLv3Compat {

    /**
     * Wraps the default factory and takes "SSLv3" off each socket's enabled protocols.
     */
    public static class NoSSLv3Factory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;

        /**
         * The default factory is read once, at construction, so later changes to the default do
         * not reach this instance.
         */
        public NoSSLv3Factory() {
            delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
        }

        private Socket noSSLv3(Socket socket) {
            // Plain sockets pass through untouched, since only SSL sockets have protocols to trim.
            if (socket instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) socket;
                // The array is copied into an ArrayList because the list from Arrays.asList is
                // fixed-size and its remove would throw; if "SSLv3" was not enabled, remove
                // changes nothing.
                List<String> protocols = new ArrayList<>(Arrays.asList(ssl.getEnabledProtocols()));
                protocols.remove("SSLv3");
                // The trimmed list has to be set back on the socket, which keeps no link to the
                // copy: {"SSLv3","TLSv1","TLSv1.2"} becomes {"TLSv1","TLSv1.2"}.
                ssl.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // This form wraps an already-connected socket s, and autoClose decides whether closing
            // the SSL socket also closes s.
            return noSSLv3(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return noSSLv3(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return noSSLv3(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return noSSLv3(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return noSSLv3(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
