/*
 * Callbacks for a stream's start, each written chunk, and finish.
 */
package app.io;

public interface StreamListener {

    void start();

    void write(byte[] b, int off, int len);

    void finish();
}
