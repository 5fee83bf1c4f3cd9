/*
 * Declares a Runnable data connector over Criteria, with nested listener and handler types bound
 * to this client type.
 */
package com.valletro.dataManager;

import app.settings.Criteria;
import app.settings.DataConnector;
import app.settings.DataHandler;

public interface IMDFClient extends DataConnector<IMDFClient.ClientObserver, Criteria>, Runnable {

    public static interface ClientObserver extends DataConnector.Listener<IMDFClient> {
    }

    static interface ClientHandler extends DataHandler<IMDFClient, Criteria> {
    }
}
