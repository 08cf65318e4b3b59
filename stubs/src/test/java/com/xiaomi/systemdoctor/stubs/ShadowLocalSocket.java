// Stand-in for the device's local sockets (android.net.LocalSocket): on the host, Robolectric's LocalSocket
// has no AF_UNIX socket behind it ("socket not created"), so this shadow connects a host UNIX-domain socket
// instead; a RESERVED name is the socket init made under /dev/socket (a tmpfs in the device stand-in).
// Registered for every run in robolectric.properties.
package com.xiaomi.systemdoctor.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    public static final String RESERVED_DIR = "/dev/socket";

    private SocketChannel mChannel;
    private int mTimeout;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (mChannel != null) {
            throw new IOException("already connected");
        }
        Path path = endpoint.getNamespace() == LocalSocketAddress.Namespace.RESERVED
                ? Path.of(RESERVED_DIR, endpoint.getName()) : Path.of(endpoint.getName());
        mChannel = SocketChannel.open(UnixDomainSocketAddress.of(path));
        mChannel.configureBlocking(false);
    }

    @Implementation
    protected boolean isConnected() {
        return mChannel != null && mChannel.isConnected();
    }

    @Implementation
    protected void setSoTimeout(int millis) {
        mTimeout = millis;
    }

    /** Reads wait at most the SO timeout (0: for ever) and then throw SocketTimeoutException. */
    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (!isConnected()) {
            throw new IOException("not connected");
        }
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try (Selector selector = Selector.open()) {
                    mChannel.register(selector, SelectionKey.OP_READ);
                    if (selector.select(mTimeout) == 0) {
                        throw new SocketTimeoutException("read timed out");
                    }
                }
                return mChannel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
    }
}
