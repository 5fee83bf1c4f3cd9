/*
 * Fixes DataConnector's type parameters for HTTP clients: Listener observers and Criteria
 * requests.
 */
package com.valletro.data.http;

import app.settings.Criteria;
import app.settings.DataConnector;

public interface IHttpServiceClient
        extends DataConnector<DataConnector.Listener<IHttpServiceClient>, Criteria> {
}
