package com.valletro.dataManager;

import app.settings.Criteria;
import java.nio.ByteBuffer;

/**
 * Base for simulated clients. Only collectIndexes must be implemented. Handler callbacks are final and
 * return 0 or false, so subclasses cannot change them.
 */
public abstract class MDFSimulatorBase extends MDFClientAdaptor implements IMDFClient.ClientHandler {

    @Override
    public abstract int[] collectIndexes(short msgID, Criteria req);

    protected MDFSimulatorBase() {
        // The adaptor receives null, so this object runs without wrapping any client.
        super(null);
    }

    @Override
    public final boolean isSupported(short msgID) {
        // False for every msgID, including IDs that a subclass's collectIndexes serves.
        return false;
    }

    @Override
    public final byte handleIncremental(IMDFClient client, IMDFCacheEngine cache, short msgID, ByteBuffer responseMsg, Criteria req) {
        return 0;
    }

    @Override
    public final byte handleDelete(IMDFClient client, IMDFCacheEngine cache, short msgID, ByteBuffer responseMsg, Criteria req) {
        return 0;
    }

    @Override
    public final byte handleFull(IMDFClient mdf, IMDFCacheEngine store, short msgID, ByteBuffer responseMsg, ByteBuffer request, Criteria req) {
        return 0;
    }

    @Override
    public final short mapCode(short msgID) {
        return 0;
    }

    @Override
    public final int getResultSize(short msgID) {
        return 0;
    }

    @Override
    public final int getSizeFor(short msgID, Criteria req) {
        return 0;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public final boolean isOptional(short msgID) {
        return false;
    }

    @Override
    public final int getLength(short msgID, Criteria req) {
        return 0;
    }
}
