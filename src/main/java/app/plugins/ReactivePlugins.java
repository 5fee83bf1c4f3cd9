/*
 * Provides global hooks for RxJava 2. onAssembly lets a registered function replace each
 * observable, onError routes errors that cannot be delivered, and onSubscribe hands the observer
 * back unchanged. Both hook fields are volatile and are read once into a local on each call.
 * onError turns a null error into a NullPointerException and wraps unfamiliar types in
 * UndeliverableException. It then tries the handler and falls back to printing the error and
 * passing it to the thread's uncaught exception handler.
 */
package app.plugins;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.util.ExceptionHelper;

public final class ReactivePlugins {

    static volatile Consumer<? super Throwable> errorHandler;

    static volatile Function<? super Observable, ? extends Observable> onAssemblyHook;

    /**
     * Any throwable from the mapper, checked or not, is passed to ExceptionHelper.wrapOrThrow and
     * the result is thrown, so callers need no throws clause.
     */
    static <T, R> R applyFunction(Function<T, R> f, T t) {
        try {
            return f.apply(t);
        } catch (Throwable ex) {
            throw ExceptionHelper.wrapOrThrow(ex);
        }
    }

    // Errors of these types reach the handler as they are; all others get wrapped
    static boolean isKnownException(Throwable t) {
        if (t instanceof OnErrorNotImplementedException) {
            return true;
        }
        if (t instanceof IllegalStateException) {
            return true;
        }
        if (t instanceof NullPointerException) {
            return true;
        }
        if (t instanceof IllegalArgumentException) {
            return true;
        }
        if (t instanceof CompositeException) {
            return true;
        }
        return false;
    }

    public static <T> Observable<T> onAssembly(Observable<T> source) {
        Function f;
        f = onAssemblyHook;
        if (f != null) {
            // The hook's result replaces source, and the raw cast does no check on the element
            // type.
            return (Observable) applyFunction(f, source);
        }
        return source;
    }

    public static void onError(Throwable error) {
        Consumer<? super Throwable> f = errorHandler;

        if (error == null) {
            error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else {
            if (!isKnownException(error)) {
                // For example, an IOException reaches the handler as an UndeliverableException
                // whose cause is that IOException.
                error = new UndeliverableException(error);
            }
        }

        if (f != null) {
            try {
                f.accept(error);
                return;
            } catch (Throwable innerError) {
                innerError.printStackTrace();
                reportUncaught(innerError);
            }
        }
        error.printStackTrace();
        reportUncaught(error);
    }

    public static <T> Observer<? super T> onSubscribe(Observable<T> source, Observer<? super T> observer) {
        return observer;
    }

    static void reportUncaught(Throwable error) {
        Thread currentThread = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = currentThread.getUncaughtExceptionHandler();
        // For a live thread without a handler of its own, this returns its ThreadGroup, which
        // passes the error on toward the default handler.
        handler.uncaughtException(currentThread, error);
    }

}
