/*
 * Source stage that opens a zip archive at a fixed path and emits the entry named by its String
 * input. Before the stream, it sends a TaskRecord through its own process method, carrying the
 * entry's time in milliseconds as task.lastUpdate, so downstream readers can stamp their models.
 * The archive stays open between calls. Reopening it closes the previous ZipFile and every stream
 * obtained from it, so a stream is usable only until the next input.
 */
package app.pipeline;

import pipeline.StageException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipSource extends Stage<String, InputStream> {

    private String path;

    /**
     * Kept open so that the stream returned by produce stays readable.
     */
    private ZipFile zipFile;

    private ZipEntry entry;

    public ZipSource(String path) {
        this.path = path;
    }

    /**
     * Closes any previously opened archive, opens it anew on each call and stores the match in
     * fields. entry is cleared when none is found. Returns null on no match or any failure.
     */
    protected ZipEntry findEntry(String suppId) {
        this.entry = null;
        try {
            System.out.println(path);
            if (zipFile != null) {
                zipFile.close();
            }
            zipFile = new ZipFile(path);
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                if (entry.getName().equals(suppId)) {
                    this.entry = entry;
                    return entry;
                }
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected Object processInput(String input) throws StageException {
        ZipEntry entry = findEntry(input);

        TaskRecord data = new TaskRecord();
        if (entry != null) {
            // ZipEntry.getTime gives -1 when the entry carries no time.
            data.put("task.lastUpdate", String.valueOf(entry.getTime()));
        }

        // Passing the record through process reaches onRecord and then the chained steps before
        // any data does.
        process(data);

        InputStream stream = produce(input);
        if (stream == null) {
            throw new StageException("Unable to find zip entry with name: " + input);
        }

        return runSteps(stream);
    }

    @Override
    protected InputStream produce(String input) {
        // After a successful findEntry, zipFile is non-null, so this searches again and closes and
        // reopens the archive before the stream is taken.
        if (entry == null || zipFile != null) {
            findEntry(input);
        }

        // missing archive or entry is reported by the caller
        if (zipFile == null || entry == null) {
            return null;
        }

        try {
            return zipFile.getInputStream(entry);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
