/*
 * Contract between the connector and a per-message handler: it sizes and writes the request body,
 * names each request column, supplies the response object and parses the reply, each keyed by
 * message id.
 */
package app.http;

import java.nio.ByteBuffer;

import q2.BaseResponse;
import q2.Protocol;
import q2.Request;

public interface ApiRequest extends Protocol.Handler {
    BaseResponse getResponseTemplate(short method);
    byte writeBody(HttpConnector connector, short method, ByteBuffer writeBuf, PayloadRequest result);
    String getFieldName(short method, int column);
    int getBodyLength(short method, Request request);
    byte parseResponse(HttpConnector connector, short method, ByteBuffer readBuf, PayloadRequest result);

    /**
     * The HTTP method used by the request
     * @return GET/POST
     */
    String getMethod();
}
