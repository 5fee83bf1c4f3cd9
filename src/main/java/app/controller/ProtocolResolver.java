package app.controller;

import app.settings.Criteria;

/**
 * Protocol resolver which maps different protocol id by UI channel and the messages.
 */
public interface ProtocolResolver {

    /**
     * Select out the suitable protocol type according to the view and the message.
     *
     * @param uiChannel the uiChannel selected
     * @param criteria the request message
     *
     * @return the protocol id to send out for requesting.
     */
    short resolveProtocol(int uiChannel, Criteria criteria);
}
