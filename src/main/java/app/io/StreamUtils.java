package app.io;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Functions to handle typical stream operations
 */

public final class StreamUtils {

    /**
     * copy always reports event 2; lastBytesRead is the size of the chunk just written.
     */
    public interface ProgressListener {
        void onProgress(int event, InputStream in, OutputStream out, byte[] buffer, int lastBytesRead);
    }

    /**
     * Copies a stream. Source and target streams are not closed. From a {@link FileInputStream} to a
     * {@link FileOutputStream} the file channels transfer the data; otherwise a buffer is used and a progress
     * listener will be called after each chunk written if it's not {@code null}.
     *
     * @param in     a input stream
     * @param out    an output stream
     * @param listener   a progress listener
     * @throws IOException when IO related error occurred.
     */
    public static void copy(InputStream in, OutputStream out, ProgressListener listener) throws IOException {
        if (in instanceof FileInputStream && out instanceof FileOutputStream) {
            FileChannel fc1 = ((FileInputStream) in).getChannel();
            FileChannel fc2 = ((FileOutputStream) out).getChannel();
            // Copies from the current position of in to the end. The listener is never called on this path.
            long pos = fc1.position();
            long size = fc1.size();
            while (pos < size) {
                pos += fc1.transferTo(pos, size - pos, fc2);
            }
        } else {
            byte[] buffer = new byte[8*1024];
            int bytesRead;
            bytesRead = in.read(buffer);
            while (bytesRead != -1) {
                out.write(buffer, 0, bytesRead);

                // Called after each chunk is written, with its size. An empty input gives no call.
                if (listener != null) {
                    listener.onProgress(2, in, out, buffer, bytesRead);
                }

                bytesRead = in.read(buffer);
            }
            out.flush();
        }
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        // available() only sizes the first buffer; the array grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.available());
        copy(in, out, null);
        byte[] bytes = out.toByteArray();
        // Closing a ByteArrayOutputStream has no effect; in is left open.
        out.close();
        return bytes;
    }

}
