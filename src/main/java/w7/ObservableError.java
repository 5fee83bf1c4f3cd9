/*
 * Builds an Observable that signals only an error, getting a fresh Throwable from errorSupplier on
 * each subscription.
 */
package w7;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;

public final class ObservableError<T> extends Observable<T> {
    final Callable<? extends Throwable> errorSupplier;

    public ObservableError(Callable<? extends Throwable> errorSupplier) {
        this.errorSupplier = errorSupplier;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        Throwable error;
        try {
            // A null from the supplier makes requireNonNull throw a NullPointerException, which
            // the catch then uses as the error; fatal errors are rethrown.
            error = ObjectHelper.requireNonNull(errorSupplier.call(), "Callable returned null throwable. Null values are generally not allowed in 2.x operators and sources.");
        } catch (Throwable t) {
            error = t;
            Exceptions.throwIfFatal(error);
        }

        // EmptyDisposable.error calls onSubscribe with an empty disposable and then calls onError.
        EmptyDisposable.error(error, observer);
    }
}
