package app.coroutines;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.JobKt;

public final class CoroutineCancelKt {
    /**
     * Passes the context and cause through unchanged to JobKt.cancel.
     */
    public static final void cancelContinuation(CoroutineContext context, CancellationException cause) {
        JobKt.cancel(context, cause);
    }
}
