package app.pipeline;

import app.io.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamFileSink extends FileSink<InputStream> {

    private FileOutputStream output;

    public StreamFileSink(File file) {
        super(file);

        try {
            // Opening truncates an existing file at construction. On failure, output stays null.
            output = new FileOutputStream(getFile());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void flush() {
        try {
            // Closing ends this sink's output. Later copies hit an IOException that is only
            // printed.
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
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
