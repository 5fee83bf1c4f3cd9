package app.pipeline;

import app.io.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class StreamFileSink extends FileSink<InputStream> {

    private FileOutputStream output;

    public StreamFileSink(File file) {
        super(file);

        try {
            // Opening truncates an existing file at construction. On failure, construction fails.
            output = new FileOutputStream(getFile());
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void flush() {
        try {
            // Closing ends this sink's output. Later copies hit an IOException that is
            // rethrown.
            output.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected File produce(InputStream input) {
        try {
            StreamUtils.copy(input, output, null);
        }
        catch (FileNotFoundException ex) {
            throw new UncheckedIOException(ex);
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }

        return null;
    }
}
