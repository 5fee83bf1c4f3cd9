/*
 * Declares the socket service connector type and its listener, binding DataConnector to Criteria
 * and to this interface.
 */
package com.valletro.data.socket;

import app.settings.Criteria;
import app.settings.DataConnector;

public abstract interface ISocketService
  extends DataConnector<ISocketService.Listener, Criteria>
{
  public static abstract interface Listener
    extends DataConnector.Listener<ISocketService>
  {}
}
