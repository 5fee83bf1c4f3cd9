package app.io;

import com.valletro.util.ExceptionThrower;

import java.io.Closeable;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Selector;

/**
 * Responsible for closing resources
 */

public class ResourceCloser {
    protected ResourceCloser() {}

    /**
     * Every static method delegates to this shared instance.
     */
    private static ResourceCloser instance = new ResourceCloser();

    /**
     * Encodes the specified byte array using Base64. The default implementation does not support it and reports
     * this, returning an empty array.
     *
     * @param binaryData Byte array representing a binary value.
     *
     * @return The encoded bytes or an empty array according to implementation rules.
     */
    public static byte[] base64Encode(byte[] binaryData) {
        return instance.encodeBase64(binaryData);
    }

    /**
     * Tries to close a closeable quietly.
     */
    public static Throwable closeQuietly(Closeable closeable) {
        return instance.tryClose(closeable);
    }

    /**
     * Tries to close an object if it's recognized as closeable.
     */
    public static Throwable closeObject(Object obj) {
        return instance.tryCloseObject(obj);
    }

    /**
     * The empty array is returned only if throwUnsupported returns normally.
     */
    protected byte[] encodeBase64(byte[] binaryData) {
        ExceptionThrower.throwUnsupported("Does not support base64 encoding");
        return new byte[0];
    }

    /**
     * Any Throwable, including one from a null closeable, is returned rather than thrown; null
     * means the close succeeded.
     */
    protected Throwable tryClose(Closeable closeable) {
        try {
            closeable.close();
        } catch (Throwable e) {
            return e;
        }
        return null;
    }

    /**
     * Always returns null, even when closing fails. Null and unrecognized objects are ignored, and
     * Closeable is checked before the other types.
     */
    protected Throwable tryCloseObject(Object obj) {
        if (obj != null) {
            if (obj instanceof Closeable) {
                tryClose((Closeable) obj);
            } else if (obj instanceof Socket) {
                tryCloseSocket((Socket) obj);
            } else if (obj instanceof ServerSocket) {
                tryCloseServerSocket((ServerSocket) obj);
            } else if (obj instanceof Selector) {
                tryCloseSelector((Selector) obj);
            }
        }
        return null;
    }

    /**
     * Same contract as tryClose: the caught Throwable, or null on success.
     */
    protected Throwable tryCloseServerSocket(ServerSocket serverSocket) {
        try {
            serverSocket.close();
        } catch (Throwable t) {
            return t;
        }
        return null;
    }

    protected Throwable tryCloseSocket(Socket socket) {
        try {
            socket.close();
        } catch (Throwable t) {
            return t;
        }
        return null;
    }

    protected Throwable tryCloseSelector(Selector selector) {
        try {
            selector.close();
        } catch (Throwable t) {
            return t;
        }
        return null;
    }
}
