package app.coroutines;

import java.util.concurrent.CancellationException;

import app.continuations.CoroutineContinuation;

public final class CoroutineCancelKt {
    /**
     * Passes the continuation and cause through unchanged to CoroutineCancelHandlerKt.cancel.
     */
    public static final void cancelContinuation(CoroutineContinuation continuation, CancellationException cause) {
        CoroutineCancelHandlerKt.cancel(continuation, cause);
    }
}
