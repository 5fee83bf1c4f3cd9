/*
 * Writes Properties objects to a file that is opened, and truncated, when the sink is built. Each
 * produce call appends a store with the comment text "test", and flush closes the stream.
 */
package app.pipeline;

import app.io.ResourceCloser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PropertiesFileSink extends FileSink<Properties> {

    private FileOutputStream output;

    public PropertiesFileSink(File file) {
        super(file);

        try {
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void flush() {
        ResourceCloser.closeQuietly(output);
    }

    @Override
    protected File produce(Properties input) {
        try {
            // Once flush has closed the stream, writing fails here and surfaces as an
            // UncheckedIOException.
            input.store(output, "test");
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }

        // Downstream steps receive null, not the file.
        return null;
    }
}
