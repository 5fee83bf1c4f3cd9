/*
 * Base for stages that write to one file and react to two sentinel records. FLUSH_RECORD flushes
 * the file and passes it downstream, and DELETE_RECORD deletes it before normal record handling.
 */
package app.pipeline;

import java.io.File;

public abstract class FileSink<I> extends Stage<I, File> {

    private File file;

    public static TaskRecord DELETE_RECORD = new TaskRecord();

    public static TaskRecord FLUSH_RECORD = new TaskRecord();

    public FileSink(File file) {
        this.file = file;
    }

    @Override
    protected final Object onRecord(TaskRecord data) {
        // TaskRecord does not override equals, so only these exact instances match, not records
        // with equal contents.
        if (data.equals(FLUSH_RECORD)) {
            flush();
            return getFile();
        }

        if (data.equals(DELETE_RECORD)) {
            getFile().delete();
        }

        return super.onRecord(data);
    }

    protected File getFile() {
        return file;
    }

    protected abstract void flush();
}
