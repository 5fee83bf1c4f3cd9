package app.collections;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Writes every visited entry to an {@link ObjectOutput}; stops at the first write failure.
 */
class ObjectWriterVisitor implements EntryVisitor, IntObjectVisitor, IntIntVisitor {
    private final ObjectOutput output;

    /** the write failure that stopped the visit, read by the caller */
    IOException writeError;

    ObjectWriterVisitor(final ObjectOutput output) {
        this.output = output;
    }

    @Override
    public boolean visitObject(final int key, final Object value) {
        try {
            output.writeInt(key);
            output.writeObject(value);
            return true;
        } catch (IOException ioe) {
            writeError = ioe;
            return false;
        }
    }
    
    @Override
    public boolean visit(int key, byte value) {
        try {
            output.writeInt(key);
            output.writeByte(value);
            return true;
        } catch (IOException e) {
            writeError = e;
            return false;
        }
    }
 
    
    @Override
    public boolean visitInt(int key, int value) {
        try {
            output.writeInt(key);
            output.writeInt(value);
            return true;
        } catch (IOException ioe) {
            writeError = ioe;
            return false;
        }
    }
}
