package q2;

import java.util.Iterator;

/**
 * A trading request: numbered fields sent to the host, the listener told of its progress, and
 * the response parsed from the reply.
 */
public interface Request {

    interface Listener {
        void onPrepared(Request request);

        void onSent(Request request);

        void onSuccess(Request request, Object result);

        void onFailure(Request request, Object result);

        void onTimeout(Request request, Exception exception);

        void onError(Request request, Exception exception);

        void onCancel();
    }

    void put(int key, Object value);

    default void addParam(int key, Object value) {
        put(key, value);
    }

    default void setParam(int key, Object value) {
        put(key, value);
    }

    default void setParameter(int key, Object value) {
        put(key, value);
    }

    default void setField(int key, Object value) {
        put(key, value);
    }

    Object getValue(int key);

    Iterator<Integer> keys();

    Listener getHandler();

    BaseResponse getResult();

    void setResponse(BaseResponse response);

    boolean isCancelled();

    /** The function code the request was sent with. */
    short getStatusCode();
}
