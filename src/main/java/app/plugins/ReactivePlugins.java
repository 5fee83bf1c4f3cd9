package app.plugins;

import errors.CompositeErrorException;
import errors.UndeliveredErrorException;
import errors.UnhandledErrorException;

import functions.Acceptor;
import functions.Mapper;

import stream.Stream;
import stream.StreamObserver;

import util.ExceptionUtils;

/**
 * Global hooks for stream assembly and for errors that have no other place to go. Both fields are
 * volatile, so a hook set on one thread is seen by every other thread.
 */
public final class ReactivePlugins {

    static volatile Acceptor<? super Throwable> errorHandler;

    static volatile Mapper<? super Stream, ? extends Stream> onAssemblyHook;

    /**
     * Any throwable from the mapper, checked or not, is passed to ExceptionUtils.wrap and the
     * result is thrown, so callers need no throws clause.
     */
    static <T, R> R applyFunction(Mapper<T, R> f, T t) {
        try {
            return f.apply(t);
        } catch (Throwable ex) {
            throw ExceptionUtils.wrap(ex);
        }
    }

    // Errors of these types reach the handler as they are; all others get wrapped
    static boolean isKnownException(Throwable t) {
        if (t instanceof UnhandledErrorException) {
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
        if (t instanceof CompositeErrorException) {
            return true;
        }
        return false;
    }

    public static <T> Stream<T> onAssembly(Stream<T> source) {
        Mapper f;
        // The volatile field is read once, so the null check and the call use the same hook.
        f = onAssemblyHook;
        if (f != null) {
            return (Stream) applyFunction(f, source);
        }
        return source;
    }

    public static void onError(Throwable error) {
        Acceptor<? super Throwable> f = errorHandler;

        // A null error is replaced, so the handler always receives a non-null Throwable.
        if (error == null) {
            error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else {
            if (!isKnownException(error)) {
                error = new UndeliveredErrorException(error);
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

    public static <T> StreamObserver<? super T> onSubscribe(Stream<T> source, StreamObserver<? super T> observer) {
        return observer;
    }

    static void reportUncaught(Throwable error) {
        // Thread.getUncaughtExceptionHandler falls back to the thread group when no handler is set
        // on the thread.
        Thread currentThread = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = currentThread.getUncaughtExceptionHandler();
        handler.uncaughtException(currentThread, error);
    }

}
