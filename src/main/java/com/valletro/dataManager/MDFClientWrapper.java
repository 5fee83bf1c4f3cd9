package com.valletro.dataManager;

import app.settings.DataConnector;
import com.valletro.data.framework.ClientWrapper;

/**
 * An MDF client that passes every call on to the client it wraps; subclasses change single calls
 * (chart clients, composites).
 */
public class MDFClientWrapper extends ClientWrapper<IMDFClient.ClientObserver> implements IMDFClient {

    public MDFClientWrapper(DataConnector<IMDFClient.ClientObserver, app.settings.Criteria> delegate) {
        super(delegate);
    }

    @Override
    public void run() {
        ((IMDFClient) delegate).run();
    }
}
